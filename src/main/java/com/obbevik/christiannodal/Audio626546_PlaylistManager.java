/*
 * Runs playlist work on a background worker thread, chosen by the action of each incoming Intent:
 * load a playlist from a file, expand the current playlist with entries from string-array
 * resources, or save it to a file. Every step records a status in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static query methods. Results go
 * out as local broadcasts. The last loaded or expanded playlist is kept in a static field shared
 * with callers. A cancel request is caught in onStartCommand on the main thread, which flags the
 * loader and builder that onHandleIntent checks after each step.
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

/**
 * IntentService hands queued Intents to onHandleIntent one at a time, so a later request waits
 * until the current one returns.
 */
public class Audio626546_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names share this prefix, which getActionPrefix exposes so receivers can
     * rebuild the names.
     */
    final static private String ACTION_PREFIX = "com.obbevik.christiannodal.Audio626546.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, so senders and receivers must use these exact
     * keys.
     */
    final static private String EXTRA_PREFIX = "com.obbevik.christiannodal.PlaylistManager.";
    final static private String PREFS_NAME = "com.obbevik.christiannodal.Audio626546.PlaylistManager";

    final static private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    final static private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final static private String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    final static private String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final static private String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final static private String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final static private String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    final static private String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    final static private String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    final static private String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    final static private String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    final static private String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    final static private String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    final static private String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    final static private String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    final static private String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Single preferences key holding the status enum name; each setStatus overwrites it.
     */
    final static private String KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist survives between intents and service instances. It is written by
     * setCurrentPlaylist and the loaded and expanded broadcasts, and read by ACTION_EXPAND and
     * ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Builder of the running expansion, kept in a field so a cancel from the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request; only a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the current load or save; the main thread may switch its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Every broadcast helper uses this, so it must be set in onCreate before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio626546_PlaylistManager()
    {
        super("Audio626546_PlaylistManager");
    }

    /**
     * Builds a load request to pass to startService. A max age of 0 turns the staleness check off,
     * while a bare ACTION_LOAD intent gets a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio626546_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. On cancel
     * the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename,  long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Time is taken before loading, so the age is measured from the moment the request
                // began.
                long currentTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                // A cancelled loader returns null without changing status; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    return playlist;
                }
                // Example: a timestamp one hour old gives an age of 3,600,000 ms, within a one-day
                // limit of 86,400,000 ms. A timestamp in the future gives a negative age, which
                // counts as stale.
                long age = currentTimestamp - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return playlist;
                }
                // The playlist is built only after the age check, so a stale file never reaches
                // AudioService.
                playlist = loader.build(this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status written by putStatus, so it works from any Context without a reference to
     * the running service; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)){
                result = PlaylistManagerStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that a later expand or save request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio626546_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, is rejected with ERROR_SAVING and an error
        // broadcast before any file work.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        // Assigning the saving loader to the field lets onDestroy see it; onDestroy leaves it
        // alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Field and preferences are updated together, so in-process checks and getStatus agree.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistManagerStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename,  String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must set the failure status first; receivers tell
        // the failure kind from it.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio626546_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        final PlaylistManagerStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading.
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        final PlaylistManagerStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expansion may end in a save.
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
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
        // Skipped while the status is SAVING, so a save in progress is not flagged as cancelled.
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isDone() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so pollers see activity from the
                // start.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is one day (DAY_IN_MILLIS); createLoadIntent passes
                // 0, which turns the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading returns, because a cancel from the main thread may arrive
                // while the load runs. A cancelled expander left from an earlier expand also
                // counts here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                    return;
                }
                // Reached on NOT_FOUND, STALE or ERROR_LOADING; the status extra tells which.
                broadcastPlaylistNotLoaded(filename);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Works on the static playlist set by an earlier load, expand or
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept for the error broadcasts below.
                String playlistId = playlist.playlistId;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since "".equals(null) is false; savePlaylist
                // later rejects it with ERROR_SAVING.
                boolean saveIsNeeded = ! ("".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.playlistId);
                    return;
                } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.name);
                            if (expander != null) {

                                // Each resource id comes from the intent, and the four arrays are
                                // handed to setEntries together.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Start from the current playlist's track strings.
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;
                                // The screen that the playing notification opens.
                                expander.activityClassName = playlist.activityClassName;

                                // build yields the expanded playlist; a null result is reported as
                                // ERROR_EXPANDING below.
                                expandedPlaylist = expander.setEntries(files,  titles, descriptions,  trackTypes).build();
                            }
                        }
                }
                // The builder may be cancelled from the main thread while it builds, and a cancel
                // outranks a built result.
                if (expander != null) {
                    if (expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is told first. broadcastPlaylistExpanded then replaces
                    // currentPlaylist, so a later save or expand works on the expanded list.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // The save runs in the same request, so the status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saveIsNeeded) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist; with no playlist or no filename, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            // The cancel work is done in onStartCommand, so the queued intent only needs to be
            // consumed here.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell missing, stale and failed loads apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only here and in the loaded broadcast, so only a
            // playlist that was broadcast becomes current.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A successful load replaces the shared playlist before receivers hear of it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread while onHandleIntent may be busy, so the
                // cancel is applied here, ahead of the queue.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then repeats the cancellation for any loader or
                // builder still active.
                stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, including a cancel request.
        return super.onStartCommand(intent, flags, startId);
    }
}
