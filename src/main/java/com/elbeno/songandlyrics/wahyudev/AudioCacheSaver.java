/*
 * An IntentService that writes the map AudioCacheService has registered under FILENAME to the
 * app-private file of the same name. It reports SAVED or ERROR in a local broadcast. It enters the
 * foreground in onCreate, before any intent is handled. enterForeground is also used by
 * AudioCacheUpdater.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME to the app-private file of that name. Broadcasts
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Both services that call enterForeground post their notification under this one id.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground. The "audio_cache"
     * channel is AudioCacheService's.
     */
    static void enterForeground(Service service) {
        // The notification carries only a small icon, which startForeground needs in order to show
        // it.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
        // Defaults to ERROR, so an unregistered name and a failed write both report ERROR; only a
        // writeTo that completes switches the result to SAVED.
        String action = "com.elbeno.songandlyrics.example.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map != null) {
            try {
                map.writeTo(this, fileName);
                action = "com.elbeno.songandlyrics.example.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elbeno.songandlyrics.example.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
