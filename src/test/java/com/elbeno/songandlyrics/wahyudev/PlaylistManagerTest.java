/*
 * Tests the playlist manager by starting it with intents and checking three things: the broadcasts
 * it sends, the playlist it holds, and the status it stores in shared preferences. Before each
 * test, setUp registers a receiver, seeds a one-track playlist with id "first", and clears
 * AudioService.playlist. Most jobs go through Host.run, which runs each started intent to the end.
 * The cancel test instead builds the service by hand, so that CANCEL can arrive before the job
 * runs.
 */
package com.elbeno.songandlyrics.wahyudev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys are built from this prefix, such as EXTRA + "STATUS" for the status that a
	 * broadcast carries.
	 */
	private static final String EXTRA = "com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.";
	private static final String BROADCAST = Audio493962_PlaylistManager.getActionPrefix() + "broadcast.";

	/**
	 * Broadcasts in the order they were received, refilled for every test.
	 */
	private List<Intent> heard;

	@Before
	public void setUp() {
		heard = Host.start(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
		                   BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
		// The seed has one track, "a.mp3|A|Song A|song", under id "first" and title "First list".
		Audio493962_PlaylistManager.setPlaylist(new Playlist.PlaylistExpander("first", "First list")
				.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"Song A"}, new String[] {"song"})
				.build());
		// The static field is cleared so that assertSame and assertNull only see what this test's
		// jobs assigned.
		AudioService.playlist = null;
	}

	/**
	 * The explicit component lets Host.run turn the intent back into the manager class.
	 */
	private static Intent intent(String action) {
		return new Intent(Audio493962_PlaylistManager.getActionPrefix() + "action." + action, null, Host.app(),
		                  Audio493962_PlaylistManager.class);
	}

	private void send(Intent intent) throws Exception {
		Host.app().startService(intent);
		Host.run();
	}

	/**
	 * Flattens each track to "file|title|description|type", so that whole playlists can be
	 * compared as lists of strings.
	 */
	private static List<String> files(Playlist playlist) {
		List<String> files = new ArrayList<>();
		for (Playlist.Track track : playlist.tracks) {
			files.add(track.file + "|" + track.title + "|" + track.description + "|" + track.trackType);
		}
		return files;
	}

	/**
	 * Reads STATUS from the newest broadcast, and throws if nothing has been heard yet.
	 */
	private String lastStatus() {
		return heard.get(heard.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadGivesTheSavedPlaylist() throws Exception {
		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
		// The held playlist is cleared, so the playlist checked afterwards can only have come from
		// the load.
		Audio493962_PlaylistManager.setPlaylist(null);

		send(Audio493962_PlaylistManager.createLoadIntent(Host.app(), "list"));

		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(heard));
		assertEquals("first", heard.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio493962_PlaylistManager.getPlaylist();
		assertEquals("first", loaded.id);
		assertSame(loaded, AudioService.playlist);
		// A successful load stores FRESH as the status.
		assertEquals(PlaylistStatus.FRESH, Audio493962_PlaylistManager.readStatus(Host.app()));
	}

	@Test
	public void loadReportsMissingStaleCorruptAndUnnamedFiles() throws Exception {
		send(Audio493962_PlaylistManager.createLoadIntent(Host.app(), "missing"));
		assertEquals("PLAYLIST_NOT_LOADED", Host.actions(heard).get(0));
		assertEquals("NOT_FOUND", lastStatus());

		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "old"));
		// The wait makes the file older than the 1 ms maximum age used in the next load, so that
		// load reports STALE.
		Thread.sleep(5);
		send(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", lastStatus());

		// Three bytes are not a saved playlist, so loading this file should fail with
		// ERROR_LOADING.
		try (FileOutputStream out = Host.app().openFileOutput("corrupt", 0)) {
			out.write(new byte[] {1, 2, 3});
		}
		send(Audio493962_PlaylistManager.createLoadIntent(Host.app(), "corrupt"));
		assertEquals("PLAYLIST_NOT_LOADED", Host.actions(heard).get(heard.size() - 1));
		assertEquals("ERROR_LOADING", lastStatus());

		// An empty file name produces an ERROR broadcast instead of PLAYLIST_NOT_LOADED, but it
		// carries the same ERROR_LOADING status.
		send(Audio493962_PlaylistManager.createLoadIntent(Host.app(), ""));
		assertEquals("ERROR", Host.actions(heard).get(heard.size() - 1));
		assertEquals("ERROR_LOADING", lastStatus());
		// None of the four loads succeeded, so the playlist shared with AudioService was never
		// set.
		assertNull(AudioService.playlist);
	}

	private static Intent expandIntent() {
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
	}

	@Test
	public void expandTakesTheArraysTracksAndSaves() throws Exception {
		// With SAVE_AFTER_EXPANDING set, one intent produces both broadcasts, with expansion
		// coming first.
		send(expandIntent()
				.putExtra(EXTRA + "FILENAME", "expanded")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(heard));
		Playlist expanded = Audio493962_PlaylistManager.getPlaylist();
		// Expansion keeps the current playlist's id. The seeded "a.mp3" track is replaced by the
		// two tracks that the resource arrays hold.
		assertEquals("first", expanded.id);
		assertEquals(Arrays.asList("track1.mp3|Track 1|First track|song", "track2.mp3|Track 2|Second track|lyrics"),
		             files(expanded));
		assertSame(expanded, AudioService.playlist);
	}

	@Test
	public void expandWithoutPlaylistIsAnError() throws Exception {
		Audio493962_PlaylistManager.setPlaylist(null);
		send(intent("EXPAND"));
		assertEquals(Arrays.asList("ERROR"), Host.actions(heard));
		assertEquals("ERROR_EXPANDING", lastStatus());
	}

	@Test
	public void saveWritesWhatLoadReadsBack() throws Exception {
		// The original is kept so its title and tracks can be compared with what the load reads
		// back.
		Playlist first = Audio493962_PlaylistManager.getPlaylist();
		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved"));
		send(Audio493962_PlaylistManager.createLoadIntent(Host.app(), "saved"));

		Playlist loaded = Audio493962_PlaylistManager.getPlaylist();
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(heard));
		assertEquals(first.title, loaded.title);
		assertEquals(files(first), files(loaded));

		Audio493962_PlaylistManager.setPlaylist(null);
		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "none"));
		// Index 2, because the save and the load have already sent two broadcasts.
		assertEquals("ERROR", Host.actions(heard).get(2));
		assertEquals("ERROR_SAVING", lastStatus());
	}

	@Test
	public void cancelStopsTheLoadOrExpandThatRuns() throws Exception {
		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
		heard.clear();
		// The loop runs twice: once for a load of the saved file, and once for an expand.
		for (Intent job : Arrays.asList(Audio493962_PlaylistManager.createLoadIntent(Host.app(), "list"),
		                                intent("EXPAND"))) {
			// The service is built by hand and not through Host.run, so that CANCEL reaches
			// onStartCommand, with start id 2, before the queued job is handled.
			IntentServiceController<Audio493962_PlaylistManager> controller =
					Robolectric.buildIntentService(Audio493962_PlaylistManager.class, job).create();
			controller.get().onStartCommand(intent("CANCEL"), 0, 2);
			// The job then runs after the cancel has been received, and it ends with an ERROR
			// broadcast that carries a CANCELLED status.
			controller.handleIntent();
			Host.run();
		}
		assertEquals(Arrays.asList("ERROR", "ERROR"), Host.actions(heard));
		assertEquals("CANCELLED_LOADING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("CANCELLED_EXPANDING", heard.get(1).getStringExtra(EXTRA + "STATUS"));
		// The stored status is whatever the last job wrote, which here is the expand.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio493962_PlaylistManager.readStatus(Host.app()));
	}

	@Test
	public void otherComponentsSeeTheStatusWhileAJobRuns() throws Exception {
		List<String> seen = new ArrayList<>();
		// Each change to the preferences records the status and all three flags, exactly as
		// another component would read them at that moment.
		SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(
				Audio493962_PlaylistManager.readStatus(Host.app()) + " loading=" + Audio493962_PlaylistManager.isLoading(Host.app())
				+ " saving=" + Audio493962_PlaylistManager.isSaving(Host.app())
				+ " expanding=" + Audio493962_PlaylistManager.isExpanding(Host.app()));
		// The preference file is opened by name in mode 0, which is private mode.
		Host.app().getSharedPreferences("com.elbeno.songandlyrics.wahyudev.Audio493962.PlaylistManager", 0)
				.registerOnSharedPreferenceChangeListener(listener);

		send(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));
		send(Audio493962_PlaylistManager.createLoadIntent(Host.app(), "list"));
		send(expandIntent());

		// Each job writes its status twice, once when it starts and once when it ends. While
		// EXPANDING is stored, all three flags read true.
		assertEquals(Arrays.asList(
				"SAVING loading=false saving=true expanding=false",
				"SAVED loading=false saving=false expanding=false",
				"LOADING loading=true saving=false expanding=false",
				"FRESH loading=false saving=false expanding=false",
				"EXPANDING loading=true saving=true expanding=true",
				"EXPANDED loading=false saving=false expanding=false"), seen);
	}
}
