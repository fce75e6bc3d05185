/*
 * A playlist value with public fields and a list of tracks, built in one of three ways.
 * PlaylistLoader fills a private instance from a binary file, PlaylistExpander fills one from
 * parallel arrays, and the public constructor copies a loader's result into a new object. Both
 * nested builders keep a volatile state that another thread may set to CANCELLED; the worker
 * checks it between tracks. Strings pass through writeString and readString, which record a
 * presence flag so null fields survive a round trip.
 */
package com.elbeno.songandlyrics.wahyudev;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, the plain settings that come with it, and its tracks.
 */
public class Playlist {
	public String id;
	public String title;
	public String source;
	public int options;
	public int flags;
	public String extras;
	/**
	 * The reference is final but the list is mutable; the builders append to it.
	 */
	public final List<Track> tracks = new ArrayList<>();

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		public Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	/**
	 * Private, so empty playlists are made only by the nested builders.
	 */
	private Playlist() {
	}

	/**
	 * Builds the playlist that the loader read.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// The loader's playlist is private but reachable because both classes are nested in
		// Playlist. The same Track objects go into a new list.
		Playlist read = loader.playlist;
		id = read.id;
		title = read.title;
		source = read.source;
		options = read.options;
		flags = read.flags;
		extras = read.extras;
		tracks.addAll(read.tracks);
	}

	/**
	 * Example: null writes a single false byte. "Hi" writes true, then the two-byte length 2, then
	 * the two bytes.
	 */
	private static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	/**
	 * Reads a playlist from, or writes one to, a file. The file holds the time it was written, the
	 * playlist's fields and its tracks.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		/**
		 * Volatile, so a CANCELLED set from another thread is seen by the loop in load.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was written, in milliseconds. */
		public long timestamp;
		private final Playlist playlist;

		/**
		 * Creates an empty playlist to load into. The other constructor wraps an existing
		 * playlist, as write needs.
		 */
		public PlaylistLoader() {
			this(new Playlist());
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the app's private file; a missing file throws FileNotFoundException. Stops between
		 * tracks once the state is set to CANCELLED. Any failure sets ERROR and throws.
		 */
		public void load(Context context, String fileName) throws IOException {
			// Only PENDING moves to RUNNING. A loader already CANCELLED still opens the file and
			// reads the header, then stops at the first track.
			if (state == LoaderState.PENDING) {
				state = LoaderState.RUNNING;
			}
			// The read order below must match write field for field.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
				timestamp = in.readLong();
				playlist.id = readString(in);
				playlist.title = readString(in);
				playlist.source = readString(in);
				playlist.options = in.readInt();
				playlist.flags = in.readInt();
				playlist.extras = readString(in);
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					// Returns with the state still CANCELLED and the tracks read so far kept;
					// try-with-resources still closes the file.
					if (isCancelled()) {
						return;
					}
					playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
				}
			} catch (IOException | RuntimeException x) {
				state = LoaderState.ERROR;
				throw (x instanceof IOException) ? (IOException) x : new IOException(x);
			}
			// DONE is set only from RUNNING, so a cancel that arrives after the last track leaves
			// CANCELLED.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		/**
		 * Writes the playlist with the current time as its timestamp.
		 */
		public void write(DataOutputStream out) throws IOException {
			// Updates the timestamp field too, so it matches the file just written. The stream is
			// owned and closed by the caller.
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.title);
			writeString(out, playlist.source);
			out.writeInt(playlist.options);
			out.writeInt(playlist.flags);
			writeString(out, playlist.extras);
			// The count comes before the tracks because load reads it to know how many follow.
			out.writeInt(playlist.tracks.size());
			for (Track track : playlist.tracks) {
				writeString(out, track.file);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.trackType);
			}
		}
	}

	/**
	 * Builds a new playlist with the given id and title, the settings set on it and the tracks
	 * that expand hands in.
	 */
	public static class PlaylistExpander {
		public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Volatile, so cancel from another thread is seen by the loop in expand.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;
		public String source;
		public int options;
		public int flags;
		public String extras;
		private final Playlist playlist = new Playlist();

		public PlaylistExpander(String id, String title) {
			playlist.id = id;
			playlist.title = title;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Adds a track for each file, stopping once cancelled.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Same state rules as the loader: only PENDING becomes RUNNING, and only RUNNING
			// becomes DONE.
			if (state == ExpanderState.PENDING) {
				state = ExpanderState.RUNNING;
			}
			// The four arrays are parallel, and each must be at least as long as files. Otherwise
			// ArrayIndexOutOfBoundsException is thrown partway, with the earlier tracks already
			// added.
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (state == ExpanderState.RUNNING) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		/**
		 * Copies the settings at call time, so they must be set first. Each call returns the same
		 * instance.
		 */
		public Playlist build() {
			playlist.source = source;
			playlist.options = options;
			playlist.flags = flags;
			playlist.extras = extras;
			return playlist;
		}
	}
}
