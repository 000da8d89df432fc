/*
 * Posted when a file or asset lookup cannot start for Audio626290. It clears the lookup state,
 * replaces progress dialog 3 with dialog 2 and fills that dialog only from the item, so no
 * metadata from an earlier track stays in the fields.
 */
package com.obbevik.christiannodal;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * set to empty strings.
 */
final class Audio626290_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio626290 activity;
  final AudioItem audioItem;
  
  Audio626290_TrackInfoErrorRunnable(Audio626290 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio626290.clearTrackInfo(activity);
    // Prepared before the fields are filled, the reverse of the metadata listener's order; both
    // finish before showDialog(2).
    Audio626290.prepareTrackInfoDialog(activity);
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    Audio626290.refreshTrackInfoViews(activity);
    // showingTrackInfo is set before showDialog(2).
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
