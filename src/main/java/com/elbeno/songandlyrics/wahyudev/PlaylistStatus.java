/*
 * One status for each stage of loading, expanding and saving, kept by name, so renaming a constant
 * breaks values already saved.
 */
package com.elbeno.songandlyrics.wahyudev;

/**
 * The status of Audio493962_PlaylistManager, kept in shared preferences by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
