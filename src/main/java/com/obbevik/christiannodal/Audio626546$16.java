package com.obbevik.christiannodal;

/**
 * Passes track info results for one audio item to the activity.
 */
final class Audio626546$16
  implements RemoteInfoTask.TrackListener
{
  final Audio626546 this$0;
  final AudioItem val$audioItem;
  
  Audio626546$16(Audio626546 paramAudio626546, AudioItem paramAudioItem)
  {
    this$0 = paramAudio626546;
    val$audioItem = paramAudioItem;
  }
  
  @Override
  public final void onRemoteInfoRead(String icyUrl, TrackInfo paramShoutcastMetadata)
  {
    Audio626546.showTrackInfo(this$0, val$audioItem, paramShoutcastMetadata);
  }
  
  @Override
  public final void onFailure(String paramString, int paramInt)
  {
    // Only failure codes -3 and -1 keep the returned text in lastBadHtml; any other code is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastBadHtml = paramString;
    }
  }
}
