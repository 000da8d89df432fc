/*
 * Builds the track info shown in dialog 2 once metadata for one audio item has been fetched. It
 * clears the activity's track info fields, refills them from the item and the metadata, refreshes
 * the views, and then prepares and shows the dialog.
 */
package com.obbevik.christiannodal;

/**
 * Fills the track info fields from fetched metadata for one item, then shows dialog 2.
 */
final class Audio626546_FileMetadataListener
  implements TrackInfoListener
{
  final Audio626546 activity;
  final AudioItem audioItem;
  
  Audio626546_FileMetadataListener(Audio626546 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    Audio626546.clearTrackInfo(activity);
    // The title and description always come from the item, never from the metadata.
    activity.trackInfoTitle = audioItem.title;
    // Null metadata gives empty strings rather than null for artist, album and year.
    if (metadata != null)
    {
      activity.trackInfoArtist = metadata.artist;
      activity.trackInfoAlbum = metadata.album;
      activity.trackInfoYear = metadata.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast text is always blank on this path.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    Audio626546.refreshTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    // Here the dialog is prepared only after the fields are set, the views refreshed and
    // showingTrackInfo set, which is the reverse of the order in the error runnable.
    Audio626546.prepareTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
