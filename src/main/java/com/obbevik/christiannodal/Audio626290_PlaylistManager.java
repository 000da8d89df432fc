package com.obbevik.christiannodal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread.
 * Cancel requests are handled in onStartCommand on the main thread, so they can reach a job that
 * is already running. The status is stored in SharedPreferences so other components can read it
 * through getStatus.
 */
public class Audio626290_PlaylistManager
  extends IntentService
{
  private static final String ACTION_PREFIX = "com.obbevik.christiannodal.Audio626290.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * Extra keys use a different prefix from the action names. Callers must use these exact strings.
   */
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
   * currentPlaylist is static, so it outlives this service instance within the process.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * These fields are volatile because onStartCommand and onDestroy change them on the main thread
   * while onHandleIntent reads them on the worker.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  private static final String PREF_FILE = "com.obbevik.christiannodal.Audio626290.PlaylistManager";
  private LocalBroadcastManager broadcastManager;
  private static final String PREF_STATUS = "STATUS";
  private volatile boolean cancelRequested;
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String ACTION_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String ACTION_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String ACTION_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String ACTION_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String ACTION_ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
  
  public Audio626290_PlaylistManager()
  {
    super(Audio626290_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * A maximum age of 0 turns off the staleness check. Without this extra, onHandleIntent uses
   * 86400000 ms (24 hours).
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent(ACTION_LOAD, null, paramContext, Audio626290_PlaylistManager.class);
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    localIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return localIntent;
  }
  
  /**
   * Returns null if the load is cancelled, fails, is stale, the file is missing, or an IOException
   * occurs. A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = loader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistManagerStatus localPlaylistManagerStatus;
      try
      {
        long l = System.currentTimeMillis();
        loader.load(this, paramString);
        if ((!loader.isCancelled()) && (!loader.isFailed()))
        {
          // The age is now minus the stored timestamp. For example, now 1,000,000 and timestamp
          // 400,000 give an age of 600,000 ms.
          l -= loader.timestamp;
          // A positive maximum age rejects playlists that are older than it or dated in the future
          if ((paramLong > 0L) && ((l < 0L) || (l > paramLong)))
          {
            setStatus(PlaylistManagerStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = loader.build(this);
          setStatus(PlaylistManagerStatus.FRESH);
          // AudioService is notified only after a fresh, successful read.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (loader.isFailed())
        {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistManagerStatus = PlaylistManagerStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistManagerStatus = PlaylistManagerStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistManagerStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when no status was ever stored. A stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistManagerStatus = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(PREF_FILE, 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains(PREF_STATUS))) {
      return PlaylistManagerStatus.valueOf(localSharedPreferences.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
    }
    return localPlaylistManagerStatus;
  }
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast. So
   * does an IOException. Success gives SAVED and a saved broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistManagerStatus.SAVING);
      // This replaces the current loader. onDestroy does not cancel the loader while the status is
      // SAVING.
      loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, paramString);
        setStatus(PlaylistManagerStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Keeps the in-memory status and the stored status in step.
   */
  private void setStatus(PlaylistManagerStatus paramPlaylistManagerStatus)
  {
    status = paramPlaylistManagerStatus;
    putStatus("STATUS", paramPlaylistManagerStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_SAVED_BROADCAST);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_FILENAME, paramString);
    broadcastManager.sendBroadcast(localIntent);
  }
  
  private void putStatus(String paramString, PlaylistManagerStatus paramPlaylistManagerStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences(PREF_FILE, 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistManagerStatus.name());
        // commit writes synchronously, so getStatus sees the new value as soon as this returns.
        localEditor.commit();
      }
    }
  }
  
  /**
   * The broadcast carries the current status name, so receivers can tell which operation failed.
   * Filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_ERROR_BROADCAST);
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (paramString1 != null) {
      localIntent.putExtra(EXTRA_FILENAME, paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistManagerStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistManagerStatus = getStatus(paramContextWrapper);
    return (localPlaylistManagerStatus == PlaylistManagerStatus.LOADING) || (localPlaylistManagerStatus == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistManagerStatus localPlaylistManagerStatus = getStatus(paramContextWrapper);
    return (localPlaylistManagerStatus == PlaylistManagerStatus.SAVING) || (localPlaylistManagerStatus == PlaylistManagerStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // An active load is marked cancelled, but a save in progress is not. The builder is cancelled
    // if it is running or finished.
    if ((status != PlaylistManagerStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving()))) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((builder != null) && ((builder.isRunning()) || (builder.isDone()))) {
      builder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent is ignored.
    if (paramIntent == null) {
      return;
    }
    String action = paramIntent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      // LOADING is stored before validation, so isLoadingOrExpanding reports true while the load
      // runs.
      setStatus(PlaylistManagerStatus.LOADING);
      String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
      long maxAge = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(filename, maxAge);
      // Once cancelRequested is set, it stays true for the life of this service instance, so every
      // later load reports CANCELLED_LOADING.
      if ((cancelRequested) || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled())))
      {
        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      Intent localIntent = new Intent();
      if (localPlaylist != null)
      {
        localIntent.setAction(ACTION_LOADED_BROADCAST);
        localIntent.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is updated before the broadcast, so receivers can read it through
        // getCurrentPlaylist.
        currentPlaylist = localPlaylist;
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.playlistId);
        broadcastManager.sendBroadcast(localIntent);
        return;
      }
      localIntent.setAction(ACTION_NOT_LOADED_BROADCAST);
      localIntent.addCategory("android.intent.category.DEFAULT");
      // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
      localIntent.putExtra(EXTRA_STATUS, status.name());
      localIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistManagerStatus.EXPANDING);
      // Expanding works on currentPlaylist, which must have been loaded or set beforehand.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.playlistId;
      boolean saveAfterExpanding = false;
      // All four array ids must be supplied. getStringArray throws Resources.NotFoundException for
      // id 0.
      int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = paramIntent.getStringExtra(EXTRA_FILENAME);
      // A null filename still turns on saving when the flag is set. savePlaylist then reports
      // ERROR_SAVING.
      if ((!"".equals(filename)) && (paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
        saveAfterExpanding = true;
      }
      Playlist localPlaylist = null;
      if (cancelRequested)
      {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.playlistId);
        return;
      }
      else
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          builder = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.name);
          if (builder != null)
          {
            String[] files = localResources.getStringArray(filesResId);
            String[] titles = localResources.getStringArray(titlesResId);
            String[] descriptions = localResources.getStringArray(descriptionsResId);
            String[] trackTypes = localResources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder localPlaylistBuilder = builder;
            localPlaylistBuilder.description = sourcePlaylist.description;
            localPlaylistBuilder.category = sourcePlaylist.category;
            localPlaylistBuilder.author = sourcePlaylist.author;
            localPlaylistBuilder.language = sourcePlaylist.language;
            localPlaylistBuilder.activityClassName = sourcePlaylist.activityClassName;
            localPlaylist = localPlaylistBuilder.setEntries(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // The builder may have been cancelled from onStartCommand while it was adding tracks or
      // building.
      if ((builder != null) && (builder.isCancelled()))
      {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (localPlaylist != null)
      {
        setStatus(PlaylistManagerStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist);
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_EXPANDED_BROADCAST);
        localIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist;
        localIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.playlistId);
        broadcastManager.sendBroadcast(localIntent);
        // The save runs only after the expanded broadcast has gone out.
        if (saveAfterExpanding) {
          savePlaylist(localPlaylist, filename);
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
      savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
      return;
    }
    if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
   * still running. The queued cancel intent then does nothing in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if (ACTION_CANCEL.equals(str))
      {
        cancelRequested = true;
        Playlist.PlaylistLoader localPlaylistLoader = loader;
        if (localPlaylistLoader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        // Stopping the service runs onDestroy, which cancels the builder again.
        stopSelf();
      }
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
