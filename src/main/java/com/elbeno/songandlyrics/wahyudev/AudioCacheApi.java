/*
 * Declares the calls a bound client makes on the audio cache, each keyed by an audio URI string.
 * It also declares a listener that hears every status an item is given.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.app.PendingIntent;

/**
 * The calls that a client bound to {@link AudioCacheService} makes.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this after each status it sets, on the caller's thread, with
     * the URI and the new status.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.ItemStatus status);
    }

    boolean download(String file, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadSimple(String file);

    boolean deleteCached(String file);

    CacheItem getItem(String file);

    boolean hasItem(String file);

    boolean isCached(String file);

    String getCachedPath(String file);

    void setItemFlag(String file, boolean flag);

    void setItemProgress(String file, int progress);

    void setItemStatus(String file, CacheItem.ItemStatus status);
}
