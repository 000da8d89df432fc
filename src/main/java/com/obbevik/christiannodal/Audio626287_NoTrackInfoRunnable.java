/*
 * Posted to the UI thread when no lookup can be made for Audio626287. It removes the progress
 * dialog and shows a long toast, leaving the track info fields and the showing flag as they were,
 * so no info dialog opens.
 */
package com.obbevik.christiannodal;

import android.widget.Toast;

/** A <code>Runnable</code> instance to run on the UI thread to tell it we don't have
        metadata information available for this track */
    final class Audio626287_NoTrackInfoRunnable implements Runnable {
    	final Audio626287 audio;
    	
    	Audio626287_NoTrackInfoRunnable(Audio626287 audio) {
    		this.audio = audio;
    	} // end Audio626287_NoTrackInfoRunnable.<init>()
    	
    	/** @see java.lang.Runnable#run() */
		@Override
		public final void run() {
			// Unlike the other callbacks, no info dialog follows. A long toast is the only
			// feedback.
			audio.removeDialog(Audio626287.DIALOG_GET_TRACK_INFO_PROGRESS);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
				show();
		} // run()
	} // end class Audio626287_NoTrackInfoRunnable
