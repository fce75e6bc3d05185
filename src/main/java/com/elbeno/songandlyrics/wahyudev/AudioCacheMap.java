/*
 * Holds the cache entries per URI in a concurrent map and keeps files on disk in step with them.
 * setPath deletes a file that is replaced, createPath picks a file name no item uses, and writeTo
 * and readFrom define the binary format that the saver, loader and updater share. Setters create
 * items on first use through itemOf, so they never fail on an unknown URI, while getters return
 * null or an empty path. Listeners are public fields set by the owner and are called on the
 * caller's thread.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps audio URIs to their {@link CacheItem}s. The saver, loader and updater services persist it
 * to an app-private file through {@link #writeTo} and {@link #readFrom}.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDelete(String file, String path, boolean success);
    }

    /**
     * A placeholder for a map that is not there yet.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called only from setStatus; when null, no one is told.
     */
    public AudioCacheApi.StatusListener statusListener;
    public MapDeleteListener deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, so the setters need a non-null URI; only the getters
     * check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasItem(String file) {
        return file != null && items.containsKey(file);
    }

    /**
     * True when the item holds a downloaded file.
     */
    public boolean hasFile(String file) {
        // Needs both the flag and a non-empty path; a DOWNLOADED status alone is not enough.
        // Whether the file still exists on disk is not checked.
        CacheItem item = getItem(file);
        return item != null && item.flag && item.path.length() > 0;
    }

    /**
     * The item of the URI, or null when there is none.
     */
    public CacheItem getItem(String file) {
        return file != null ? items.get(file) : null;
    }

    /**
     * Returns the empty string, not null, for an unknown or null URI, so callers can test length
     * without a null check.
     */
    public String getPath(String file) {
        CacheItem item = getItem(file);
        return item != null ? item.path : "";
    }

    /**
     * Get-or-create used by every setter; a new item starts as READY, unflagged, with zero
     * progress and an empty path.
     */
    private CacheItem itemOf(String file) {
        CacheItem item = items.get(file);
        if (item == null) {
            item = CacheItem.empty();
            items.put(file, item);
        }
        return item;
    }

    /**
     * Sets the path of the item. A replaced path's file is deleted, and deleteListener hears of it.
     */
    public void setPath(String file, String path) {
        CacheItem item = itemOf(file);
        String oldPath = item.path;
        item.path = path;
        File oldFile = new File(oldPath);
        // Deletes only when there was a path, the path changes, and the old file is still there.
        // Setting the same path again, or a path whose file is already gone, neither deletes nor
        // notifies.
        if (oldPath.length() > 0 && !oldPath.equals(path) && oldFile.exists()) {
            boolean success = oldFile.delete();
            if (deleteListener != null) {
                // Also told when delete returns false, with success false; the new path is already
                // stored by then.
                deleteListener.onDelete(file, oldPath, success);
            }
        }
    }

    public void setFlag(String file, boolean flag) {
        itemOf(file).flag = flag;
    }

    public void setProgress(String file, int progress) {
        itemOf(file).progress = progress;
    }

    /**
     * Sets the status of the item, creating it when new, and tells statusListener.
     */
    public void setStatus(String file, CacheItem.ItemStatus status) {
        itemOf(file).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(file, status);
        }
    }

    /**
     * The folder of the cached files, under the external storage.
     */
    public String getDirectory() {
        // Recomputed from the external storage root on each call; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "audio_cache").getPath();
    }

    /**
     * A new file in the cache folder named after the URI's last segment; a number goes before the
     * name while that file exists or another item holds it.
     */
    public String createPath(String file) {
        String name = Uri.parse(file).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File path = new File(getDirectory(), name);
        // If audio_cache/song.mp3 exists or is held, the loop tries 1_song.mp3, then 2_song.mp3,
        // and so on. A path already set on an item counts as taken even when no file exists there
        // yet.
        for (int i = 1; path.exists() || isHeld(path.getPath()); i++) {
            path = new File(getDirectory(), i + "_" + name);
        }
        return path.getPath();
    }

    /**
     * A linear scan of every item, run once per candidate name.
     */
    private boolean isHeld(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the other map's entries into this map.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries of other replace same-key entries here. The CacheItem objects are shared, not
        // copied, so later changes through either map show in both. No listener is called.
        items.putAll(other.items);
    }

    /**
     * Writes the map to the app-private file: the number of items, then each URI with its item.
     */
    void writeTo(Context context, String fileName) throws IOException {
        // The snapshot makes the count written match the entries written, even if another thread
        // changes items during the write.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        // MODE_PRIVATE replaces any earlier file. Try-with-resources flushes the buffer and closes
        // the stream, even on failure.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                // The field order here must match readFrom. writeUTF throws UTFDataFormatException
                // for a string over 65535 encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.flag);
                out.writeInt(item.progress);
                out.writeUTF(item.path);
            }
        }
    }

    /**
     * Reads a map that writeTo wrote; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
        // The new map has no listeners, so the items read in trigger no callbacks.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A file with fewer entries than its count ends in EOFException, which is an
            // IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = CacheItem.empty();
                String file = in.readUTF();
                // Throws IllegalArgumentException for a name not in ItemStatus, so renaming a
                // constant makes older files unreadable.
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.flag = in.readBoolean();
                item.progress = in.readInt();
                item.path = in.readUTF();
                map.items.put(file, item);
            }
        }
        return map;
    }
}
