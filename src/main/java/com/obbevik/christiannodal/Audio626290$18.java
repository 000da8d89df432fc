package com.obbevik.christiannodal;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * set to empty strings.
 */
final class Audio626290$18
  implements Runnable
{
  final Audio626290 this$0;
  final AudioItem val$audioItem;
  
  Audio626290$18(Audio626290 paramAudio626290, AudioItem paramAudioItem)
  {
    this$0 = paramAudio626290;
    val$audioItem = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio626290.clearTrackInfo(this$0);
    Audio626290.prepareTrackInfoDialog(this$0);
    this$0.trackInfoTitle = val$audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    Audio626290.refreshTrackInfoViews(this$0);
    // showingTrackInfo is set before showDialog(2).
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
