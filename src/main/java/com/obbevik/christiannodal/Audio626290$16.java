package com.obbevik.christiannodal;

/**
 * Passes track info results for one audio item to the activity.
 */
final class Audio626290$16
  implements RemoteInfoTask.TrackListener
{
  final Audio626290 this$0;
  final AudioItem val$audioItem;
  
  Audio626290$16(Audio626290 paramAudio626290, AudioItem paramAudioItem)
  {
    this$0 = paramAudio626290;
    val$audioItem = paramAudioItem;
  }
  
  @Override
  public final void onRemoteInfoRead(String icyUrl, TrackInfo paramShoutcastMetadata)
  {
    Audio626290.showTrackInfo(this$0, val$audioItem, paramShoutcastMetadata);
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
