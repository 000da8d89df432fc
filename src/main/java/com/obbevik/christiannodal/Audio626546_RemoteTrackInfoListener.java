/*
 * Receives the outcome of a remote track info read for one audio item: success goes to the
 * activity's showTrackInfo together with that item, and failure at most records the stream URI.
 */
package com.obbevik.christiannodal;

/**
 * Passes track info results for one audio item to the activity.
 */
final class Audio626546_RemoteTrackInfoListener
  implements RemoteInfoTask.TrackListener
{
  final Audio626546 activity;
  final AudioItem audioItem;
  
  Audio626546_RemoteTrackInfoListener(Audio626546 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onRemoteInfoRead(String icyUrl, TrackInfo trackInfo)
  {
    // icyUrl is not used; the info is shown against the item given at construction.
    Audio626546.showTrackInfo(activity, audioItem, trackInfo);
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
