package com.obbevik.christiannodal;

import android.widget.Toast;

/** A <code>Runnable</code> instance to run on the UI thread to tell it we don't have
        metadata information available for this track */
    final class Audio626287$19 implements Runnable {
    	final Audio626287 audio;
    	
    	Audio626287$19(Audio626287 audio) {
    		this.audio = audio;
    	} // end Audio626287$19.<init>()
    	
    	/** @see java.lang.Runnable#run() */
		@Override
		public final void run() {
			// Unlike the other callbacks, no info dialog follows. A long toast is the only
			// feedback.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
				show();
		} // run()
	} // end class Audio626287$19
