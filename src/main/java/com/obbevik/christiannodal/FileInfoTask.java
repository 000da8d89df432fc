/*
 * Opens a track's file path or http(s) URL with MediaMetadataRetriever in doInBackground, builds a
 * TrackMetadata from it and passes that to the listener in onPostExecute. Any RuntimeException
 * while opening or reading yields null instead, and the retriever is released either way.
 */
package com.obbevik.christiannodal;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year of a track from the metadata of its file, given as a path or
 * as an http(s) URL, and hands them to a <code>TrackInfoListener</code> on the UI thread.
 */
class FileInfoTask extends TrackInfoTask<String, TrackMetadata> {

	private final TrackInfoListener listener;

	/**
	 * Constructor
	 * @param listener Receives the metadata, or <code>null</code> if the file could not be read
	 */
	FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	} // end FileInfoTask()

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first argument is read; any further ones are ignored.
			String uri = uris[0];
			// A URL is read over the network; setDataSource(String) takes local paths only.
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			// TrackMetadata reads from the retriever here, before the finally block releases it.
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing more to free
			}
		}
	} // end doInBackground()

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	} // end onPostExecute()
} // end class FileInfoTask
