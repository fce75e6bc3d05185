/*
 * Keeps one static volatile reference to the current playlist. Both callbacks replace it, so the
 * last one to arrive wins and readers on any thread see it.
 */
package com.elbeno.songandlyrics.wahyudev;

/**
 * Plays the playlist it was last handed; Audio493962_PlaylistManager hands it each playlist that
 * it loads or expands.
 */
class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
