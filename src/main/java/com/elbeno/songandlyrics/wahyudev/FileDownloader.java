/*
 * An IntentService that fetches one URL per intent on its worker thread and streams the body into
 * a local file, reporting each stage in a local broadcast. The request may add an Accept header
 * and a list of MIME types to reject. A status code of 400 or more, a rejected type, and any IO or
 * runtime failure all end in a single ERROR broadcast. The connection is disconnected in every
 * case.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH. Broadcasts DOWNLOADING, PROGRESS and DOWNLOADED, or
 * ERROR with ERROR_MESSAGE; each broadcast carries the request's extras back.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Copies every extra of the request, so receivers can match each broadcast to its request by
     * their own keys.
     */
    private Intent broadcastFor(Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.TO_PATH");
        HttpURLConnection connection = null;
        try {
            // Sent before the connection is opened, so a receiver may see DOWNLOADING followed
            // directly by ERROR.
            broadcaster.sendBroadcast(broadcastFor(intent, "com.elbeno.songandlyrics.example.FileDownloader.broadcast.DOWNLOADING"));
            // A null or malformed FROM_URI throws MalformedURLException, an IOException. A
            // non-HTTP scheme fails the cast with ClassCastException. Both end as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // line.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Example: text/html; charset=UTF-8 becomes text/html. A missing header gives the
            // empty string, which is rejected only if the list holds an empty entry.
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elbeno.songandlyrics.example.extra.UNACCEPTABLE_MIME_TYPES");
            // The list entries must be lower case with no parameters, since they are compared
            // exactly with the normalised mimeType.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // This is -1 when the server sends no length. It is passed on unchanged as
            // TOTAL_BYTES, so receivers must allow for it.
            long total = connection.getContentLengthLong();
            long progress = 0;
            // TO_PATH is created or truncated only after the status and type checks pass, so a
            // rejected response writes no file. A null TO_PATH throws NullPointerException.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                // One PROGRESS broadcast per read of up to 8192 bytes. A 20000-byte body gives at
                // least three broadcasts, and the last one carries 20000.
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    progress += read;
                    Intent progressIntent = broadcastFor(intent, "com.elbeno.songandlyrics.example.FileDownloader.broadcast.PROGRESS");
                    progressIntent.putExtra("com.elbeno.songandlyrics.example.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("com.elbeno.songandlyrics.example.extra.TOTAL_BYTES", total);
                    broadcaster.sendBroadcast(progressIntent);
                }
            }
            // Sent only after both streams are closed, so the file is complete when DOWNLOADED
            // arrives.
            broadcaster.sendBroadcast(broadcastFor(intent, "com.elbeno.songandlyrics.example.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            Intent errorIntent = broadcastFor(intent, "com.elbeno.songandlyrics.example.FileDownloader.broadcast.ERROR");
            // toString gives the class name and the message, e.g. java.io.IOException:
            // Unacceptable content type text/html.
            errorIntent.putExtra("com.elbeno.songandlyrics.example.extra.ERROR_MESSAGE", e.toString());
            broadcaster.sendBroadcast(errorIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
