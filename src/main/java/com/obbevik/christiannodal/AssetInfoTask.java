/*
 * Metadata lookup for an asset track. doInBackground uses only the first descriptor, builds a
 * TrackMetadata from a MediaMetadataRetriever and frees both the retriever and the descriptor on
 * every path. onPostExecute then hands the result, which may be null, to the listener on the UI
 * thread.
 */
package com.obbevik.christiannodal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of an asset track from the metadata of the asset, given as an
 * open file descriptor, and hands them to a <code>TrackInfoListener</code> on the UI thread. The
 * descriptor is closed when the task is done with it.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

	private final TrackInfoListener listener;

	/**
	 * Constructor
	 * @param listener Receives the metadata, or <code>null</code> if the asset could not be read
	 */
	AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	} // end AssetInfoTask()

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length are passed because an asset descriptor marks a region inside a
			// larger file, the app package, rather than a file of its own.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackMetadata(retriever);
		} catch (RuntimeException e) {
			// A runtime failure while reading gives a null result, so the listener is still called
			// and can close its progress dialog.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing more to free
			}
			try {
				afd.close();
			} catch (IOException e) {
				// Already closed
			}
		}
	} // end doInBackground()

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onMetadata(metadata);
	} // end onPostExecute()
} // end class AssetInfoTask
