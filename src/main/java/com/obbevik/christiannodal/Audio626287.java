/*
 * Runs a screen that lists a playlist's tracks and drives playback through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle, repeat and a seek bar. The playlist is either
 * built at once from resource arrays, or loaded and expanded by the Audio626287_PlaylistManager
 * service, which answers with local broadcasts that swap in the new playlist and hand it to the
 * audio service. onStart binds the audio service and registers three broadcast receivers, onStop
 * undoes both and saves the playlist, and every state broadcast from the service refreshes the
 * controls and the list. Shuffle and repeat modes live in shared preferences, track-info dialogs
 * are filled by background lookup tasks, and context-menu entries set ringtones, share, download
 * or manage cached copies of tracks.
 */
package com.obbevik.christiannodal;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obbevik.christiannodal.AudioService.PlaybackState;
import com.obbevik.christiannodal.Playlist.RepeatMode;
import com.obbevik.christiannodal.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Is its own click listener for the transport buttons and takes row taps and row context menus
 * from the TrackListAdapter it creates in refreshPlaylistList.
 */
public class Audio626287 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnContextMenuListener {

    private static boolean ready = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is active.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Request code for the system write-settings screen; onActivityResult matches only this value,
     * while the ringtone permission requests use the codes 1 to 3.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    /**
     * Holds the light swatch colour from onToolbarSwatchReady, set only when that colour is not
     * -1.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing, so
     * onSaveInstanceState can keep it and onCreate can put it back; several checks compare it with
     * the no_track string.
     */
    private String statusText;
    private AudioService mAudioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no refresh outlives the visible screen.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view of the track info dialog, replaced whenever onCreateDialog inflates it;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields feed onPrepareDialog and are all saved in the instance state, so a
     * recreated activity can show the same dialog text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; a non-null value means a lookup is under way. It is
     * saved as a parcelable, and when restored it makes onCreate reload the playlist regardless of
     * age.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose remote info read failed with one of the handled codes;
     * isNewLastBad skips the remote fetch for that uri. Volatile makes a write from any thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs the playlist manager to expand it; it picks the
     * loading path in onCreate, and it makes onStop save and onRestart reload the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays as soon as both the playlist and the service are ready; each
     * consumer clears it afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, non-null only after onCreateOptionsMenu kept it; showRefreshAction and
     * hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu shows it then, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list's playlist; it is replaced by the service's own instance on connect when both are
     * the same playlist, and by the manager's result on a loaded or expanded broadcast.
     */
    private Playlist playlist;
    private AudioCacheControl.StatusListener cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app id has not been read yet; onCreate fills it once.
     */
    int appId = -1;
    /**
     * These two hold a ringtone, notification or alarm request while a permission dialog or the
     * settings screen is open; -1 in either means nothing is pending, and every path that finishes
     * or declines the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused by showToast so a new message replaces the old text instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Starting colours for the controls until applyToolbarColors sets them from the theme or the
     * toolbar swatch.
     */
    private int controlColor = -536870913;
    private int inactiveControlColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStart binds only when both are false, and onStop unbinds whenever
     * bindRequested is set, connected or not.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flips on each blink tick; when true the next tick shows the current time, when false it
     * hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; lookup results
     * and error paths use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * once, either on service connect or in refreshPlaylistList, and then reset.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's stored reference and may be null, which the
            // following checks guard against.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times and title in line with the service as soon as it is
            // reachable.
            refreshPlaybackUi();
            // onStop stops blinking, so a reconnect to a service paused on this playlist starts it
            // again.
            if (mAudioService != null && isPlayingCurrentPlaylist() && mAudioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && mAudioService != null) {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                // A non-empty service playlist that is the same playlist is adopted with its
                // state; a different one is left alone; a service with no tracks gets this
                // screen's playlist.
                if (servicePlaylist != null && servicePlaylist.getTrackCount() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The service already holds this playlist, so use its state
                        playlist = servicePlaylist;
                        // Retry counter and auto-resume are reset so the handover starts from a
                        // clean state.
                        mAudioService.retryCount = 0;
                        mAudioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.changePlaylist(servicePlaylist);
                        }
                    }
                } else {
                    mAudioService.setPlaylist(playlist);
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoResume(false);
                }
                // An explicit track from the intent takes precedence over the pending autoplay of
                // track 0; both flags are cleared after use so the play happens once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are refreshed last because getShuffleMode and getRepeatMode fall back to the
            // service when preferences are unavailable.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; bindRequested stays set so onStart does not bind twice
            // and onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Connection for the cache service; its reference is kept for the download, delete and
            // position calls in the context menu and for CacheRefreshTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The current file is set before loadAndMerge runs with this screen's own cache file
            // name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio626287_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The status listener is dropped together with the connection.
            cacheStatusListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily elsewhere, so the tick does nothing until it exists.
            // With blinkVisible false the view goes invisible and the flag becomes true, so the
            // next tick shows it again, one toggle per tick.
            if (currentTimeView != null) {
                TextView view;
                int visibility;
                if (blinkVisible) {
                    view = currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    view = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws progress once and reposts itself every 1000 ms for as long as the service reports it
     * is playing, so the loop ends by itself after pause or stop; refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService != null) {
                if (seekBar != null) {
                    int position = mAudioService.getCurrentPosition();
                    // A position of -1 means the service has none, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        seekBar.postDelayed(Audio626287.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };


///////////////////////////////////////////////////////////////////////////////
///////////
/////////// Extensions and overrides
///////////
///////////////////////////////////////////////////////////////////////////////

    @Override protected String getActivityTitleForAnalytics() {
        // The screen title and type go to the analytics hooks of AndromoActivity.
        return getString(R.string.Audio626287_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        // Up navigation is offered only while the "material" theme is active.
        return themeChecker.isThemeActive(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Left empty and without a super call, so nothing runs when the user leaves the screen.
     */
    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        // Inflates audio_main, which must contain the recycler, the music_controls stub and
        // contentAdLayout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

///////////////////////////////////////////////////////////////////////////////
///////////
/////////// Override overrides
///////////
///////////////////////////////////////////////////////////////////////////////

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write-settings screen, a granted permission resumes the stored
        // ringtone request, which then goes on to the storage permission step; both pending values
        // must still be set.
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Settings were not granted, so clear the pending request
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // The base class sees every result after the local handling.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id; a null view is ignored.
        if (v == null) return;
        int viewId = v.getId();
        if (viewId == R.id.play) {

            // Play button
            if (mAudioService != null) {

                // Always set the Audio service's playlist
                mAudioService.setPlaylist(playlist);
                // Retry count cleared before a new play request so earlier failures don't count
                // against it.
                mAudioService.retryCount = 0;

                Intent serviceIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                // Plays the playlist's current track, 0 when there is no playlist, and passes -1
                // through when the playlist has no current track.
                int track = (this.playlist == null) ? 0 : playlist.getCurrentIndex();
                serviceIntent.putExtra("com.obbevik.christiannodal.extra.TRACK_INDEX", track);
                serviceIntent.putExtra("com.obbevik.christiannodal.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {

            // Pause button
            if (mAudioService != null) {
                Intent serviceIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                startService(serviceIntent);
            }

        } else if (viewId == R.id.stop) {

            // Stop button
            if (mAudioService != null) {
                Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(serviceIntent);
            }

        } else if (viewId == R.id.prev) {

            // Prev button
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            // Next button
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                // Same split as Prev; the local move passes MANUAL as its reason.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Toggle Shuffle button

            ShuffleMode mode = getShuffleMode();

            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Toggle Repeat button
            RepeatMode repeatMode = this.getRepeatMode();

            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
            switch (repeatMode) {

                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

            }

        }
    }

    /**
     * Item ids carry the track index and group ids the action, matching the menu built in
     * onCreateTrackContextMenu; an id of -1 and unknown groups go to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {

            handled = true;
            Intent sendIntent;
            String errorMessage = null;
            AudioItem playlistItem;

            switch (item.getGroupId()) {

                // Groups 1, 2 and 3 are ringtone, notification and alarm; the group number is also
                // the pending request code, so the later permission callbacks know which sound
                // type to set. The write-settings check comes first, then the storage permission.
                case 1:

                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }

                    break;

                case 2:

                    // Notification sound

                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }

                    break;

                case 3:

                    // Alarm sound

                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }

                    break;

                case 4:

                    // Share

                    if (shareMenuEnabled) {

                        sendIntent = null;

                        if (playlist != null) {
                            playlistItem = playlist.getTrack(index);
                            if (playlistItem != null) {

                                // Builds title, details and uri text for the chosen row; falls
                                // back to the app name if that text is empty.
                                String shareText = listeningToText(playlistItem);
                                if (shareText.length() == 0) {
                                    String appTitle = AppUtils.getAppName(this, appId);
                                    shareText = getString(R.string.listening_to, appTitle);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                errorMessage = getString(R.string.error_could_not_get_selected_item);
                            }
                        } else {
                            errorMessage = getString(R.string.error_no_playlist);
                        }

                        // Either a send intent was built or an error text explains why not;
                        // exactly one applies when a playlist exists.
                        if (sendIntent != null) {
                            // Start a new sharing activity
                            startActivity(sendIntent);
                        } else if (errorMessage != null) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                    }

                    break;

                // The track is stored before showDialog because onPrepareDialog reads
                // gettingTrackInfo to start the lookup.
                case 6:

                    // Track info

                    if (playlist != null) {
                        playlistItem = playlist.getTrack(index);
                        if (playlistItem != null) {
                            this.gettingTrackInfo = playlistItem;
                            showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }

                    break;

                // Download and play: a PLAY intent for this track is wrapped in a PendingIntent
                // that the cache service fires once the file is stored.
                case 11:

                    // Download and play

                    if (playlist != null) {
                        playlistItem = playlist.getTrack(index);
                        if (playlistItem != null && playlistItem.isDownloadable()) {

                            // Streams are not downloaded

                            if (!playlistItem.type.isStream()) {

                                // A fresh request code per download keeps each PendingIntent
                                // separate, since PendingIntents that differ only in extras would
                                // otherwise be matched and reused.
                                int downloadRequestId = IdGenerator.nextId();

                                Playlist selectedPlaylist = this.playlist;
                                String trackTitle = playlistItem.title;

                                Intent playIntent = new Intent("com.obbevik.christiannodal.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.obbevik.christiannodal.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.obbevik.christiannodal.extra.PLAYER_TYPE", 0);
                                if (selectedPlaylist != null) {
                                    playIntent.putExtra("com.obbevik.christiannodal.extra.PLAYLIST_ID", selectedPlaylist.playlistId);
                                }
                                // The playlist id, manager prefix and title let AudioService find
                                // this playlist when the download completes, even with the
                                // activity gone.
                                playIntent.putExtra("com.obbevik.christiannodal.extra.PLAYLIST_MANAGER_PREFIX", Audio626287_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.obbevik.christiannodal.extra.TITLE", trackTitle);
                                }

                                // The load intent lets the player reload this playlist

                                Intent loadIntent = Audio626287_PlaylistManager.createLoadIntent(this, "Audio626287_playlist.json");
                                // A second PendingIntent, with its own id, lets the player reload
                                // the saved playlist file through the playlist manager.
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                                playIntent.putExtra("com.obbevik.christiannodal.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent resultPendingIntent = PendingIntent.getService(this, downloadRequestId, playIntent, 0);
                                if (resultPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // service is started with a DOWNLOAD intent carrying the uri
                                    // and the autoplay PendingIntent.
                                    if (audioCacheService != null) {

                                        // Request the download, no need to start the service

                                        audioCacheService.download(playlistItem.uri, false, true, resultPendingIntent);

                                    } else {

                                        // Start the service and send the download request via service intent

                                        sendIntent = new Intent("com.obbevik.christiannodal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        sendIntent.putExtra("com.obbevik.christiannodal.extra.FROM_URI", playlistItem.uri);
                                        sendIntent.putExtra("com.obbevik.christiannodal.extra.AUTOPLAY", true);
                                        sendIntent.putExtra("com.obbevik.christiannodal.extra.AUTOPLAY_INTENT", resultPendingIntent);

                                        startService(sendIntent);

                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();

                                } else {

                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                }
                            }
                        }
                    }

                    break;

                // Download only: same route as above, but with AUTOPLAY false and no play intent.
                case 12:

                    // Download

                    if (playlist != null) {
                        playlistItem = playlist.getTrack(index);
                        if (playlistItem != null && playlistItem.isDownloadable()) {
                            // Streams are not downloaded
                            if (!playlistItem.type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(playlistItem.uri);
                                } else {
                                    // Start the service and send the download request via service intent
                                    sendIntent = new Intent("com.obbevik.christiannodal.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    sendIntent.putExtra("com.obbevik.christiannodal.extra.FROM_URI", playlistItem.uri);
                                    sendIntent.putExtra("com.obbevik.christiannodal.extra.AUTOPLAY", false);
                                    startService(sendIntent);
                                }
                            }
                        }
                    }

                    break;

                case 13:

                    // Stop download

                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        if (audioCacheService != null) {
                            playlistItem = playlist.getTrack(index);
                            if (playlistItem != null) {
                                audioCacheService.cancelDownload(playlistItem.uri);
                            }
                        }
                    }

                    break;

                // Both cache and network play go through playTrackAt, which leaves the source
                // choice to the service.
                case 14:
                case 15:

                    // Play from cache
                    // Play from network

                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause acts only when the service plays this playlist and the row is its current
                // track.
                case 16:

                    if (mAudioService != null && playlist != null) {

                        if (playlist.isSamePlaylist(mAudioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                            mAudioService.retryCount = 0;
                            mAudioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                            startService(serviceIntent);

                        }

                    }

                    break;

                // Stop follows the same rule as pause: service on this playlist and the row
                // current.
                case 17:

                    // Stop

                    if (mAudioService != null && playlist != null) {

                        if (playlist.isSamePlaylist(mAudioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                            mAudioService.retryCount = 0;
                            mAudioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                            startService(serviceIntent);

                        }

                    }

                    break;

                // Reset position: for the track being played the service seeks to 0 and the stored
                // position is zeroed; for any other track only the stored position in the cache
                // service is zeroed. The list is redrawn whenever something changed.
                case 18:

                    // Reset the playback position

                    if (mAudioService != null && playlist != null) {

                        boolean updateRequired = false;

                        if (playlist.isSamePlaylist(mAudioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                            mAudioService.retryCount = 0;
                            mAudioService.setAutoResume(false);
                            mAudioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getTrackKey(index), 0);
                            }

                            updateRequired = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getTrackKey(index), 0);
                            updateRequired = true;
                        }

                        if (updateRequired) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                    break;

                // Removes the cached copy, directly through a bound cache service or by starting
                // it with a DELETE intent.
                case 19:

                    // Remove from device

                    if (playlist != null) {
                        playlistItem = playlist.getTrack(index);
                        if (playlistItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(playlistItem.uri);
                            } else {
                                sendIntent = new Intent("com.obbevik.christiannodal.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.obbevik.christiannodal.extra.FROM_URI", playlistItem.uri);
                                startService(sendIntent);
                            }
                        }
                    }

                    break;

                default:

                    handled = super.onContextItemSelected(item);
                    break;

            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters: views and listeners are wired before the saved state is read, because
     * restoring the status text writes into the title view, and the playlist is chosen last.
     */
    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626287_activity_title);

        // With NO_ID the inflated root keeps its id from the music_controls layout, which
        // onToolbarSwatchReady later looks up as a LinearLayout.
        ViewStub toolbarControls = (ViewStub) findViewById(R.id.music_controls);
        if (toolbarControls != null) {
            toolbarControls.setLayoutResource(R.layout.music_controls);
            toolbarControls.setInflatedId(View.NO_ID);
            View inflatedView = toolbarControls.inflate();
            if (inflatedView == null) {
                toolbarControls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility; the other buttons only need the listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; the adapter is attached later by
        // refreshPlaylistList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppUtils.getAppId(this);
        }

        // Becomes true when a track info lookup was running at save time, which forces an
        // immediate reload below.
        boolean hadPendingTrackInfo = false;

        // Check saved instance state

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo"); // may be null
            hadPendingTrackInfo = this.gettingTrackInfo != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight back into the title view.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The "fromNotification" extra is read, but its value is not kept.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading, a fresh start works out expandability itself, a
        // restored start keeps the saved flags, and the refresh progress shows if an expansion is
        // running.
        if (Audio626287_PlaylistManager.isLoading(this)) {

            if (savedInstanceState == null) {
                // Check if the playlist is expandable
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626287_track_types, R.array.Audio626287_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio626287_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        } else {

            // An expandable list is loaded from its saved file if younger than a day, 86,400,000
            // ms; the manager answers PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
            // expandPlaylist.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio626287_track_types, R.array.Audio626287_track_files);
            if (playlistExpandable) {

                this.needRefreshAction = true;

                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || hadPendingTrackInfo) {
                    // Reload regardless of age
                    maxAgeMillis = 0L;
                }

                loadPlaylistIfStale(maxAgeMillis);

            } else {

                // Create or re-create the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its seed playlist with this same id.
                builder.id = "Audio626287/playlist_0";
                builder = builder.addTracks(this, R.array.Audio626287_track_files, R.array.Audio626287_track_titles, R.array.Audio626287_track_descriptions, R.array.Audio626287_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Modes come from preferences, so a rebuilt playlist keeps the user's last choice.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                // Attaches or updates the adapter and may start autoplay if the service is already
                // there.
                refreshPlaylistList();

            }

        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for colours taken from the toolbar theme rather than a swatch.
        applyToolbarColors(-1);

    }

    /**
     * Managed dialogs: this runs the first time an id is shown after creation or after
     * removeDialog, and onPrepareDialog runs before every showing.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Cancelling the progress dialog cancels the running task and removes the dialog so
            // the next lookup builds a fresh one; nothing happens when no task is stored.
            case DIALOG_GET_TRACK_INFO_PROGRESS: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {

                        if (Audio626287.this.trackInfoTask != null) {
                            Audio626287.this.trackInfoTask.cancel(true);
                            Audio626287.this.trackInfoTask = null;
                            Audio626287.this.gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }

                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;

    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon, or removed when sharing is
        // hidden.
        if (showShareAction) {

            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {

                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and the service reference dropped; unbinding is done
        // earlier, in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        mAudioService = null;
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int itemId = item.getItemId();

        // Share text comes first from the service when prepared: now-playing text in the
        // listening_to format, plus the uri for URL items. Otherwise the local current track is
        // used, and as a last resort the app name.
        if (itemId == R.id.share) {

            String shareText = "";

            if (mAudioService != null && mAudioService.isPrepared()) {

                String nowPlayingText = mAudioService.getNowPlayingText();
                // Now-playing text equal to the no_track string is not shared.
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem playlistItem = mAudioService.getCurrentItem();
                if (playlistItem != null && playlistItem.isUrl()) {

                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += playlistItem.uri;

                }

            } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                shareText = listeningToText(playlist.getCurrentTrack());

            }

            if (shareText.length() == 0) {
                String appTitle = AppUtils.getAppName(this, appId);
                shareText = getString(R.string.listening_to, appTitle);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);

            handled = true;

        } else if (itemId == R.id.refresh) {

            // Scroll is saved before the list is replaced by the expanded playlist.
            saveListScroll();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;

        } else if (itemId == R.id.stop) {

            handled = true;

            // Stop button
            if (mAudioService != null) {
                Intent serviceIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(serviceIntent);
            }

        } else if (itemId == R.id.goto_current_track) {

            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (itemId == R.id.shuffle_mode_off) {

            // The shuffle items leave handled false, so the base class also receives them.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.shuffle_mode_on) {

            setShuffleMode(ShuffleMode.SHUFFLE, null);

        } else if (itemId == R.id.repeat_mode_off) {

            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {

                setRepeatMode(RepeatMode.OFF, null);

                handled = true;

            }

        } else if (itemId == R.id.repeat_mode_all) {

            if (playlist != null) {

                setRepeatMode(RepeatMode.ALL_TRACKS, null);

                handled = true;

            }

        } else if (itemId == R.id.repeat_mode_single) {

            if (playlist != null) {

                setRepeatMode(RepeatMode.ONE_TRACK, null);

                handled = true;

            }

        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll position is stored on every pause, so refreshPlaylistList can restore it
        // later.
        super.onPause();

        saveListScroll();

        retainingInstance = false;

    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:

                // Each section (artist, album, year, server text, description) is shown with its
                // heading and divider only when its value is non-empty and hidden otherwise, so
                // empty fields leave no gap.
                if (this.showingTrackInfo && this.trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new description text is
                                // laid out; ScrollView clamps scrollTo to its content, which is
                                // not measured yet at this point.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }

                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }

                break;
            case DIALOG_GET_TRACK_INFO_PROGRESS:

                // Copied to a final local so the listeners below refer to this track even if the
                // field is cleared in between.
                final AudioItem trackItem = this.gettingTrackInfo;
                if (trackItem != null) {
                    // Streams get their info from a remote read, unless the uri matches the last
                    // failed one, in which case the dialog opens at once with TrackInfo.none().
                    if (trackItem.type.isStream()) {

                        if (isNewLastBad(trackItem.uri)) {

                            this.gettingTrackInfo = trackItem;

                            RemoteInfoTask.TrackListener remoteListener = new RemoteInfoTask.TrackListener() {
                                @Override
                                public void onRemoteInfoRead(String icyUrl, TrackInfo info) {
                                    showTrackInfo(trackItem, info);
                                }

                                @Override
                                public void onFailure(String streamUri, int errorCode) {
                                    // A stream whose server could not be read is remembered, so
                                    // the next request skips the fetch.
                                    if ((errorCode == -3) || (errorCode == -1)) {
                                        lastBadHtml = streamUri;
                                    }
                                }
                            };

                            RemoteInfoTask remoteTask = new RemoteInfoTask(remoteListener);
                            this.trackInfoTask = remoteTask;
                            // The task reads the stream uri; success calls showTrackInfo, which
                            // clears the lookup state and swaps the dialogs.
                            remoteTask.execute(new String[]{trackItem.uri});

                        } else {

                            showTrackInfo(trackItem, TrackInfo.none());

                        }

                    } else {

                        this.gettingTrackInfo = trackItem;

                        // Shared by asset and file lookups: it clears the lookup state, removes
                        // the progress dialog, fills the fields and shows the info dialog. Null
                        // metadata leaves artist, album and year null, so those sections are
                        // hidden.
                        final TrackInfoListener fileListener = new TrackInfoListener() {
                            @Override
                            public void onMetadata(TrackMetadata metadata) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                                trackInfoTitle = trackItem.title;
                                trackInfoArtist = metadata != null ? metadata.artist : null;
                                trackInfoAlbum = metadata != null ? metadata.album : null;
                                trackInfoYear = metadata != null ? metadata.year : null;
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // The asset path is the playlist's asset folder joined with the track uri:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3", a null or empty
                        // folder gives "a.mp3".
                        if (trackItem.isAsset()) {

                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            this.trackInfoTask = assetTask;
                            try {
                                String trackPath = trackItem.uri;
                                String assetPath = playlist.assetFolder;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    assetPath = assetPath + "/" + trackPath;
                                } else {
                                    assetPath = trackPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                            } catch (IOException e) {
                                // If openFd throws, the lookup state is cleared and the listener
                                // runs with null metadata, posted so it runs after onPrepareDialog
                                // returns; the dialog then shows just title and description.
                                e.printStackTrace();

                                this.trackInfoTask = null;
                                this.gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            fileListener.onMetadata(null);
                                        }
                                    });
                                }

                            }

                        } else {
                            // Non-asset files are read by path from the track uri.
                            FileInfoTask fileTask = new FileInfoTask(fileListener);
                            this.trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {

                    // With no track waiting, as after recreation with no lookup saved, the
                    // progress dialog is removed once this method returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                            }
                        });

                    }

                }

                break;
        }
    }

    /**
     * Ticks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {

                ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem mi = shuffleSubMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {

            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {

                RepeatMode repeatMode = getRepeatMode();

                // OFF is the default; the switch picks the item for the other modes.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem mi = repeatSubMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }

            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context-menu group ids; a granted permission sets the sound
     * type for the stored track. The pending values are cleared after every result, handled or
     * not.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status re-runs expansion, and a
        // SAVED status reloads the file if older than a day.
        if (this.playlistExpandable) {

            AdHelper.reset();

            PlaylistManagerStatus status = Audio626287_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup is saved only while running; onCreate treats its presence as a signal to
        // reload.
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // Bind to local service
            Intent startIntent = new Intent("com.obbevik.christiannodal.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obbevik.christiannodal.extra.PLAYER_TYPE", 0);
            // The connection arrives asynchronously, so mAudioService can still be null for the
            // rest of onStart.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // The service's state, text, position, track and error broadcasts all go to one
            // receiver.
            IntentFilter intentFilter = new IntentFilter("com.obbevik.christiannodal.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obbevik.christiannodal.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obbevik.christiannodal.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obbevik.christiannodal.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obbevik.christiannodal.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Each receiver is registered only when its field is null, and onStop unregisters
                // and nulls it, so registrations stay one per start.
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obbevik.christiannodal.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obbevik.christiannodal.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }

        }

        // Before the connection arrives this shows the no-track state; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();

    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio626287_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel scheduled tasks

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect the media service

        if (bindRequested) {
            // A requested binding is unbound here, whether or not it is connected.
            unbindService(audioConnection);

            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // Disconnect broadcast receivers

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next refresh look them up again; a null title view also
        // lets refreshPlaybackUi rewrite the title.
        this.trackTitleView = null;
        this.seekBar = null;

        // The next start's connection blinks again if playback is still paused.
        stopBlinking();

        // Also clears startProgressWhenReady, so a stopped screen does not show stale progress.
        hideRefreshAction();

    }

    @Override protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        // -1 means no light colour; the dark colour is always passed on, and -1 there selects
        // theme colours.
        if (lightColor != -1) {
            this.toolbarColor = lightColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(darkColor);
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) return;

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Group ids here must match those in onContextItemSelected, and each item id is the track
        // index. The ringtone entry also needs a phone, and the info entry needs a track at that
        // index.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getTrack(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

///////////////////////////////////////////////////////////////////////////////
///////////
/////////// Helpers
///////////
///////////////////////////////////////////////////////////////////////////////

    private String listeningToText(AudioItem item) {
        // With a title, any details follow in parentheses: artist "A" and year "1999" give "Song
        // (A, 1999)", album "B" alone gives "Song (B)", year alone gives "Song (1999)". URL items
        // add a space and the uri; without a title the uri alone is used. The result is formatted
        // into listening_to, empty text included.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the available details in parentheses
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Titles are non-empty in this branch, so URL items always get a separating space.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The request is stored first because the rationale dialog and the permission callback finish
     * it later. Without storage permission, a rationale dialog is shown or the permission is
     * requested directly; with it, the sound is set now and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // At this point the pending request code equals the one
                                        // passed in, so the callback sees the same sound type.
                                        ActivityCompat.requestPermissions(Audio626287.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult with this code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1-3 map to ringtone types 1, 2 and 4
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The manager compares the saved file's age with the limit; 0 always reloads. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.obbevik.christiannodal.Audio626287.PlaylistManager.action.LOAD", null, this,
                Audio626287_PlaylistManager.class);
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.FILENAME", "Audio626287_playlist.json");
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void applyTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        // TrackInfo.none() is compared by reference; it and null both mean no remote info.
        if (info != null && info != TrackInfo.none()) {
            String lineSeparator = System.getProperty("line.separator");
            // A known song title is added after two line separators: station "Radio" playing
            // "Tune" gives "Radio", a blank line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines: online or offline from serverStatus being non-zero, current and unique
            // listeners, peak, maximum, and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty for streams so their sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Lookup state is cleared on the calling thread at once, while the dialog work is posted
        // to the handler's thread.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewLastBad(item.uri);
                }
            });
        }
    }

    /** Shows a stream's status in the track info dialog; the remote-info listener calls it. */
    static void showTrackInfo(Audio626287 audio, AudioItem item, TrackInfo info) {
        audio.showTrackInfo(item, info);
    }

    /** Forgets the finished look-up: no task runs and no track waits for its info. */
    static void clearTrackInfo(Audio626287 audio) {
        audio.trackInfoTask = null;
        audio.gettingTrackInfo = null;
    }

    /** Makes the track info dialog's views open scrolled to the top for the new info. */
    static void refreshTrackInfoViews(Audio626287 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** Removes the progress dialog before the track info dialog shows, so it takes its place. */
    static void prepareTrackInfoDialog(Audio626287 audio) {
        audio.removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current icon in
     * the active colour.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveControlColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The screen's playlist is reshuffled, and the service's playlist is reshuffled only when it
     * is another instance, so a shared instance is not shuffled twice. The mode is committed to
     * preferences, and a toast shows only for a non-empty message; the menu passes null.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (mAudioService != null) {
            servicePlaylist = mAudioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // With no local playlist, the service's playlist is always reshuffled.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // The list shows the new order, so a tapped row plays the track it shows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, OFF
     * in the inactive colour.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveControlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist, so both repeat the same way, and the
     * choice is committed under "REPEAT_MODE".
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (mAudioService != null) {
            mAudioService.applyRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button value; back or
     * outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is on this playlist; exactly one of play
        // and pause is visible whenever both buttons exist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only for a bound cache service, a non-empty name, and a file that exists at the
        // path the service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewLastBad(String uri) {
        // A null uri counts as not new, so it never starts a remote lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package; the
     * answer returns through onActivityResult with SETTINGS_REQUEST_CODE, and declining clears the
     * stored request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obbevik.christiannodal"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or playlist does nothing; otherwise the service ends up with the new
        // playlist unless it holds a different one.
        if (mAudioService != null && newPlaylist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Callers assign the loaded playlist to the playlist field before calling, so this
                // compares the service's playlist with the new one. When they are equal, the new
                // one takes the service's current index as it is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points at the item the
                    // service is playing in the new playlist too. An index of -1 or a mismatch
                    // means the track order changed.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3, but track 3 of the new list is not the
                    // playing item, so the item is searched for, then its uri. If both fail the
                    // index is -1, isValidIndex rejects it, and the new playlist keeps its own
                    // index.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getTrack(index), mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } else {
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                // The new playlist takes the service's playback state so list rows show it
                // correctly.
                newPlaylist.playbackState = mAudioService.getPlaybackState();
            }
            mAudioService.setPlaylist(newPlaylist);
            mAudioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 takes the primary text colour of the toolbar theme; if the theme has no toolbar
        // theme, controlColor keeps its earlier value.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // The inactive colour is derived from the active one when the toolbar theme exists, and
        // equals it otherwise.
        inactiveControlColor = controlColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapWithTheme(this, themeResId), controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // apply the active colour per mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with a track,
     * not a stream, and a phone for ringtones. Each failure shows its own toast; success hands the
     * item, asset folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getTrack(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obbevik.christiannodal.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obbevik.christiannodal.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.obbevik.christiannodal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The current index is set even when nothing plays. Playback starts only if the adapter has a
     * row at the index and the service reference exists; an unbound service is then bound with the
     * same play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItemAt(index) : null) != null && mAudioService != null) {
            mAudioService.setPlaylist(playlist);
            mAudioService.retryCount = 0;
            mAudioService.setAutoResume(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.obbevik.christiannodal.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets the following refresh replace the title with the
            // new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        // Only ringtone, notification and alarm types have names; any other type throws
        // IllegalArgumentException.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private void setTrackTitle(String title) {
        // The text is stored even if the view cannot be found, so it is still saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands the manager an empty seed playlist with this screen's id and modes through a static
     * field, plus the resource array ids and file name, and asks it to save after expanding. The
     * result arrives as PLAYLIST_EXPANDED, which collapses the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obbevik.christiannodal.Audio626287.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626287_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio626287/playlist_0";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio626287_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626287_track_files);
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626287_track_titles);
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626287_track_descriptions);
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626287_track_types);
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.FILENAME", "Audio626287_playlist.json");
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap its playlist, keeping the view
        // state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626287));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.changePlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && mAudioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(mAudioService.getPlaylist());
                // && binds tighter than ||, so autoplay runs when the service is stopped, or
                // paused on another playlist; a service paused on this playlist is left alone.
                if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The intent's track is consumed even when it did not play.
                autoPlayTrack = -1;
            } else {
                // Without an intent track, only a pending autoplay plays track 0.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getModePreferences() {
        // Named shared preferences, so the modes read here are the same across every activity that
        // opens this name.
        return getSharedPreferences("com.obbevik.christiannodal.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        // A stored value wins; since a missing key defaults to OFF, the fallbacks to playlist and
        // service run only when preferences are null.
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getCurrentRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getCurrentShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        // valueOf throws if the stored string is not a RepeatMode name.
        return preferences != null ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))
                : null;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        // Missing key means SEQUENTIAL; any other stored string must be a ShuffleMode name or
        // valueOf throws.
        return preferences != null
                ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        // Activity-private preferences; with no saved index the list scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // The first fully visible row is stored, 0 when none is fully visible; playback state
            // and current index are stored alongside when a playlist exists.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // The seek bar is looked up again if onStop dropped it.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and the playlist exist and the service holds the same
        // playlist.
        return mAudioService != null && playlist != null && playlist.isSamePlaylist(mAudioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // The write-settings permission only exists from API 23; earlier versions count as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; otherwise the phone type must
        // not be PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress; before the menu exists the
     * request is stored and onCreateOptionsMenu runs it.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Show it once the options menu has been created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service plays this playlist and is prepared, the bar range is the track
            // duration and the position and times come from the service; the title is rewritten
            // only if it was never set, is the no_track text, or the view was cleared. An
            // unprepared service just shows progress 0.
            if (mAudioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (mAudioService.isPrepared()) {
                    seekBar.setMax(mAudioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int position = mAudioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = mAudioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (mAudioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; user drags seek the service only while it
                // still plays this playlist, and the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && mAudioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                mAudioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(mAudioService.isPlaying());
                return;
            }
            // Otherwise the controls show the idle state: disabled bar, 0:00 times, play button,
            // no_track title, no blink.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obbevik.christiannodal.Audio626287.PlaylistManager.action.SAVE", null, this,
                Audio626287_PlaylistManager.class);
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.FILENAME", "Audio626287_playlist.json");
        // The manager reads the playlist from the static field, so it is set before the SAVE
        // intent starts.
        Audio626287_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlinking() {
        // Needs the time view; it is made visible again so a stop mid-blink never leaves it
        // hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

///////////////////////////////////////////////////////////////////////////////
///////////
/////////// Classes
///////////
///////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // controls only follow its own playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obbevik.christiannodal.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.obbevik.christiannodal.extra.STATE");
                intent.getIntExtra("com.obbevik.christiannodal.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state) {

                    // Preparing shows the pause button and resets progress before the track
                    // starts.
                    case Preparing:

                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi(); // refresh the progress bar
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;

                }

                // Every state change redraws the list so row markers follow the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obbevik.christiannodal.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obbevik.christiannodal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }

            } else if ("com.obbevik.christiannodal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String message = intent.getStringExtra("com.obbevik.christiannodal.extra.NOW_PLAYING_TEXT");
                // Default to 'no track'

                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    // Example: after a stop the title is blanked, and new now-playing text
                    // arriving while stopped is replaced by "" so the title stays blank; empty
                    // text shows no_track.
                    if (mAudioService != null && mAudioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }

                setTrackTitle(message);

            } else if ("com.obbevik.christiannodal.broadcast.TRACK_CHANGED".equals(action)) {

                // Track changes are handled through the state broadcasts

            } else if ("com.obbevik.christiannodal.broadcast.ERROR".equals(action)) {

                // A null error message leaves the title unchanged.
                String message = intent.getStringExtra("com.obbevik.christiannodal.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no UI update here
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // beingPlayed is true when the service has no playlist or the same one, and false
                // when the service is missing or holds another playlist.
                boolean beingPlayed = true;

                // The service only gets the new playlist if it is playing this one
                if (mAudioService == null || mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(playlist)) {
                    beingPlayed = false;
                }

                RepeatMode repeatMode = getRepeatMode();

                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio626287_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    // The loaded playlist takes the current modes before the service and list see
                    // it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistList();

                    updateModeIcons();

                    // The loaded playlist is saved straight back, so the stored file carries the
                    // current modes.
                    savePlaylist();

                    if (beingPlayed) {
                        // mAudioService is non-null here because beingPlayed is false whenever it
                        // is null.
                        mAudioService.setPlaylist(playlist);
                        mAudioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // Blinking resumes when the service is still paused on the new playlist.
                    if (mAudioService != null && isPlayingCurrentPlaylist()
                            && mAudioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }

                }

            } else if ("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // if not loaded, expand it
                expandPlaylist();

            } else if ("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same rule as for a loaded playlist; the expanded playlist is not saved here,
                // since expandPlaylist asked the manager to save after expanding.
                boolean beingPlayed = true;

                // The service only gets the new playlist if it is playing this one
                if (mAudioService == null || mAudioService.getPlaylist() != null && !mAudioService.getPlaylist().isSamePlaylist(playlist)) {
                    beingPlayed = false;
                }

                RepeatMode repeatMode = getRepeatMode();

                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio626287_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistList();

                    updateModeIcons();

                    if (beingPlayed) {
                        mAudioService.setPlaylist(playlist);
                        mAudioService.retryCount = 0;
                    }
                }

                // The refresh progress ends whether or not a playlist came back.
                hideRefreshAction();

            } else if ("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // No playlist handling is necessary here

            } else if ("com.obbevik.christiannodal.Audio626287.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.obbevik.christiannodal.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is unknown; only ERROR_EXPANDING ends the
                    // refresh progress.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }

    /**
     * Reconciles the cache service's per-track states with files on disk and with playback, on a
     * background thread; activity must be assigned before execute because every step reads through
     * it. It returns whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio626287 activity;

        @Override protected final Object doInBackground(Object[] params) {

            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Nothing happens without a playlist or a bound cache service.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                boolean cachingEnabled = CachePrefs.isEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.mAudioService != null) {

                    boolean currentTrackBeingPlayed = activity.playlist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    // When the service plays another playlist, an empty item is the comparison
                    // value for isSameItem.
                    AudioItem currentTrackAudioItem = (currentTrackBeingPlayed) ? activity.mAudioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.getTrackCount();
                    // The loop checks isCancelled on every track so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getTrack(i);
                        if (audioItem != null) {

                            String trackPath = audioItem.uri;
                            boolean itemBeingPlayed = audioItem.isSameItem(currentTrackAudioItem);

                            if (activity.audioCacheService.hasItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                                // A finished item keeps its flag only while caching is on and its
                                // file exists.
                                if (cacheItem.done) {

                                    // Clear the flag if the cached file is gone
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(trackPath, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackPath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;

                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items are downloaded only when auto download is on and
                                // the track is a downloadable non-stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {

                                    // Streams are not downloaded
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }

                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentTrackBeingPlayed || !itemBeingPlayed)) {

                                    // The item is no longer playing
                                    activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.STOPPED);
                                    changed = true;

                                }

                            }

                            // The playing item is marked STREAMING, PLAYING or PAUSED from the
                            // service; a service neither playing nor paused leaves it as is.
                            if (currentTrackBeingPlayed && itemBeingPlayed) {

                                AudioCacheService service;
                                CacheItem.CacheState playingState;
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.mAudioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(trackPath, playingState);
                                changed = true;

                            }

                        }

                    }

                } else {

                    // Without a service, only the done flag and the downloaded state are
                    // reconciled.
                    int count = activity.playlist.getTrackCount();

                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getTrack(i);
                        if (audioItem != null) {

                            String trackPath = audioItem.uri;

                            if (activity.audioCacheService.hasItem(trackPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackPath);
                                if (cacheItem.done) {

                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(trackPath, false);

                                } else {

                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackPath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackPath, CacheItem.CacheState.NONE);
                                    }

                                }

                                // Every cached item that was not skipped counts as a change.
                                changed = true;

                            }

                        }

                    }

                }

            }

            return changed;

        }

        @Override protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the task finished uncancelled and
         * reported changes.
         */
        @Override protected final void onPostExecute(Object result) {

            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {

                // Mark updated items in the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        }
    }

}
