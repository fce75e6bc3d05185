/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread, one
 * intent at a time, and reports each outcome through local broadcasts whose actions share the
 * getActionPrefix prefix. onHandleIntent sends LOAD through loadPlaylist, builds a new playlist
 * from string-array resources for EXPAND (optionally followed by savePlaylist), and calls
 * savePlaylist for SAVE. The resulting playlist is kept in a static field that other classes reach
 * through getPlaylist and setPlaylist. Each phase change goes through setStatus, which persists
 * the status in shared preferences so readStatus, isLoading, isSaving and isExpanding can query it
 * from any context. CANCEL is acted on in onStartCommand, which flags the loader and expander the
 * worker thread may be using.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio493962_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true, so after one CANCEL every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * In-memory copy of the persisted status; broadcastError reads it to report the status set
	 * just before the failure.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; it is replaced only by a successful load
	 * or expand, or by setPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio493962_PlaylistManager() {
		super("Audio493962_PlaylistManager");
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check in loadPlaylist; an intent
	 * without that extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context,
		                               Audio493962_PlaylistManager.class);
		loadIntent.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.FILENAME", playlistFileName);
		loadIntent.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field rather than a local so onStartCommand can mark it cancelled while
		// load is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadingStarted = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				// Returns null without changing the status, so the caller's cancellation check or
				// NOT_LOADED broadcast decides what is reported.
				if ((loader.isCancelled()) || (loader.state == Playlist.PlaylistLoader.LoaderState.ERROR)) {
					return playlist;
				}
				// Example: loading started at 10,000 ms and data stamped at 4,000 ms gives an age
				// of 6,000; with a max age of 5,000 the data is STALE and null is returned. A
				// negative age, meaning a timestamp in the future, is also treated as stale.
				long dataAge = (loadingStarted - loader.timestamp);
				if ((maxAgeMillis > 0L) && ((dataAge < 0L) || (dataAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist here, before onHandleIntent
					// broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences("com.elbeno.songandlyrics.wahyudev.Audio493962.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			// valueOf throws if the stored text is not a constant name; setStatus, the writer
			// shown here, always stores status.name().
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.elbeno.songandlyrics.wahyudev.Audio493962.PlaylistManager.";
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist currentPlaylist, String playlistFileName) {
		// A null playlist or a null or empty file name skips the write and falls through to
		// ERROR_SAVING plus an error broadcast.
		if ((currentPlaylist != null) && (playlistFileName != null) && (!"".equals(playlistFileName))) {
			setStatus(PlaylistStatus.SAVING);
			// The SAVING status set just above stops onDestroy from marking this writing loader as
			// cancelled.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
				DataOutputStream dataOutputStream = null;
				try {
					dataOutputStream = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(playlistFileName, Context.MODE_PRIVATE)));
					loader.write(dataOutputStream);
					loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
				} catch (IOException x) {
					loader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
					throw x;
				} finally {
					// Flushes and closes even after a write failure; a failure while closing is
					// rethrown to the outer catch, which leads to ERROR_SAVING.
					if (dataOutputStream != null) {
						try {
							dataOutputStream.flush();
							dataOutputStream.close();
						} catch (IOException x) {
							throw x;
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				broadcast.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.FILENAME", playlistFileName);

				broadcaster.sendBroadcast(broadcast);
				// Returning here keeps a successful save out of the error path below.
				return;
			} catch (IOException x) {
				x.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.elbeno.songandlyrics.wahyudev.Audio493962.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called from another component right
				// afterwards sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory("android.intent.category.DEFAULT");
		// Carries whatever status the caller set just before, such as ERROR_LOADING or
		// CANCELLED_EXPANDING.
		broadcast.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			broadcast.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading because an expand replaces the current playlist.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an EXPAND intent can chain straight into
		// savePlaylist.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is only writing (status SAVING) is left alone so a save in progress is not
		// marked cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) || (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (expander
				.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {

			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Playlist playlist;

		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFileName = intent.getStringExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.FILENAME");
			// Without the extra the default is one day, 86,400,000 ms; createLoadIntent always
			// sets 0 instead.
			long maxAgeMillis = intent.getLongExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.MAX_AGE_MILLISECS",
			                                        TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS));
			if ((playlistFileName == null) || ("".equals(playlistFileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			playlist = loadPlaylist(playlistFileName, maxAgeMillis);

			// Checked after loading so a CANCEL that arrives mid-load wins: an error broadcast is
			// sent and currentPlaylist is left unchanged.
			if ((this.cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander
					.isCancelled()))) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				// Status explains the miss: NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the
				// loader ended in its error state.
				broadcast.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.STATUS", this.status.name());
				broadcast.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.FILENAME", playlistFileName);
				broadcaster.sendBroadcast(broadcast);
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcast.addCategory("android.intent.category.DEFAULT");
				// Assigned before the broadcast so receivers calling getPlaylist already see the
				// new playlist.
				currentPlaylist = playlist;

				broadcast.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.FILENAME", playlistFileName);
				broadcast.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			playlist = null;
			// This local shadows the static field, which is why the static is later written
			// through the class name.
			Playlist currentPlaylist = getPlaylist();
			if (currentPlaylist != null) {
				String playlistId = currentPlaylist.id;

				int filesResId = intent.getIntExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String playlistFileName = intent.getStringExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.FILENAME");
				// Saving needs SAVE_AFTER_EXPANDING set and a non-empty name; a missing name still
				// passes this test but is then rejected by savePlaylist.
				boolean save = (!"".equals(playlistFileName)) && (intent
						.getBooleanExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
						                                         currentPlaylist.title);
						if (expander != null) {
							// All four resource ids must name string arrays; they are read in full
							// and handed to expand together.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(typesResId);
							// Copies these settings so the expanded playlist keeps the source,
							// options, flags and extras of the one it replaces.
							expander.source = currentPlaylist.source;
							expander.options = currentPlaylist.options;
							expander.flags = currentPlaylist.flags;
							expander.extras = currentPlaylist.extras;
							playlist = expander.expand(files, titles, descriptions, trackTypes)
							                   .build();
						}
					}
				}

				// Catches a cancel issued by onStartCommand while expand was running; the partial
				// result is discarded.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory("android.intent.category.DEFAULT");
					Audio493962_PlaylistManager.currentPlaylist = playlist;

					broadcast.putExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcast);
					// The save runs only after the EXPANDED broadcast, so receivers learn of the
					// new playlist before it is written.
					if (save) {
						savePlaylist(playlist, playlistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the static field holds at this moment.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.elbeno.songandlyrics.wahyudev.PlaylistManager.extra.FILENAME"));
		} else {
			// CANCEL intents are queued like any other but have nothing left to do here;
			// onStartCommand already acted on them.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) ;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach a loader or
		// expander the worker thread is busy with.
		if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent
				.getAction()))) {

			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop; onDestroy then cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		// The CANCEL intent is still passed to the superclass and queued, ending in the empty
		// CANCEL branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
