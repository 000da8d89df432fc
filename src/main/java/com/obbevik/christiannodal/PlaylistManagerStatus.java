package com.obbevik.christiannodal;

/**
 * The status of a playlist manager's latest load, expand or save request. The managers store
 * its name in their preferences and send it in the STATUS extra of their broadcasts.
 */
public enum PlaylistManagerStatus {
	/** No request has been made yet */
	UNKNOWN,
	/** A saved playlist file is being loaded */
	LOADING,
	/** The saved playlist was loaded and is recent enough */
	FRESH,
	/** The saved playlist is older than the allowed age */
	STALE,
	/** There is no saved playlist file */
	NOT_FOUND,
	/** The saved playlist file could not be read */
	ERROR_LOADING,
	/** The load was cancelled */
	CANCELLED_LOADING,
	/** The playlist is being expanded from its entries */
	EXPANDING,
	/** The playlist was expanded */
	EXPANDED,
	/** The playlist could not be expanded */
	ERROR_EXPANDING,
	/** The expansion was cancelled */
	CANCELLED_EXPANDING,
	/** The playlist is being saved */
	SAVING,
	/** The playlist was saved */
	SAVED,
	/** The playlist could not be saved */
	ERROR_SAVING
} // end enum PlaylistManagerStatus
