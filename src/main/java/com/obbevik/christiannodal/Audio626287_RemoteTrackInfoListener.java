/*
 * Callback of a stream info lookup for Audio626287. A successful read goes to the activity's
 * static showTrackInfo together with the item the lookup was started for. A failure with one of
 * two codes stores the stream URI in the activity's lastBadHtml.
 */
package com.obbevik.christiannodal;

/** A <code>TrackListener</code> that passes the received metadata on to the activity */
	final class Audio626287_RemoteTrackInfoListener implements RemoteInfoTask.TrackListener {
		final Audio626287 audio;
		final AudioItem item;
		
		Audio626287_RemoteTrackInfoListener(Audio626287 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}
		
		@Override
		public final void onRemoteInfoRead(String icyUrl, TrackInfo info) {
			// The ICY URL argument is not passed on; only the item and the parsed info go to the
			// activity.
			Audio626287.showTrackInfo(audio, item, info);
		} // end onRemoteInfoRead()

		@Override
		public final void onFailure(String streamUri, int errorCode) {
			// Only these error codes keep the received content
			if ((errorCode == -3) ||
				(errorCode == -1)) {
				// This overwrites any earlier stored content. Other codes leave the previous value
				// in place.
				audio.lastBadHtml = streamUri;
			}
		} // end onFailure()
	} // end class Audio626287_RemoteTrackInfoListener
