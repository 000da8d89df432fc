/*
 * Callback of a stream info lookup for Audio626290. Successful info goes, with the item the lookup
 * was started for, to the activity's static showTrackInfo. A failure with one of two codes records
 * the stream URI in lastBadHtml.
 */
package com.obbevik.christiannodal;

/**
 * Passes track info results for one audio item to the activity.
 */
final class Audio626290_RemoteTrackInfoListener
  implements RemoteInfoTask.TrackListener
{
  final Audio626290 activity;
  final AudioItem audioItem;
  
  Audio626290_RemoteTrackInfoListener(Audio626290 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onRemoteInfoRead(String icyUrl, TrackInfo trackInfo)
  {
    // The ICY URL argument is dropped; only the item and the info go on.
    Audio626290.showTrackInfo(activity, audioItem, trackInfo);
  }
  
  @Override
  public final void onFailure(String streamUri, int errorCode)
  {
    // Only failure codes -3 and -1 keep the stream URI in lastBadHtml; any other code is
    // ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.lastBadHtml = streamUri;
    }
  }
}
