/*
 * Runs the playlist manager and the audio cache service inside Robolectric and prints every local
 * broadcast they send. A receiver is registered through Host first. The manager is then given a
 * starting playlist and sent SAVE, LOAD and EXPAND in turn. The cache is sent START and then
 * DOWNLOAD for the -Durl address. Finally each recorded broadcast is printed with its extras,
 * followed by the cached path of that address.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * The start: runs both services the way Android runs them, and prints every local broadcast
 * with its extras. Not a test; the README says how to run it with -Durl and -Dplaylist.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Every manager action and broadcast name begins with this prefix, as taken from the manager
     * itself.
     */
    private static final String PLAYLIST = Audio493962_PlaylistManager.getActionPrefix();
    /**
     * Prefix for the manager's extra keys, which are written out in full here.
     */
    private static final String PLAYLIST_EXTRA = "com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.";
    /**
     * Prefix for the cache's action and broadcast names, whose package part differs from the
     * manager's.
     */
    private static final String CACHE = "com.elbeno.songandlyrics.example.AudioCache.";
    private static final String CACHE_EXTRA = "com.elbeno.songandlyrics.example.extra.";

    /**
     * The intent names the manager class explicitly, so Host.run can find and build the service
     * from its component. FILENAME comes from -Dplaylist and is null when that property is not
     * set.
     */
    private static Intent playlistIntent(String action) {
        return new Intent(PLAYLIST + "action." + action, null, Host.app(), Audio493962_PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", System.getProperty("playlist"))
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void run() throws Exception {
        // Registering here, before any service is started, means the very first broadcast is
        // recorded as well.
        List<Intent> heard = Host.start(PLAYLIST + "broadcast.PLAYLIST_LOADED", PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED",
                PLAYLIST + "broadcast.PLAYLIST_EXPANDED", PLAYLIST + "broadcast.PLAYLIST_SAVED", PLAYLIST + "broadcast.ERROR",
                CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.CANCELLED");

        // Another component of the app builds the first playlist and hands it to the manager.
        Resources res = Host.app().getResources();
        // The manager needs a current playlist before SAVE is sent, since SAVE writes that
        // playlist.
        Audio493962_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("example", "Example playlist")
                .expand(res.getStringArray(R.array.playlist_files), res.getStringArray(R.array.playlist_titles),
                        res.getStringArray(R.array.playlist_descriptions), res.getStringArray(R.array.playlist_track_types))
                .build());
        // The order matters: SAVE writes the file, LOAD reads that file back, and EXPAND works on
        // the loaded playlist. Host.run after each action finishes that job before the next action
        // is started.
        for (String action : new String[] {"SAVE", "LOAD", "EXPAND"}) {
            Host.app().startService(playlistIntent(action));
            Host.run();
        }

        String url = System.getProperty("url");
        // The cache service is built and driven directly through its controller, so it never goes
        // through Host.run's queue of started services.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        // START is sent before DOWNLOAD, with start ids 1 and 2 in that order.
        cache.withIntent(new Intent(CACHE + "action.START")).startCommand(0, 1);
        cache.withIntent(new Intent(CACHE + "action.DOWNLOAD").putExtra(CACHE_EXTRA + "FROM_URI", url))
                .startCommand(0, 2);
        // Delivers the results and broadcasts that the download work posted to the main looper.
        Host.run();

        for (Intent intent : heard) {
            StringBuilder line = new StringBuilder(intent.getAction());
            // Each extra is printed on its own indented line below the action name.
            for (String key : intent.getExtras().keySet()) {
                line.append("\n    ").append(key).append(" = ").append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        // Asks the same service instance that handled the download for its cached path.
        System.out.println("cached path of " + url + ": " + cache.get().getCachedPath(url));
    }
}
