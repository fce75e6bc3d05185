/*
 * Robolectric tests that drive AudioCacheService through started intents and direct calls against
 * a local HTTP server. They check the broadcasts the service sends, the files it writes and the
 * foreground state it leaves. setUp starts the server on a free port and registers for the
 * service's broadcasts through Host before creating the service. Each test starts commands or
 * calls methods, then calls Host.run before asserting on the results.
 */
package com.elbeno.songandlyrics.wahyudev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.elbeno.songandlyrics.example.extra.";
    private static final String BROADCAST = "com.elbeno.songandlyrics.example.AudioCache.broadcast.";
    /**
     * Plain text bytes; only the Content-Type set for each path marks a response as audio.
     */
    private static final byte[] SONG = "not really an mp3".getBytes();

    private HttpServer server;
    private String songUri;
    private String pageUri;
    private List<Intent> heard;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back below to build the
        // URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .mp3 get audio/mpeg and all others get text/html, so pageUri
            // exercises the rejected-type case. Both send the same bytes with an exact length.
            boolean song = exchange.getRequestURI().getPath().endsWith(".mp3");
            exchange.getResponseHeaders().add("Content-Type", song ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        songUri = base + "music/song.mp3";
        pageUri = base + "page.html";
        // heard collects the listed service broadcasts in order of arrival. The assertions compare
        // short names such as DOWNLOADED.
        heard = Host.start(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED",
                BROADCAST + "LOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Extras come as name and value pairs, with EXTRA prefixed to each name; an odd count throws
     * ArrayIndexOutOfBoundsException. startId rises so each command gets its own id.
     */
    private void send(String action, String... extras) throws Exception {
        Intent intent = new Intent("com.elbeno.songandlyrics.example.AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        Host.run();
    }

    private List<String> actions() {
        return Host.actions(heard);
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void downloadCachesTheFileOnce() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent("com.elbeno.songandlyrics.example.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", songUri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        Host.run();

        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getCachedPath(songUri)).toPath()));
        assertTrue(service.getCachedPath(songUri).endsWith("song.mp3"));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(songUri).status);
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"),
                actions());
        assertEquals("autoplay", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        heard.clear();
        assertTrue(service.downloadSimple(songUri));
        Host.run();
        assertEquals("ALREADY_IN_CACHE", last(actions()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRejectedDownloadIsAnErrorOfItsUri() throws Exception {
        // pageUri serves text/html, so the last broadcast must be ERROR with the URI in FILE and
        // the type in the message. The item should end in ERROR, with nothing cached.
        send("DOWNLOAD", "FROM_URI", pageUri);

        Intent error = heard.get(heard.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals(pageUri, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(pageUri).status);
        assertFalse(service.isCached(pageUri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        send("DOWNLOAD", "FROM_URI", songUri);
        String path = service.getCachedPath(songUri);

        // After DELETE the file must be gone and the item kept but reset to READY.
        send("DELETE", "FROM_URI", songUri);

        assertFalse(new File(path).exists());
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(songUri).status);
        assertFalse(service.isCached(songUri));
        assertEquals("DELETED", last(actions()));
    }

    @Test
    public void saveWritesTheMapWhenAskedOrChanged() throws Exception {
        service.setCurrentFile("current", false);
        service.setItemStatus("uri", CacheItem.ItemStatus.QUEUED);
        send("SAVE_CACHE", "FILENAME", "named");
        assertTrue(AudioCacheMap.readFrom(Host.app(), "named").hasItem("uri"));
        assertEquals("SAVED", last(actions()));

        heard.clear();
        // With ONLY_IF_CHANGED and no change since the last save, no broadcast at all is expected.
        controller.withIntent(new Intent("com.elbeno.songandlyrics.example.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 9);
        Host.run();
        assertTrue(heard.isEmpty());

        // The pause puts the next change later on the clock than the save. Destroying the service
        // is then expected to write the current file.
        Thread.sleep(2);
        service.setItemStatus("uri", CacheItem.ItemStatus.DOWNLOADED);
        controller.destroy();
        Host.run();
        assertEquals(CacheItem.ItemStatus.DOWNLOADED,
                AudioCacheMap.readFrom(Host.app(), "current").getItem("uri").status);
    }

    @Test
    public void loadMakesTheFileCurrentAndMergesFiles() throws Exception {
        // Two files come from one map: cache holds only disk, and other holds both disk and other.
        AudioCacheMap onDisk = new AudioCacheMap(null);
        onDisk.setStatus("disk", CacheItem.ItemStatus.DOWNLOADED);
        onDisk.writeTo(Host.app(), "cache");
        onDisk.setStatus("other", CacheItem.ItemStatus.ERROR);
        onDisk.writeTo(Host.app(), "other");

        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        // Loading cache is expected to merge it with items set afterwards, such as old. assertSame
        // checks that the bound service and the registered map share one item object.
        bound.setCurrentFile("cache", true);
        bound.setItemStatus("old", CacheItem.ItemStatus.QUEUED);
        Host.run();
        assertEquals("LOADED", last(actions()));
        assertTrue(bound.hasItem("disk") && bound.hasItem("old"));
        assertSame(AudioCacheService.getCacheMap("cache").getItem("disk"), bound.getItem("disk"));

        // For a missing file, the last broadcast expected is ERROR.
        send("LOAD_CACHE", "FILENAME", "missing");
        assertEquals("ERROR", last(actions()));

        heard.clear();
        send("LOAD_CACHE", "FILENAME", "other");
        // Loading the same file twice should broadcast LOADED both times.
        send("LOAD_CACHE", "FILENAME", "other");
        assertEquals(Arrays.asList("LOADED", "LOADED"), actions());

        // Starting the loader directly with MERGE_AND_DELETE should merge other into the current
        // items, delete the file, and leave it reported as not found.
        Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        Host.run();
        assertEquals("LOADED", last(actions()));
        assertTrue(bound.hasItem("other") && bound.hasItem("old"));
        assertFalse(Host.app().getFileStreamPath("other").exists());
        assertTrue(AudioCacheService.isNotFound(Host.app(), "other"));
    }

    @Test
    public void aDownloadOfAnotherCacheFileIsMarkedThere() throws Exception {
        // A download started while first is current and finished after switching to second should
        // be marked in first's file, not in the current map.
        service.setCurrentFile("first", false);
        Host.run();
        controller.withIntent(new Intent("com.elbeno.songandlyrics.example.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", songUri)).startCommand(0, 1);
        service.setCurrentFile("second", false);
        Host.run();

        assertTrue(AudioCacheMap.readFrom(Host.app(), "first").hasFile(songUri));
        assertFalse(service.hasItem(songUri));
        assertTrue(actions().contains("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aBoundClientReadsAndSetsItemsAndHearsChanges() {
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<String> changes = new ArrayList<>();
        bound.setStatusListener((file, status) -> changes.add(file + " " + status));

        bound.setItemStatus("uri", CacheItem.ItemStatus.DOWNLOADED);

        assertEquals(CacheItem.ItemStatus.DOWNLOADED, bound.getItem("uri").status);
        assertFalse(bound.isCached("uri"));
        assertEquals("", bound.getCachedPath("uri"));
        assertEquals(Arrays.asList("uri DOWNLOADED"), changes);
    }
}
