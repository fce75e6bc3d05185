/*
 * An IntentService that reads a saved cache map, on its worker thread, from the app-private file
 * named in FILENAME. It registers the map with AudioCacheService under that name and then reports
 * the outcome in one local broadcast. The MERGE_AND_DELETE flag is not acted on here; it is only
 * echoed back in the broadcast, defaulting to false.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new cache map and registers it with
 * AudioCacheService.putCache. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
        // Starts as LOADED and changes only when reading throws, so exactly one broadcast goes out
        // per non-null intent.
        String action = "com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(this, fileName));
        } catch (FileNotFoundException e) {
            action = "com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbeno.songandlyrics.example.extra.FILENAME", fileName);
        broadcast.putExtra("com.elbeno.songandlyrics.example.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elbeno.songandlyrics.example.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
