/*
 * Completion callback of a file or asset metadata lookup for Audio626287. It closes the progress
 * dialog, clears the lookup state, fills the activity's track info fields from the item and the
 * metadata, and then opens the track info dialog. Every field is set before showDialog, and only
 * the title and the description come from the item itself.
 */
package com.obbevik.christiannodal;

/** A <code>TrackInfoListener</code> that shows the track info dialog with the received
	metadata */
	final class Audio626287_FileMetadataListener implements TrackInfoListener {
		final Audio626287 audio;
		final AudioItem item;
		
		Audio626287_FileMetadataListener(Audio626287 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onMetadata(final TrackMetadata metadata) {
			// removeDialog() discards the saved dialog, so showing it again creates it afresh.
			audio.removeDialog(Audio626287.DIALOG_GET_TRACK_INFO_PROGRESS);
			Audio626287.clearTrackInfo(audio);
			
			audio.trackInfoTitle = item.title;
			if (metadata != null) {
				audio.trackInfoArtist = metadata.artist;
				audio.trackInfoAlbum = metadata.album;
				audio.trackInfoYear = metadata.year;
			} // end if we got some non-null metadata
			else {
				// Null metadata gives empty strings, not nulls, as in the no-metadata Runnable.
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			} // end else we got null metadata
			// File metadata carries no stream status, so the stream info field is always blank on
			// this path.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			
			Audio626287.refreshTrackInfoViews(audio);
			
			// The flag is set before the track info dialog is shown.
			audio.showingTrackInfo = true;
			Audio626287.prepareTrackInfoDialog(audio);
			audio.showDialog(Audio626287.DIALOG_TRACK_INFO);
		} // end onMetadata()
	} // end class Audio626287_FileMetadataListener
