/*
 * A mutable record with public fields. It is created in its starting state by empty() and changed
 * in place by AudioCacheMap.
 */
package com.elbeno.songandlyrics.wahyudev;

/**
 * One audio URI's entry in an {@link AudioCacheMap}.
 */
public class CacheItem {
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public ItemStatus status = ItemStatus.READY;
    /** True while a downloaded file is held at the path. */
    public boolean flag;
    /**
     * Stored as given; nothing here limits its range.
     */
    public int progress;
    /**
     * Empty rather than null by default, so length checks work on a new item.
     */
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
