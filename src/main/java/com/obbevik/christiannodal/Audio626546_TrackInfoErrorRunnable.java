/*
 * Shows the track info dialog for an item whose metadata could not be had, falling back on what
 * the item itself carries: dialog 3 is removed, the fields are cleared and refilled, the views
 * refreshed, and then dialog 2 is shown.
 */
package com.obbevik.christiannodal;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * set to empty strings.
 */
final class Audio626546_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio626546 activity;
  final AudioItem audioItem;
  
  Audio626546_TrackInfoErrorRunnable(Audio626546 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio626546.clearTrackInfo(activity);
    // The dialog is prepared right after clearing, before any field is filled.
    Audio626546.prepareTrackInfoDialog(activity);
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    Audio626546.refreshTrackInfoViews(activity);
    // showingTrackInfo is set before showDialog(2).
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
