package com.obbevik.christiannodal;

/**
 * Receives the metadata that a <code>FileInfoTask</code> or an <code>AssetInfoTask</code> has read.
 * It is called on the UI thread.
 */
interface TrackInfoListener {

	/**
	 * Called with what the file's metadata tells of the track
	 * @param metadata The artist, album and year (each <code>null</code> when the file does not
	 * hold it), or <code>null</code> if the file could not be read
	 */
	void onMetadata(TrackMetadata metadata);
} // end interface TrackInfoListener
