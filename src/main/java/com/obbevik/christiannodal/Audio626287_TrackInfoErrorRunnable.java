/*
 * Fallback posted when a file or asset lookup cannot start for Audio626287. It replaces the
 * progress dialog with the track info dialog, filled only from the item: title and description are
 * kept and every metadata field is blanked. Unlike the no-info runnable, the user still gets the
 * info dialog.
 */
package com.obbevik.christiannodal;

/** A <code>Runnable</code> instance to run on the UI thread to tell it we don't have
        metadata information available for this track */
    final class Audio626287_TrackInfoErrorRunnable implements Runnable {
    	final Audio626287 audio;
		final AudioItem item;
    	
    	Audio626287_TrackInfoErrorRunnable(Audio626287 audio, AudioItem item) {
    		this.audio = audio;
    		this.item = item;
    	} // end Audio626287_TrackInfoErrorRunnable.<init>()
    	
    	/** @see java.lang.Runnable#run() */
		@Override
		public final void run() {
			audio.removeDialog(Audio626287.DIALOG_GET_TRACK_INFO_PROGRESS);
			Audio626287.clearTrackInfo(audio);
			// The dialog is prepared here before the fields are filled, the reverse of the
			// metadata listener's order; in both cases everything is done before showDialog.
			Audio626287.prepareTrackInfoDialog(audio);
			
			audio.trackInfoTitle = item.title;
			// Every metadata field is blanked, so nothing from an earlier track carries over. Only
			// title and description come from the item.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			Audio626287.refreshTrackInfoViews(audio);
			
			// The flag is set before the track info dialog is shown, as in the metadata listener.
			audio.showingTrackInfo = true;
			audio.showDialog(Audio626287.DIALOG_TRACK_INFO);
		} // end run()
	} // end class Audio626287_TrackInfoErrorRunnable
