/*
 * Copies three text fields out of a MediaMetadataRetriever when constructed; the retriever and its
 * release stay with the caller.
 */
package com.obbevik.christiannodal;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year read from an audio file's metadata.
 */
public class TrackMetadata {

	/** The artist, or <code>null</code> if the file does not name one */
	public String artist;
	/** The album, or <code>null</code> if the file does not name one */
	public String album;
	/** The year, or <code>null</code> if the file does not give one */
	public String year;

	/**
	 * Reads the metadata of the retriever's data source
	 * @param retriever A retriever whose data source is set
	 */
	TrackMetadata(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a key the source lacks, which is where the fields' null
		// meaning comes from; the year stays a string as the retriever reports it.
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	} // end TrackMetadata()
} // end class TrackMetadata
