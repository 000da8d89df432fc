package com.obbevik.christiannodal;

/**
 * Fills the track info fields from fetched metadata for one item, then shows dialog 2.
 */
final class Audio626290$17
  implements TrackInfoListener
{
  final Audio626290 this$0;
  final AudioItem val$audioItem;
  
  Audio626290$17(Audio626290 paramAudio626290, AudioItem paramAudioItem)
  {
    this$0 = paramAudio626290;
    val$audioItem = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Audio626290.clearTrackInfo(this$0);
    this$0.trackInfoTitle = val$audioItem.title;
    // Null metadata gives empty strings rather than null for artist, album and year.
    if (paramTrackMetadata != null)
    {
      this$0.trackInfoArtist = paramTrackMetadata.artist;
      this$0.trackInfoAlbum = paramTrackMetadata.album;
      this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Shoutcast text is always blank on this path.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    Audio626290.refreshTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    Audio626290.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
