package com.obbevik.christiannodal;

/** A <code>TrackInfoListener</code> that shows the track info dialog with the received
	metadata */
	final class Audio626287$17 implements TrackInfoListener {
		final Audio626287 audio;
		final AudioItem item;
		
		Audio626287$17(Audio626287 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onMetadata(final TrackMetadata metadata) {
			// removeDialog() discards the saved dialog, so showing it again creates it afresh.
			audio.removeDialog(3);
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
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			
			Audio626287.refreshTrackInfoViews(audio);
			
			// The flag is set before dialog 2 is shown.
			audio.showingTrackInfo = true;
			Audio626287.prepareTrackInfoDialog(audio);
			audio.showDialog(2);
		} // end onInfo()
	} // end class Audio626287$17
