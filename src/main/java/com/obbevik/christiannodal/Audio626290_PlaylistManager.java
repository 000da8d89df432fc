/*
 * Runs playlist load, expand, save and cancel requests as a background intent service, and reports
 * each outcome through local broadcasts and a status kept in private shared preferences. Queued
 * intents reach onHandleIntent one at a time on the worker thread, which calls loadPlaylist or
 * savePlaylist through a Playlist.PlaylistLoader, or expands through a Playlist.PlaylistBuilder,
 * recording each step with setStatus. onStartCommand sees a cancel intent before it is queued and
 * flags the current loader and builder, and the worker checks them after its long step returns.
 * The static currentPlaylist carries the playlist from one request to the next.
 */
package com.obbevik.christiannodal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626290_PlaylistManager
  extends IntentService
{
  /**
   * Action strings share this prefix, which getActionPrefix exposes; the extra keys use a
   * different prefix that lacks the Audio626290 segment.
   */
  private static final String ACTION_PREFIX = "com.obbevik.christiannodal.Audio626290.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String EXTRA_FILENAME = "com.obbevik.christiannodal.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obbevik.christiannodal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obbevik.christiannodal.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.obbevik.christiannodal.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_FILES_RES_ID = "com.obbevik.christiannodal.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = "com.obbevik.christiannodal.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.obbevik.christiannodal.PlaylistManager.extra.STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obbevik.christiannodal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.obbevik.christiannodal.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Static so it outlives a service instance, because an IntentService stops itself once its queue
   * empties and a later expand or save reads this value.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onStartCommand and onDestroy read and
   * change it on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read this
   * field, not the preferences.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  private static final String PREF_FILE = "com.obbevik.christiannodal.Audio626290.PlaylistManager";
  private LocalBroadcastManager broadcastManager;
  private static final String PREF_STATUS = "STATUS";
  /**
   * Set on the main thread by a cancel intent and read by the worker before expanding and after
   * loading.
   */
  private volatile boolean cancelRequested;
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String ACTION_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
  
  public Audio626290_PlaylistManager()
  {
    // The name is given to the worker thread that runs onHandleIntent.
    super(Audio626290_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, while an intent without this
   * extra gets the one-day default read in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio626290_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null if the load is cancelled, fails, is stale, the file is missing, or an IOException
   * occurs. A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistManagerStatus errorStatus;
      try
      {
        // The time is taken before loading, so age is measured from when the read began; for
        // example a file stamped 1000 ms before this moment with maxAgeMillis 500 gives age 1000,
        // which is over 500, so the result is STALE and null.
        long currentTimestamp = System.currentTimeMillis();
        loader.load(this, filename);
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          long age = currentTimestamp - loader.timestamp;
          // A positive maximum age rejects playlists that are older than it or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistManagerStatus.STALE);
            return playlist;
          }
          // Building happens only after the age check passes, so a stale file is read but never
          // built into a playlist.
          playlist = loader.build(this);
          setStatus(PlaylistManagerStatus.FRESH);
          // AudioService hears of the playlist before the caller sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.isFailed())
        {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistManagerStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistManagerStatus.ERROR_LOADING;
      }
      // Reached only from a catch block; a load that was cancelled without failing returns earlier
      // and leaves the status as it was.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
   * if the stored text is not a constant name.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
      return PlaylistManagerStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Null playlist, null or empty filename and an IOException all fall through to ERROR_SAVING and
   * an error broadcast; only a completed save sends the saved broadcast with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistManagerStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistManagerStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Keeps the field and the preference in step so that getStatus, called from other components,
   * sees the same value.
   */
  private void setStatus(PlaylistManagerStatus status)
  {
    this.status = status;
    putStatus(PREF_STATUS, status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_SAVED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void putStatus(String key, PlaylistManagerStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before any
        // broadcast that follows.
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra comes from the status field, so setStatus must run before this call; null
   * filename or playlist ID are left out of the intent.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These status helpers read the persisted value, so a status written before the process ended
   * stays in effect until the next setStatus.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus status = getStatus(contextWrapper);
    return (status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistManagerStatus status = getStatus(contextWrapper);
    return (status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because the worker thread sends every broadcast, and onCreate runs before any
    // intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // An active loader is marked cancelled unless the status says a save is running, which lets a
    // save finish; the builder is cancelled when running or done.
    if ((status != PlaylistManagerStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((builder != null) && ((builder.isRunning()) || (builder.isDone()))) {
      builder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is written before the filename is checked, so a request without a filename moves
      // from LOADING straight to ERROR_LOADING.
      setStatus(PlaylistManagerStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Cancellation is checked after loadPlaylist returns; CANCELLED_LOADING then replaces any
      // status it set, even FRESH, and a loaded playlist is dropped without becoming current.
      if ((cancelRequested) || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled())))
      {
        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      Intent localIntent = new Intent();
      if (playlist != null)
      {
        localIntent.setAction(ACTION_LOADED_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist changes only here on a successful load, so a failed or stale load keeps
        // the earlier playlist.
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcastManager.sendBroadcast(localIntent);
        return;
      }
      localIntent.setAction(ACTION_NOT_LOADED_BROADCAST);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
      localIntent.putExtra(EXTRA_STATUS, status.name());
      localIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistManagerStatus.EXPANDING);
      // Read once into a local, so a setCurrentPlaylist call during expansion does not change the
      // source midway.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.playlistId;
      boolean saveAfterExpanding = false;
      // Each ID defaults to 0 and must name a string array resource, since
      // Resources.getStringArray throws Resources.NotFoundException for an ID it cannot find.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, so with the flag set savePlaylist is reached and reports
      // ERROR_SAVING.
      if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist = null;
      if (cancelRequested)
      {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.playlistId);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expanded playlist keeps the source ID, name and metadata; only the entries come
          // from the four resource arrays.
          builder = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.name);
          if (builder != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            builder.description = sourcePlaylist.description;
            builder.category = sourcePlaylist.category;
            builder.author = sourcePlaylist.author;
            builder.language = sourcePlaylist.language;
            builder.activityClassName = sourcePlaylist.activityClassName;
            expandedPlaylist = builder.setEntries(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Checked after build returns, so a cancel that arrived during building discards the
      // expanded playlist.
      if ((builder != null) && (builder.isCancelled()))
      {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // Status, AudioService and currentPlaylist are all updated before the expanded broadcast,
        // so receivers find the new playlist current; the optional save then sends its own status
        // and broadcast.
        setStatus(PlaylistManagerStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_EXPANDED_BROADCAST);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
        broadcastManager.sendBroadcast(localIntent);
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      }
      else
      {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if (ACTION_SAVE.equals(action))
    {
      setStatus(PlaylistManagerStatus.SAVING);
      // Saves whatever currentPlaylist holds now, whether it came from the last load, the last
      // expand or setCurrentPlaylist.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent joins the worker queue, so a cancel
    // reaches a load or build while it runs; the cancel intent still goes to super and later
    // reaches onHandleIntent, which does nothing with it, and stopSelf leads to onDestroy, which
    // cancels again.
    if (intent != null)
    {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelRequested = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
