package com.elbeno.songandlyrics.wahyudev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Service} that manages a local audio cache for an audio file. Multiple audio file caches can
 * be stored at the same time.
 * <p>
 *     Consuming applications should communicate with the cache manager via this
 *     service class and broadcasts. Audio files in the cache can be asked to be
 *     downloaded. Persistence of the cache is handled via {@link AudioCacheSaver}
 *     and {@link AudioCacheLoader}.
 *
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    public AudioCacheService() {
    }


    /**
     * Provides access to downloaded FileCache's. Serves the same function as a
     * singleton so that finished download requests can access the right cache map.
     */
    private static Map<String, AudioCacheMap> caches;

    private String currentFile = "";
    private String savingFilename;
    private String loadingFilename;
    private String pendingLoadFile = "";

    /**
     * The local broadcast manager.
     */
    LocalBroadcastManager localBroadcaster;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private Set<String> pendingDownloads;
    private int activeDownloads;

    private long lastActivityTime;
    private long lastSavedTime;

    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. Low importance with lights, vibration,
        // badge and lock screen display off keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. Only a missing map or the EMPTY
        // placeholder is replaced.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(mapListener);
        }
        // Status changes of the initial map are routed here, and to the optional external
        // listener, from now on.
        audioCache.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.elbeno.songandlyrics.example.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.elbeno.songandlyrics.example.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.elbeno.songandlyrics.example.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.elbeno.songandlyrics.example.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.elbeno.songandlyrics.example.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.elbeno.songandlyrics.example.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.elbeno.songandlyrics.example.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.elbeno.songandlyrics.example.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver, saverFilter);
                // savingFilename starts as null. An empty name never equals a valid file name, so
                // the guard in startSaver passes.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.elbeno.songandlyrics.example.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.elbeno.songandlyrics.example.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.elbeno.songandlyrics.example.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Check if a cache file has been marked as not found.
     */
    static boolean isNotFound(Context c, String file) {
        // The file must be non-null. An empty name always reads as found. The key prefix and
        // preference file match markNotFound.
        if (file.length() > 0) {
            SharedPreferences settings = c.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                String name = "notfound_" + file;
                return settings.getBoolean(name, false);
            }
        }
        return false;
    }

    /**
     * Get the cache map for an audio file. If not found, returns null instead
     */
    public static AudioCacheMap getCacheMap(String file) {
        // Returns null for a null or empty name, or before any map has been registered.
        if (file != null && file.length() > 0 && caches != null) {
            return caches.get(file);
        }
        return null;
    }

    /**
     * Update the cache map for an audio file. If a null value is provided, removes the map.
     */
    public static void putCache(String file, AudioCacheMap cache) {
        // A null or empty name is ignored. ConcurrentHashMap rejects null keys and values, which
        // is why a null cache removes the entry instead of storing it.
        if (file != null && file.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(file, cache);
                } else {
                    caches.remove(file);
                }
            }
        }
    }

    /**
     * Mark a cache file as not found.
     */
    private static void markNotFound(Context c, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences settings = c.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String name = "notfound_" + file;
                    editor.putBoolean(name, true);
                    editor.apply();
                }
            }
        }
    }

    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Is changed since the cache was last saved to disk?
     */
    private boolean isChangedSinceSave() {
        // Both times are wall-clock milliseconds and start at 0, so this is false until some
        // status change happens. It stays true until a save of the matching file is confirmed by
        // the saver's SAVED broadcast.
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Closes the service. Saves the map to disk if needed.
     */
    public void onDestroy() {
        // deregister broadcast listener
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged runs below, so a save still in flight for the current
            // file cannot block the final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // check if a save is needed & save
        saveIfChanged();

        // clear cache map
        if (audioCache != null) {
            // The map may live on in the static map, so its callbacks are detached from the
            // destroyed service.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    private void saveIfChanged() {

        if (isChangedSinceSave()) {
            startSaver(currentFile, audioCache);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // The intent and its action must be non-null. START_NOT_STICKY means the system does not
        // restart the service with a null intent after a kill.
        if(action.equals("com.elbeno.songandlyrics.example.AudioCache.action.START")) {
            // nothing to do at the moment
        }
        else if (action.equals("com.elbeno.songandlyrics.example.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file, if one is set.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.elbeno.songandlyrics.example.extra.ONLY_IF_CHANGED", false);

            // Without ONLY_IF_CHANGED the save is always started. With it, the save starts only
            // when there was activity since the last confirmed save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveToCache(fileName);
            }
        }
        else if (action.equals("com.elbeno.songandlyrics.example.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.elbeno.songandlyrics.example.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        else if (action.equals("com.elbeno.songandlyrics.example.AudioCache.action.DOWNLOAD")) {
            String fileName = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elbeno.songandlyrics.example.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elbeno.songandlyrics.example.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elbeno.songandlyrics.example.extra.AUTOPLAY_INTENT");
            download(fileName, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.elbeno.songandlyrics.example.AudioCache.action.DELETE")) {
            String fileName = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FROM_URI");
            deleteCached(fileName);
        }

        return START_NOT_STICKY;
    }

    /**
     * Initiate saving the cache to file.
     */
    final void saveToCache(String file) {
        startSaver(file, audioCache);
    }

    /**
     * Initiate loading a cache from file. Has no effect if the same file is already being loaded.
     */
    final void loadFile(String file) {
        // A repeat load of the file in loadingFilename is dropped until the loader reports back
        // for it.
        if (file != null && file.length() > 0 && !file.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elbeno.songandlyrics.example.extra.FILENAME", file);
            loadingFilename = file;
            startService(intent);

            if (file.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Initiate saver -service for the given file. Has no effect if the same file is already being saved.
     * @param file - filename of the map
     * @param map - AudioCacheMap to persist to disk
     */
    private void startSaver(String file, AudioCacheMap map) {
        // Only one save per file name can be in flight. A repeat request for the file in
        // savingFilename is dropped until a SAVED, CANCELLED or ERROR broadcast for it clears the
        // name.
        if (file != null && file.length() > 0 && map != null && !file.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The map is registered in the static map before the saver starts, so the saver can
            // look it up by file name through getCacheMap.
            putCache(file, map);

            intent.putExtra("com.elbeno.songandlyrics.example.extra.FILENAME", file);
            savingFilename = file;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns the last part of a path after a '/' or '\' separator.
     */
    private static String fileNameOf(String path) {
        // A null path gives "". A backslash is searched for only when no '/' exists. For example,
        // "music/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", and "a/b\c.mp3" gives
        // "b\c.mp3".
        if (path == null) { return ""; }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        String result = path;
        if (index >= 0) {
            index++;
            result = path.substring(index);
        }
        return result;
    }

    /**
     * Deletes the cached file of an audio URI from disk and sets the state of the item to READY.
     *
     * @param file - the audio file URI to remove from storage
     */
    public boolean deleteCached(final String file) {
        // Returns false unless a cache map exists, the URI is non-empty and the map holds a file
        // for the URI. Otherwise it returns true, even when the path is empty.
        if (
                audioCache != null &&
                file != null && file.length() > 0 &&
                audioCache.hasFile(file)
        ) {
            final String path = audioCache.getPath(file);
            if (path != null && path.length() > 0) {
                File downloaded = new File(path);
                if (downloaded.exists()) {

                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean success) {
                                    // The status is reset and DELETED is broadcast only after the
                                    // asynchronous delete reports success. On failure the item
                                    // keeps its status and an error is broadcast.
                                    if (success) {
                                        audioCache.setFlag(file, false);
                                        audioCache.setStatus(file, CacheItem.ItemStatus.READY);
                                        broadcastDeleted(file, path);
                                    } else {
                                        broadcastErrorMessage(
                                            file,
                                            getString(R.string.unable_to_delete_file, path)
                                        );
                                    }
                                }
                            }
                    );
                    task.execute(path);
                    return true;
                } else {
                    // The file is already gone from disk, so the item is reset at once and no
                    // DELETED broadcast is sent.
                    audioCache.setFlag(file, false);
                    audioCache.setStatus(file, CacheItem.ItemStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Initiate downloading file to the cache.
     * @param file - audio file URI
     * @param overwrite - set true to re-download the same file
     * @param autoplay - set true to trigger an intent when the download finishes. Intent is provided in
     *                 autoplayIntent.
     * @param autoplayIntent - Intent that is triggered when the download finishes.
     * @return true if the file is already pending or cached, or downloading was initiated, else false
     */
    public boolean download(String file, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already pending URI returns at once, without touching the notification or the
        // download counter.
        if (isPending(file)) {
            return true;
        }

        // run in the foreground while downloading
        final int id = R.id.audio_download_notification;
        Notification notification = getNotificationBuilder().setContentText("")
                .build();

        // download only available when initialized
        if (audioCache != null) {

            // validate input
            if (file != null && file.length() > 0) {

                // if file is already downloaded, just return
                if (!overwrite && audioCache.hasFile(file)) {

                    String path = audioCache.getPath(file);
                    File downloaded = new File(path);
                    if (downloaded.exists()) {

                        audioCache.setStatus(file, CacheItem.ItemStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Optional extras

                        intent.putExtra("com.elbeno.songandlyrics.example.extra.FROM_URI", file);
                        intent.putExtra("com.elbeno.songandlyrics.example.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(intent);
                        return true;
                    }
                }

                if (NetworkChecker.isAvailable()) {
                    // set status to queued
                    audioCache.setStatus(file, CacheItem.ItemStatus.QUEUED);

                    // check that the directory for the cache exists
                    File dir = new File(audioCache.getDirectory());
                    // The result is not checked, and mkdirs also returns false when the directory
                    // already exists.
                    dir.mkdirs();

                    // setup the target file to cache
                    String path = audioCache.createPath(file);
                    audioCache.setPath(file, path);

                    Intent intent = new Intent(this, FileDownloader.class);

                    // required extras
                    intent.putExtra("com.elbeno.songandlyrics.example.extra.FROM_URI", file);
                    intent.putExtra("com.elbeno.songandlyrics.example.extra.TO_PATH", audioCache.getPath(file));
                    intent.putExtra("com.elbeno.songandlyrics.example.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.elbeno.songandlyrics.example.extra.AUTOPLAY", autoplay);
                    // Lets the receiver tell whether a finished download belongs to the cache that
                    // was current when it started.
                    intent.putExtra("com.elbeno.songandlyrics.example.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.elbeno.songandlyrics.example.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra("com.elbeno.songandlyrics.example.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // Optional extras
                    intent.putExtra("com.elbeno.songandlyrics.example.extra.OVERWRITE", false);
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.elbeno.songandlyrics.example.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Start downloading
                    startService(intent);
                    activeDownloads++;
                    startForeground(id, notification);

                    // Added after the downloader is started. The DOWNLOADING broadcast adds it
                    // again, which the set absorbs.
                    addPendingDownload(file);
                    return true;
                }
            }
        }
        // Returned when there is no cache map, the URI is null or empty, or no network is
        // available.
        return false;
    }

    /**
     * Shortcut method to download files without any extra options.
     * @param file - audio file URI
     * @return true if download was initiated, else false
     */
    public boolean downloadSimple(String file) {
        return download(file, false, false, null);
    }

    // DOWNLOAD & UPDATE BROADCAST RECEIVERS

    /**
     * Broadcasts that a file has been downloaded to the given cached path.
     */
    final void broadcastDownloaded(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elbeno.songandlyrics.example.extra.FROM_URI", file);
        intent.putExtra("com.elbeno.songandlyrics.example.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /*
     *  Updates the status of the audio cache when download(s) occur.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String fromUri;
            String toPath;

            String action = intent.getAction();

            boolean isCurrent = false;

            // download() stores the then-current file here, so isCurrent means the download was
            // started while this cache was current. A null extra never matches.
            String file = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.AUDIO_CACHE_FILENAME");
            if (file != null && file.equals(currentFile)) {
                isCurrent = true;
            }

            if ("com.elbeno.songandlyrics.example.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Broadcasts for downloads unrelated to this cache and unknown to the current
                    // map are ignored.
                    if (isCurrent || audioCache.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.TO_PATH");
                        audioCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                        // A download started elsewhere also becomes pending here. Its later
                        // DOWNLOADED, CANCELLED or ERROR broadcast will then call finishDownload.
                        addPendingDownload(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.elbeno.songandlyrics.example.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.elbeno.songandlyrics.example.extra.TO_PATH", toPath);
                        localBroadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.elbeno.songandlyrics.example.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {

                    // only handle downloads for the current cache or for items known to it
                    if (isCurrent || audioCache.hasItem(fromUri)) {
                        toPath = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.TO_PATH");
                        audioCache.setFlag(fromUri, true);
                        audioCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.elbeno.songandlyrics.example.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.elbeno.songandlyrics.example.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // too late to do anything
                                }
                            }
                        }
                        // Evaluated before removePendingDownload, which drops the URI from the
                        // set. A download of the current cache counts even when it was never
                        // marked pending, so finishDownload still runs for it.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        if (wasPending) {
                            finishDownload();
                        }
                    }

                    // the download belongs to another cache file: let the
                    // AudioCacheUpdater mark it as downloaded there
                    if (!isCurrent) {
                        toPath = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.TO_PATH");
                        requestSetDownloaded(file, fromUri, toPath, intent);
                    }
                }
            }
            else if ("com.elbeno.songandlyrics.example.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || audioCache.hasItem(fromUri)) {

                        long progress = intent.getLongExtra("com.elbeno.songandlyrics.example.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.elbeno.songandlyrics.example.extra.TOTAL_BYTES", 0);

                        toPath = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.TO_PATH");

                        String fileName = toPath != null ?
                                AudioCacheService.fileNameOf(toPath) :
                                "";

                        // show the download progress in the foreground notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress(
                                        (int)total,
                                        (int)progress,
                                        false
                                ).build();

                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            }
            else if ("com.elbeno.songandlyrics.example.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || audioCache.hasItem(fromUri)) {
                        audioCache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                        if (isCurrent || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.elbeno.songandlyrics.example.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || audioCache.hasItem(fromUri)) {
                        audioCache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Request the AudioCacheUpdater to set the file as downloaded in the given cache file.
     */
    private void requestSetDownloaded(String file, String uri, String path, Intent intent) {

        // Nothing is sent unless the cache file name, URI and path are all non-empty.
        if (file != null && !file.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.elbeno.songandlyrics.example.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null) {
                // The original download extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied
                // first. The three extras below then override or add the cache-specific keys.
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.elbeno.songandlyrics.example.extra.AUDIO_CACHE_FILENAME", file);
            updateIntent.putExtra("com.elbeno.songandlyrics.example.extra.KEY", uri);
            updateIntent.putExtra("com.elbeno.songandlyrics.example.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /*
     *  Handles broadcasts from the AudioCacheUpdater after a downloaded file has been set
     *  as downloaded in a cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.elbeno.songandlyrics.example.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.elbeno.songandlyrics.example.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elbeno.songandlyrics.example.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException e) {
                                // too late to do anything
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED. Only a pending URI releases the
                    // foreground count.
                    if (isPending(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.elbeno.songandlyrics.example.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.KEY");
                // Cancellation or failure in the updater only releases URIs this service still
                // counts as pending.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
            else if ("com.elbeno.songandlyrics.example.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }
    }

    final boolean isPending(String file) {
        return pendingDownloads != null && file != null && pendingDownloads.contains(file);
    }

    private void addPendingDownload(String file) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(file);
    }

    private void removePendingDownload(String file) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(file);
            // The set is dropped when it becomes empty, and isPending and addPendingDownload both
            // accept a null set.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }

        }
    }

    /**
     * The service saves and leaves the foreground only when the last download ends. For example,
     * with two downloads active, the first finish leaves 1 and the second reaches 0.
     * stopForeground(true) also removes the progress notification.
     */
    private void finishDownload() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // leave the foreground and remove the download notification
            stopForeground(true);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is created once and shared. Content text and progress set by one update
            // stay on it until changed, which is why download() resets the text to "".
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Broadcast that saving or loading a cache was cancelled.
     *
     * @param file - filename of the cache
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elbeno.songandlyrics.example.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast that an AudioCacheMap has been loaded from disk.
     *
     * @param file - filename to the cache
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elbeno.songandlyrics.example.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /*
     *  Updates the status of the audio cache when loads occur.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String filename;

            String action = intent.getAction();
            if ("com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    // A merge load folds the current map into the loaded one, and that map becomes
                    // current. A load of a file that is not current leaves its map registered for
                    // setCurrentFile and is answered with LOADED.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elbeno.songandlyrics.example.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {

                        // Set the current map to the loaded map, merging the
                        // previously used map into it.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // Cleared only after the map is switched, so a new load of the same file
                        // can start again.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
                // Broadcasts for a file other than the one being loaded are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elbeno.songandlyrics.example.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded as not found. No error is broadcast for
                // it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.elbeno.songandlyrics.example.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elbeno.songandlyrics.example.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Broadcast that save has finished for AudioCacheSaver
     *
     * @param file - filename of the cache
     */
    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elbeno.songandlyrics.example.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast any handled error that can occur during the use of the cache service.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty here. broadcastErrorMessage puts the URI in FILE and the message
        // in ERROR_MESSAGE.
        intent.putExtra("com.elbeno.songandlyrics.example.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /*
     *  Handles the local broadcasts of the AudioCacheSaver, and starts a load that waited
     *  for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {

            String filename;

            String action = intent.getAction();
            if ("com.elbeno.songandlyrics.example.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
                // Results for any file other than the one being saved are ignored, so
                // lastSavedTime is not moved by them.
                if (filename != null && filename.equals(savingFilename)) {

                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    // check that no load operation has waited while
                    // the save was on-going
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.elbeno.songandlyrics.example.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // check that no load operation has waited while
                    // the save was on-going
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("com.elbeno.songandlyrics.example.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.elbeno.songandlyrics.example.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    // check that no load operation has waited while
                    // the save was on-going
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast error. Is called when an error occurs with an item.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elbeno.songandlyrics.example.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elbeno.songandlyrics.example.extra.FILE", file);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast deletion of an item.
     */
    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elbeno.songandlyrics.example.extra.FROM_URI", file);
        intent.putExtra("com.elbeno.songandlyrics.example.extra.TO_PATH", path);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Gets a cache item.
     *
     * @param file - using audio URI as the lookup key.
     */
    public CacheItem getItem(String file) {
        if (audioCache != null) {
            return audioCache.getItem(file);
        }
        // With no map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    /**
     * Set the flag on a cache item.
     *
     * @param file - using audio URI as the lookup key.
     * @param flag - flag to set
     */
    public void setItemFlag(String file, boolean flag) {
        if (audioCache != null) {
            audioCache.setFlag(file, flag);
        }
    }

    /**
     * Set the progress of an item. Used for informing the state of download.
     *
     * @param file - using audio URI as the lookup key.
     * @param progress - download progress
     */
    public void setItemProgress(String file, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(file, progress);
        }
    }

    /**
     * Check if the item exists in cache.
     *
     * @param file - using audio URI as the lookup key.
     */
    public boolean hasItem(String file) {
        if (audioCache != null) {
            return audioCache.hasItem(file);
        }
        return false;
    }

    /**
     * Set the status of a cache item.
     *
     * @param file - using audio URI as the lookup key.
     * @param status - status to set
     */
    public void setItemStatus(String file, CacheItem.ItemStatus status) {
        if (audioCache != null) {
            audioCache.setStatus(file, status);
        }
    }

    /**
     * Check if the audio URI has a cached file.
     * @param file - audio URI
     * @return true if the cache has a file for the URI, else false
     */
    public boolean isCached(String file) {
        if (audioCache != null) {
            return audioCache.hasFile(file);
        }
        return false;
    }

    /**
     * Get the local path for a cached file.
     * @param file - audio URI
     * @return local path to file, else an empty string if there is no cache map.
     */
    public String getCachedPath(String file) {
        if (audioCache != null) {
            return audioCache.getPath(file);
        }
        // With no map, an empty string is returned instead of null.
        return "";
    }

    /**
     * Set the current map. This is the cache map where any changes and current status display
     * is kept.
     * @param current filename of the cache map to use
     * @param merge set to true to merge the previously used map to the new current map
     */
    final void setCurrentFile(String current, boolean merge) {

        AudioCacheMap newCache = getCacheMap(current);

        // initialize for the first time with this file
        if (newCache == null) {
            // On first use nothing is merged, whatever the merge flag says. The fresh map is
            // registered and a load from disk is started. The LOADED broadcast then calls back
            // here with merge set to true.
            audioCache = new AudioCacheMap(mapListener);
            audioCache.statusListener = itemListener;
            putCache(current, audioCache);
            loadFile(current);
        } else {

            // re-assign handlers
            newCache.deleteListener = mapListener;
            newCache.statusListener = itemListener;

            // merge with the old map
            if (merge && audioCache != null && newCache != audioCache) {
                // The old map's entries are merged into the map registered for the new file. The
                // direction matters: audioCache still refers to the previous map here.
                newCache.mergeFrom(audioCache);
            }

            // this needs to be assigned after the merge
            audioCache = newCache;
        }

        currentFile = current;
    }

    private AudioCacheApi.StatusListener itemListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.ItemStatus status) {

            // Every status change marks the cache as changed, so the next saveIfChanged or
            // ONLY_IF_CHANGED save will write it.
            lastActivityTime = System.currentTimeMillis();

            // broadcast the status change
            Intent intent = new Intent();
            intent.setAction("com.elbeno.songandlyrics.example.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elbeno.songandlyrics.example.extra.STATUS", status.name());
            intent.putExtra("com.elbeno.songandlyrics.example.extra.FILE", file);
            localBroadcaster.sendBroadcast(intent);

            // The external listener is called after the broadcast, and only when one is set.
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Broadcasts the result of deleting a file of the cache map.
     */
    private AudioCacheMap.MapDeleteListener mapListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDelete(String file, String path, boolean success) {
            // Forwards the map's own file deletions as the same DELETED or ERROR broadcasts that
            // deleteCached uses.
            if (success) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current cache map.
     */
    AudioCacheMap audioCache = new AudioCacheMap(mapListener);

    private StatusListener statusListener;

    /**
     * Sets the listener of a bound client that hears each status change of the current map.
     */
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Merges the current map into the cache map loaded for the given file, makes that the
     * current map, deletes the file and marks it as not found.
     *
     * @param file - the file to merge
     * @return true if a cache map for the file was found and merged
     */
    private boolean mergeAndDelete(String file) {
        // The current file cannot merge into itself. The method returns false for a null or empty
        // name, or when no map for the file is registered.
        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
            AudioCacheMap fileMap = getCacheMap(file);
            if (fileMap != null) {

                if (fileMap != null) {

                    // re-assign handlers
                    fileMap.deleteListener = mapListener;
                    fileMap.statusListener = itemListener;

                    // merge with the old map
                    if (fileMap != audioCache) {
                        if (audioCache != null) {
                            fileMap.mergeFrom(audioCache);
                        }
                    }

                    // this needs to be assigned after the merge
                    audioCache = fileMap;
                    // The merged map becomes current and is stored under the current file's name,
                    // not under the merged file's name. The merged file's entry is removed below.
                    putCache(currentFile, audioCache);
                }

                // File can be deleted now
                File toDelete = getFileStreamPath(file);
                String path = toDelete.getAbsolutePath();

                if (toDelete.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // result is ignored
                                }
                            }
                    );
                    task.execute(path);
                }

                // The file is marked not found whether or not the asynchronous delete succeeds.
                // isNotFound reports it from now on.
                markNotFound(this, file);

                if (file != null && file.length() > 0 && caches != null) {
                    caches.remove(file);
                }
                return true;
            }
        }
        return false;
    }
}
