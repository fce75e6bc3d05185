/*
 * An IntentService that handles only SET_DOWNLOADED. It sets the path, flag and DOWNLOADED status
 * for KEY on the map registered under AUDIO_CACHE_FILENAME, or on a map freshly read from that
 * file when none is registered. It then writes the whole map back to the file. This lets a
 * download be recorded in a cache file even when that file's map is not in memory.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else
 * the map read from the file) and writes the file back. Broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !"com.elbeno.songandlyrics.example.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.KEY");
        String action = "com.elbeno.songandlyrics.example.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read here has no listeners and is not registered, so the change lives only
                // in the file written below. A missing file throws FileNotFoundException, which is
                // reported as ERROR.
                map = AudioCacheMap.readFrom(this, fileName);
            }
            // setPath runs first, so a replaced file is deleted before the flag marks the new path
            // as downloaded.
            map.setPath(key, intent.getStringExtra("com.elbeno.songandlyrics.example.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            map.writeTo(this, fileName);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.elbeno.songandlyrics.example.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so the receiver gets KEY, PATH and the file name back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
