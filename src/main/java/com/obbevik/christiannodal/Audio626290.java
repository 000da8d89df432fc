/*
 * An Android screen that shows one playlist's tracks and controls playback through a bound player
 * service, with a cache service used for downloads and stored positions. onStart binds the player
 * and registers local receivers for player state, ringtone results and playlist manager results.
 * onStop saves the list when it is expandable, cancels the cache sync, unbinds and unregisters
 * those receivers. The list is either built at once from resource arrays or, when expandable,
 * loaded or expanded by a playlist manager service whose broadcast then swaps in the new list and
 * hands it to the player. Shuffle and repeat modes live in shared preferences, and track info is
 * fetched by background tasks behind a progress dialog. Setting a track as a ringtone,
 * notification or alarm sound passes a write-settings step and a storage permission step before a
 * ringtone service starts.
 */
package com.obbevik.christiannodal;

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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

public class Audio626290 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnContextMenuListener {
    /**
     * The sound kind (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound
     * request that is waiting on a permission dialog or the system settings screen. -1 in either
     * field means nothing is pending. The two are stored and cleared together because the request
     * outlives the screen or dialog that interrupts it.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Text for the track info dialog (id 2). onPrepareDialog hides every section whose string is
     * null or empty. Each field is written to the saved state so the dialog can be refilled after
     * a configuration change.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured in
     * onSaveInstanceState and applied after the description text is set, and it resets to 0 for
     * each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The item whose info the progress dialog (id 3) is about to fetch or is fetching. It is
     * parcelled on save, and a restored value makes onCreate load the list with max age 0, as it
     * does when the info dialog was open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Compared in isNewLastBad. A stream whose URI equals this value skips the remote lookup and
     * opens the dialog without stream status. volatile makes a write from any thread visible to
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for id 2 and stays null until that dialog is first built.
     * onPrepareDialog and onSaveInstanceState both check for null before using it.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These views are cached on first lookup and looked up again whenever they are null. onStop
     * clears seekBar and trackTitleView so the next start finds them fresh.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text given to setTrackTitle, including the no-track string. Several handlers
     * compare against the no-track string to decide whether a service title or a blank may replace
     * it.
     */
    private String statusText;

    /**
     * The player service taken from the binder. It is null before the first connection and after
     * onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is set by the connection callback. bindingInProgress is set whenever a bind is
     * requested and is what onStop checks before unbinding, so a bind that never connected is
     * still undone.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private boolean bindingInProgress = false;
    private Playlist playlist;
    /**
     * Feature switches for the track context menu. Each sound and share switch is checked both
     * when the menu is built and again when an item is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private AudioCacheControl cacheMonitor;
    int appId = -1;

    private boolean blinkOn = false;
    /**
     * Each time the timer fires, the current-time text switches between visible and hidden.
     * blinkOn holds the visibility to use on the next tick. The player paths start the timer when
     * playback is paused on this list.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so it uses the main looper and
     * posted runnables may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * A single toast is reused, so a new message replaces the shown text instead of queueing a
     * second toast.
     */
    private Toast toast = null;

    /**
     * Control colours. applyToolbarColor replaces both values; onCreate calls it with -1 to take
     * the toolbar theme colour, and onToolbarSwatchReady calls it again with the swatch colour.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarSwatchColor;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It plays once the service is
     * connected or the list is refreshed, and it resets to -1 after one use; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh item exists only after onCreateOptionsMenu. A request to show progress before
     * then is stored in startProgressWhenReady and replayed when the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True when the list can be expanded; decides whether the refresh item stays in the options
     * menu.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first track plays on the next connection or list refresh. Like autoPlayTrack,
     * it is cleared after use.
     */
    private boolean playFirstOnLoad = false;
    /**
     * Whether the track arrays describe a list the playlist manager must load or expand. It is
     * saved across restarts and used by onStop and onRestart.
     */
    private boolean playlistExpandable = false;
    private int displayRotation = -1;
    private boolean retainingConfig;

    /**
     * Shared by all instances; isParentReachable asks it whether the material theme is active.
     */
    private static AndromoActivity.ThemeChecker parentReachabilityChecker = new AndromoActivity.ThemeChecker();

    /**
     * On connect it stores the service, resyncs the controls and restarts blinking when paused on
     * this list. It then makes sure the service holds a playlist before any pending autoplay runs,
     * because playTrackAt needs both.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's reference, and the following steps still
            // check it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // the service might not be playing this list; in any case, make sure it has a playlist
            if (playlist != null && audioService != null) {
                // A missing or empty service list is replaced with this screen's list, with
                // retries reset and auto-resume off, so a later play intent has tracks to index.
                Playlist ascp = audioService.getPlaylist();
                if (ascp == null || ascp.getTrackCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same list, this screen adopts the
                    // service's instance and points the adapter at it. Both then share one current
                    // index and one order.
                    if (playlist.isSamePlaylist(ascp)) {
                        playlist = ascp;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.changePlaylist(ascp);
                        }
                    }
                }

                // An explicit autoplay track takes precedence over play-first. Both flags are
                // cleared after either one plays, so a reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else {
                    if (playFirstOnLoad) {
                        playTrackAt(0);
                        playFirstOnLoad = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the bound flag. onStart checks it together with bindingInProgress to
            // decide whether to bind again.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is given two file names: one to set as its current file and
     * one to load and merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio626290_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The monitor belongs to the disconnected service, so it is dropped.
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Off the UI thread, reconciles the cache record of each track in the list with the files on
     * disk and with what the player is doing. It returns whether any record changed so that
     * onPostExecute can redraw the list once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Object> {
        @Override
        protected Object doInBackground(Object[] params) {
            // Stays false when there is no list or no cache service, in which case nothing is
            // examined.
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // With cache reading off, isCachedFilePresent is never consulted and every file
                // counts as absent. Done records then lose their flag and downloaded records
                // return to NONE.
                boolean cacheRead = CachePrefs.isEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the player is on another list, currentItem is the empty item. No track
                    // matches it, so every playing or streaming record here is marked stopped.
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    final int count = playlist.getTrackCount();

                    for (int i = 0; i < count; i++) {
                        // Checked before each track so that onStop's cancel ends the loop quickly.
                        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a
                        // partial result is never applied.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getTrack(i);
                        if (item == null) {
                            continue;
                        }

                        String mediaPath = item.uri;
                        boolean isCurrent = item.isSameItem(currentItem);

                        // check existing items
                        if (cacheService.hasItem(mediaPath)) {
                            // A done record whose file is gone has its flag cleared. A DOWNLOADED
                            // record that is not done gets its flag set if its file exists, or is
                            // reset to NONE if not. Example: DOWNLOADED with the file missing ends
                            // as NONE and sets changed.
                            CacheItem cacheItem = cacheService.getItem(mediaPath);
                            if (cacheItem.done) {
                                boolean fileExists = cacheRead && isCachedFilePresent(cacheItem.fileName);
                                if (!fileExists) {
                                    cacheService.setItemFlag(mediaPath, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheRead && isCachedFilePresent(cacheItem.fileName);
                                if (fileExists) {
                                    cacheService.setItemFlag(mediaPath, true);
                                } else {
                                    cacheService.setItemStatus(mediaPath, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // A queued record starts downloading only when auto-download is on and
                            // the item is a downloadable non-stream. A playing or streaming record
                            // that is not the player's current track on this list is marked
                            // stopped.
                            CacheItem.CacheState cs = cacheItem.state;
                            if (downloadAllowed && cs == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isStream()) {
                                    cacheService.downloadFile(item.uri);
                                }
                            } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                if (!sameList || !isCurrent) {
                                    cacheService.setItemStatus(mediaPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The player's current track gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped player leaves the record
                        // unchanged.
                        if (sameList && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(mediaPath, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(mediaPath, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(mediaPath, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only file presence is reconciled. Play states are left as
                    // they are because nothing is known about playback.
                    final int count = playlist.getTrackCount();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getTrack(i);
                        if (item == null) {
                            continue;
                        }

                        String mediaPath = item.uri;
                        if (!cacheService.hasItem(mediaPath)) {
                            continue;
                        }

                        CacheItem cacheItem = cacheService.getItem(mediaPath);
                        if (cacheItem.done) {
                            boolean fileExists = cacheRead && isCachedFilePresent(cacheItem.fileName);
                            if (!fileExists) {
                                cacheService.setItemFlag(mediaPath, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = cacheRead && isCachedFilePresent(cacheItem.fileName);
                            if (fileExists) {
                                cacheService.setItemFlag(mediaPath, true);
                            } else {
                                cacheService.setItemStatus(mediaPath, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground returns the boxed changed flag. A single
            // notifyDataSetChanged redraws every row.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Maps player broadcasts onto the controls. A broadcast is dropped while the player is on a
     * different list, so another list's playback never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obbevik.christiannodal.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.obbevik.christiannodal.extra.STATE");
                intent.getIntExtra("com.obbevik.christiannodal.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a name that is not a PlaybackState and for a missing
                // extra, so senders must include a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the service's title and the pause button, and resets time
                    // and progress to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position and starts the one-second
                        // progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the current track's row reflects it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obbevik.christiannodal.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as 0. The value uses the same scale as the seek bar
                    // maximum, which updateSeekBar takes from getDuration.
                    int currentPosition = intent.getIntExtra("com.obbevik.christiannodal.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.obbevik.christiannodal.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.obbevik.christiannodal.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // player is stopped and the title shows something other than no-track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.obbevik.christiannodal.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obbevik.christiannodal.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.obbevik.christiannodal.extra.ERROR_MESSAGE");
                // Errors replace the title; an error broadcast without a message changes nothing.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbevik.christiannodal.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.obbevik.christiannodal.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded list replaces the shown one. A failed
     * load triggers an expand. A failed expand stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;

            if ("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no list or
                // holds this screen's old list, and only then is the new list pushed to the
                // service below.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap and copied onto the new list, so a reload
                // keeps the shuffle and repeat modes currently in effect.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Audio626290_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylistInfo runs before the adapter refresh, so rows are drawn with
                    // the service's current index already in place.
                    mergePlaylistInfo(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded case saves here. An expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is rebuilt from the resource arrays
                // through an expand request.
                expandPlaylist();
            } else if ("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio626290_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistInfo(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress stops whether or not an expanded list arrived.
                hideRefreshAction();
            } else if ("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The title is not touched here.
                String statusName = intent.getStringExtra("com.obbevik.christiannodal.PlaylistManager.extra.STATUS");
                // valueOf throws for a status name outside PlaylistManagerStatus. ERROR_EXPANDING
                // stops the refresh progress; every other status is ignored.
                if (statusName != null) {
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
     * Builds share text for one item. The title is followed by artist, album and year in
     * parentheses, joined by commas and skipping empty parts, and then by the URI when the item is
     * a URL. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). Without a
     * title, only the URI is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String dline = "";
        if (ai != null) {
            String t3 = ai.title;
            if (t3 != null && t3.length() > 0) {
                String art = ai.artist;
                String album = ai.album;
                String year = ai.year;

                boolean hasArt = art != null && art.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArt || hasAlbum || hasYear) {
                    t3 += " (";
                    if (hasArt) {
                        t3 += art;
                        if (hasAlbum) {
                            t3 += ", " + album;
                        }
                        if (hasYear) {
                            t3 += ", " + year;
                        }
                    } else if (hasAlbum) {
                        t3 += album;
                        if (hasYear) {
                            t3 += ", " + year;
                        }
                    } else if (hasYear) {
                        t3 += year;
                    }

                    t3 += ")";
                }

                // The title is non-empty in this branch, so the length check passes and a space
                // always separates the title from the URI.
                if (ai.isUrl()) {
                    if (t3.length() > 0) {
                        t3 += " ";
                    }
                    t3 += ai.uri;
                }

                dline = t3;
            } else {
                // An item with neither title nor URI leaves dline empty, and the format string
                // still receives it.
                String mediaLocation = ai.uri;
                if (mediaLocation != null && mediaLocation.length() > 0) {
                    dline = ai.uri;
                }
            }
        }

        return getString(R.string.listening_to, dline);
    }

    /**
     * Storage step of the set-as-sound flow, reached after the write-settings step. The request is
     * stored first so that the permission result can finish it. The sound kind doubles as the
     * permission request code, and onRequestPermissionsResult maps it back to a RingtoneManager
     * type.
     */
    private void setRingtoneWithPermission(final int ringtoneType, int indexInList) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = indexInList;

        final String[] permissions = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
        int result = ContextCompat.checkSelfPermission(this, permissions[0]);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains first and only OK requests the
            // permission. Cancel, any other button or back drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichClicked) {
                        switch (whichClicked) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio626290.this, permissions, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener canceledListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, canceledListener);
            } else {
                // Without a rationale, the system prompt is shown at once, using the sound kind as
                // the request code.
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            // Already granted: kinds 1, 2 and 3 map to ringtone, notification and alarm, and any
            // other value does nothing. The stored request is cleared because it is finished.
            switch (ringtoneType) {
                case 1:
                    startSetRingtoneService(indexInList, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(indexInList, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(indexInList, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored list file, passing maxAgeMillis as its
     * max-age extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.obbevik.christiannodal.Audio626290.PlaylistManager.action.LOAD", null, this, Audio626290_PlaylistManager.class);
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.FILENAME", "Audio626290_playlist.json");
        intent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem ai, final TrackInfo smd) {
        // The lookup is over, so the task and pending item are cleared first. Otherwise
        // onSaveInstanceState would still record the item as pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and discards it, so
                    // onCreateDialog builds a new one for the next lookup.
                    removeDialog(3);
                    String streamInfo = "";
                    // none() is compared by identity and marks a lookup without stream data. With
                    // data, the song title follows the item title after a blank line. The status
                    // block then lists online state, current and unique listeners, peak, max and
                    // bitrate, one per line.
                    if (smd != null && smd != TrackInfo.none()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = smd.getSongTitle().length() > 0 ?
                                ai.title + lineSeparator + lineSeparator + smd.getSongTitle() : ai.title;
                        streamInfo = getString(smd.serverStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        streamInfo += lineSeparator + getString(R.string.metadata_current_listeners,
                                smd.currentListeners, smd.uniqueListeners);
                        streamInfo += lineSeparator + getString(R.string.metadata_peak_listeners,
                                smd.peakListeners);
                        streamInfo += lineSeparator + getString(R.string.metadata_max_listeners,
                                smd.maxListeners);
                        streamInfo += lineSeparator + getString(R.string.metadata_bitrate,
                                smd.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                    }

                    // None of these other fields are applicable to internet radio.

                    trackInfoShoutcast = streamInfo;
                    // Artist, album and year are blanked so that sections left over from an
                    // earlier file lookup do not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewLastBad(ai.uri);
                }
            });
        }
    }

    /**
     * Shows a stream's status in the track info dialog; the remote-info listener calls it.
     */
    static void showTrackInfo(Audio626290 activity, AudioItem ai, TrackInfo smd) {
        activity.showTrackInfo(ai, smd);
    }

    /**
     * Forgets the finished lookup: no task runs and no item waits for its info.
     */
    static void clearTrackInfo(Audio626290 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Makes the track info dialog's views open scrolled to the top for the new info.
     */
    static void refreshTrackInfoViews(Audio626290 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Removes the progress dialog (3) before the track info dialog shows, so it takes its place.
     */
    static void prepareTrackInfoDialog(Audio626290 activity) {
        activity.removeDialog(3);
    }

    /**
     * Tints the shuffle button with the accent colour when shuffling and the secondary colour
     * otherwise. The icon drawable is set only in the non-shuffle cases.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, redraws the rows, stores
     * the mode under PLAYLIST_MODE and shows msg when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist ascp = audioService != null ? audioService.getPlaylist() : null;
        if (ascp != null) {
            ascp.shuffleMode = mode;
            // The service's list is shuffled separately only when it is a different object from
            // this screen's list, so one shared instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&  (playlist != null ? !ascp.isSameInstance(playlist) : true)) {
                ascp.shuffle();
            }
        }
        // The list shows the new order, so a tapped row plays the track it shows.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIcon(mode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode already reads the new
                // value.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF ends tinted with the secondary colour, and ONE_TRACK and ALL_TRACKS with the accent
     * colour. Only ONE_TRACK uses the repeat-one icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to the local list, then updates the icon, stores
     * REPEAT_MODE and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.applyRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a
     * touch outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dlg = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dlg.show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when ready is true and the player is
     * on this list. Example: ready true with the service on another list shows play.
     */
    private void updatePlayPauseButtons(boolean ready) {

        boolean isPlaying = ready && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False with no cache service or an empty name; otherwise checks for the file at the path the
     * cache service gives.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null &&
                fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A stream with a null URI or a
     * matching URI skips the remote lookup.
     */
    private boolean isNewLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Write-settings step, used when the app may not modify system settings. The request is
     * stored, and OK opens the system write-settings screen for this package with request code 50,
     * which onActivityResult handles. Cancel or back clears the request.
     */
    private void requestWriteSettings(final int ringtoneType, int indexInList) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = indexInList;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichClicked) {
                switch (whichClicked) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obbevik.christiannodal"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener canceledListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, canceledListener);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Hands a reloaded playlist to the service, keeping the service's current track where possible.
    private void mergePlaylistInfo(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // If the service is on a list other than the one this activity shows, the new list
                // is handed over only when it matches the service's list, and its current index is
                // then taken from the service. If the service is on the activity's own list, the
                // new list takes the service's index as it is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only while it points at the item the service
                    // is playing in the new list too. Otherwise the item is looked up in the new
                    // list, first as an item and then by URI. A result of -1, or an index outside the new
                    // list, leaves the new list's current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getTrack(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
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
                // The new list reports the service's playback state, so its rows match what is
                // playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service gets the new list even when it had none. The early return above is the
            // only path that leaves the service's list untouched.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * -1 means there is no swatch colour. The accent is then taken from the toolbar theme's
     * primary text colour when that theme attribute exists; otherwise accentColor keeps its
     * previous value. The secondary colour comes from the theme and the accent, or equals the
     * accent when there is no theme. Play, pause, previous, next, the title and both times take
     * the accent, while the shuffle and repeat indicators take the secondary colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapWithTheme(this, attr));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        secondaryColor = accentColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapWithTheme(this, attr), accentColor);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Last step of the set-as-sound flow. Checks run in order: external storage mounted, list
     * present, valid index with an item, not a live stream, and a phone radio for the ringtone
     * type. Each failure shows a long toast with the reason; on success the ringtone service is
     * started with the item, the list's asset folder and the type.
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = playlist.isValidIndex(itemIndex) ? playlist.getTrack(itemIndex) : null;
                if (ai != null) {
                    if (ai.type.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone radio cannot take a ringtone, but notification
                        // and alarm sounds still proceed.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obbevik.christiannodal.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("com.obbevik.christiannodal.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.obbevik.christiannodal.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the list's current index, pushes the list to the service and sends a play intent
     * carrying the index. The item is resolved through the adapter, so if the adapter cannot
     * resolve the index, or there is no service, only the index changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        final AudioItem ai = adapter != null ? adapter.getItemAt(index) : null;
        if (ai == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.obbevik.christiannodal.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so that the next setTrackTitle looks the view up again.
        trackTitleView = null;

        // If not yet bound, the same play intent is used to bind; otherwise the seek bar is
        // resynced at once.
        if (!serviceBound) {
            bindingInProgress = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws, so callers pass
     * only those three types.
     */
    private String getSoundTypeName(int soundType) {
        int id;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(id);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. A list built with
     * the current modes and no tracks added is set as the manager's current list. The intent
     * carries the four array ids, the file name and save-after-expand on, and refresh progress
     * then starts. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expIntent = new Intent("com.obbevik.christiannodal.Audio626290.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio626290_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio626290/playlist_2";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio626290_PlaylistManager.setCurrentPlaylist(builder.build());

        expIntent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626290_track_files);
        expIntent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626290_track_titles);
        expIntent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626290_track_descriptions);
        expIntent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626290_track_types);

        expIntent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.FILENAME", "Audio626290_playlist.json");
        expIntent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expIntent);
        showRefreshAction();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626290_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Creates the adapter on first use or points it at the current list, restores the scroll
     * position, then runs any pending autoplay. Without a list or a service, the pending flags
     * stay for the next call.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio626290));
        } else {
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.changePlaylist(playlist);
            }
        }
        // Restoring the saved scroll here means every list swap lands on the saved position.
        restoreListScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay runs only when the service is stopped, or paused on a different list, so it
        // never interrupts this list's playback. Each flag is cleared after its check, whether or
        // not a track played.
        if (autoPlayTrack >= 0) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstOnLoad) {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrackAt(0);
            }
        } else {
            return;
        }

        playFirstOnLoad = false;
    }

    /**
     * A preference file with a fixed name, separate from getPreferences, which holds the scroll
     * position and is tied to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.obbevik.christiannodal.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored value comes first. getSavedRepeatMode returns OFF when nothing is stored and null
     * only when there is no preferences object, so the list and service fallbacks apply only then.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            mode = playlist != null ?
                    playlist.repeatMode : (audioService != null ?
                    audioService.getCurrentRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode. Stored SEQUENTIAL is the default, so the fallbacks apply only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = getSavedShuffleMode();

        if (sm == null) {
            sm = playlist != null ?
                    playlist.shuffleMode : (audioService != null ?
                    audioService.getCurrentShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return sm;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            return Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            return Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int idx = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isThemeActive(this, "material");
    }

    /**
     * NO_POSITION, where no row is fully visible, is stored as 0. The list's playback state and
     * current index are stored alongside when a list exists.
     */
    private void saveListScroll() {

        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's list is the same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API level M no runtime grant is needed to write system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having a phone, so only an explicit PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null  || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resyncs the seek bar, times, title and buttons with the service. With no player, or a player
     * on another list, everything resets to zero and no-track and the method returns. For a
     * prepared player the maximum is the duration, a position of -1 shows 0:00, and the progress
     * loop is scheduled while playing. The seek listener is installed again on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingCurrentPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces only an unset or no-track title, so an error shown in
                // the title stays.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second loop in progressUpdater.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags seek. Progress set by code has fromUser false and would
                    // otherwise loop back into seekTo. A drag still updates the time text when the
                    // player is on another list.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is placed in the manager's current-list slot before the SAVE intent is sent, so it
     * is in place when the manager handles the intent.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.obbevik.christiannodal.Audio626290.PlaylistManager.action.SAVE",
                        null, this, Audio626290_PlaylistManager.class);
        saveIntent.putExtra("com.obbevik.christiannodal.PlaylistManager.extra.FILENAME",
                "Audio626290_playlist.json");

        Audio626290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Repeats every second while playing and stops rescheduling once playback is not playing or
     * the service is gone. It does nothing after onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The time is made visible after stopping because the last tick may have hidden it. Nothing
     * happens until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Negative positions, meaning no valid row, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getActivityTitleForAnalytics();
        getEventName();
    }

    /**
     * The group id encodes the action and the item id is the track position, which
     * onContextItemSelected reads back. 6 is info (only for a present item), 1 ringtone (only with
     * a phone radio), 2 notification, 3 alarm and 4 share. An invalid position adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem ai = playlist.getTrack(position);
                if (ai != null) {
                    menu.setHeaderTitle(ai.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources r = getResources();
        return r.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by requestWriteSettings.
     * resultCode is ignored and the permission is checked directly: granted with a pending request
     * goes on to the storage permission step, refused clears the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 &&
                        pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play hands the service this list and starts from the list's current index, or 0 when
        // there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startFrom = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obbevik.christiannodal.extra.TRACK_INDEX", startFrom);
                intent.putExtra("com.obbevik.christiannodal.extra.PLAYER_TYPE", 0);
                startService(intent);
                getActivityTitleForAnalytics();
                getEventName();
            }
        } else if (id == R.id.pause) {
            if (audioService!= null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the player is on this list, previous goes to the service. Otherwise only the
            // list's current index moves and the rows redraw, so no playback starts. The next
            // branch follows the same rule.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode. Anything other than SEQUENTIAL counts as on and
            // turns shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the track index set when the menu was
     * built. An item id of -1 carries no track and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound kinds 1 to 3 need write-settings access first. Without it, the request waits
            // on the settings screen; with it, the storage permission step follows.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;
            // Shares the item's now-playing text as plain text; a missing list or item shows a
            // toast instead.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getTrack(id);
                        if (ai != null) {
                            String dline = buildNowPlayingText(ai);
                            if (dline.length() == 0) {
                                String appName =
                                        AppUtils.getAppName(this, appId);
                                dline = getString(R.string.listening_to,
                                        appName);
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, dline);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Records the item and opens the progress dialog; onPrepareDialog for id 3 starts the
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem ai = playlist.getTrack(id);
                    if (ai != null) {
                        pendingTrackInfoItem = ai;
                        showDialog(3);
                    }
                }
                break;
            // Download then play, for downloadable non-streams only. The play intent carries the
            // track index, list id, manager prefix, title and a PendingIntent that reloads the
            // stored list. It is wrapped in its own PendingIntent and handed to the cache service
            // with autoplay on. Both PendingIntents take request codes from IdGenerator.nextId().
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getTrack(id);
                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.type.isStream()) {
                            Intent playIntent = null;
                            PendingIntent playPI = null;
                            int playRef = IdGenerator.nextId();
                            Playlist pl = playlist;
                            String trackTitle = ai.title;
                            String intentAction = "com.obbevik.christiannodal.audio.action.PLAY";
                            playIntent = new Intent(intentAction, null, this, AudioService.class);
                            playIntent.putExtra("com.obbevik.christiannodal.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.obbevik.christiannodal.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.obbevik.christiannodal.extra.PLAYLIST_ID", pl.playlistId);
                            }
                            playIntent.putExtra("com.obbevik.christiannodal.extra.PLAYLIST_MANAGER_PREFIX", Audio626290_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.obbevik.christiannodal.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio626290_PlaylistManager.createLoadIntent(this, "Audio626290_playlist.json");
                            playIntent.putExtra("com.obbevik.christiannodal.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            playPI = PendingIntent.getService(this, playRef, playIntent, 0);

                            if (playPI != null) {
                                // With the cache service bound, the call is direct. Otherwise a
                                // DOWNLOAD intent starts the cache service with the same URI and
                                // autoplay data.
                                if (cacheService != null) {
                                    cacheService.download(ai.uri, false, true, playPI);
                                } else {
                                    Intent ni = new Intent("com.obbevik.christiannodal.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    ni.putExtra("com.obbevik.christiannodal.extra.FROM_URI", ai.uri);
                                    ni.putExtra("com.obbevik.christiannodal.extra.AUTOPLAY", true);
                                    ni.putExtra("com.obbevik.christiannodal.extra.AUTOPLAY_INTENT", playPI);
                                    startService(ni);
                                }

                                getActivityTitleForAnalytics();
                                getEventName();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only, with autoplay off, by direct call or a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getTrack(id);
                    if (ai != null) {
                        if (ai.isDownloadable() && !ai.type.isStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(ai.uri);
                            } else {
                                Intent ni = new Intent("com.obbevik.christiannodal.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                ni.putExtra("com.obbevik.christiannodal.extra.FROM_URI", ai.uri);
                                ni.putExtra("com.obbevik.christiannodal.extra.AUTOPLAY", false);
                                startService(ni);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem ai = playlist.getTrack(id);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrackAt(id);
                getActivityTitleForAnalytics();
                getEventName();
                break;
            // Pause takes effect only on this list's current track while the player holds this
            // list.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = sameList && playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = sameList && playlist.isCurrentIndex(id);
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restart. For this list's current track, the player seeks to 0 and the stored
            // position is reset. For any other track only the stored position is reset, which
            // needs the cache service. Rows redraw when anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (sameList && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getTrackKey(id), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getTrackKey(id), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file by direct call, or by a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getTrack(id);
                    if (ai != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(ai.uri);
                        } else {
                            Intent ni = new Intent("com.obbevik.christiannodal.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            ni.putExtra("com.obbevik.christiannodal.extra.FROM_URI", ai.uri);
                            startService(ni);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Id 2 fills the info dialog: artist, album, year, stream status and description each show
     * heading, divider and text only when their string is non-empty. Id 3 starts the lookup for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track-has-no-title text.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    text.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be limited by the old content height.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // With no item pending, a runnable for the no-info case is posted and no lookup
            // starts.
            final AudioItem ai = pendingTrackInfoItem;
            if (ai == null) {
                if (handler != null) {
                    handler.post(new Audio626290_NoTrackInfoRunnable(this));
                }
                return;
            }

            // Streams use a remote lookup unless their URI matches lastBadHtml, in which case the
            // dialog opens without stream status.
            if (ai.type.isStream()) {
                boolean needRemote = isNewLastBad(ai.uri);
                if (needRemote) {
                    pendingTrackInfoItem = ai;
                    final RemoteInfoTask rit =
                            new RemoteInfoTask(new Audio626290_RemoteTrackInfoListener(this, ai));
                    trackInfoTask = rit;
                    rit.execute(ai.uri);
                } else {
                    showTrackInfo(ai, TrackInfo.none());
                }
            } else {
                // Files are read for metadata: assets through a file descriptor, anything else by
                // URI.
                pendingTrackInfoItem = ai;
                Audio626290_FileMetadataListener fml = new Audio626290_FileMetadataListener(this, ai);
                if (ai.isAsset()) {
                    final AssetInfoTask fit =
                            new AssetInfoTask(fml);
                    trackInfoTask = fit;

                    try {
                        String assetPath = ai.uri;
                        // Assets sit under the list's asset folder when one is set; a null or
                        // empty folder means the asset root.
                        String aDir = playlist.assetFolder;
                        if (aDir != null && !"".equals(aDir)) {
                            assetPath = aDir + "/" + assetPath;
                        }
                        final AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        fit.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio626290_TrackInfoErrorRunnable(this, ai));
                        }
                    }
                } else {
                    final FileInfoTask fit =
                            new FileInfoTask(fml);
                    trackInfoTask = fit;
                    fit.execute(ai.uri);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the buttons to onClick, sets up the list, restores saved UI
     * state and reads the autoplay track. It then obtains the list: if the manager is busy it
     * waits for the broadcast, an expandable list is requested from the manager, and otherwise the
     * list is built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626290_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of assigning the stub's inflated
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);

        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);

        }

        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Signals that adapter changes do not change the RecyclerView's own size, so it can skip
        // relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfoState = false;

        if (appId == -1) {
            appId = AppUtils.getAppId(this);
        }

        // A restored pending item counts as the info dialog being in use, which makes the load
        // below use max age 0.
        if (savedInstanceState != null) {
            showingTrackInfoState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfoState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // track to start playing immediately, if any
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Play-first is off for this screen, so only an explicit AutoPlayTrack starts playback on
        // open.
        playFirstOnLoad = false;

        // When the manager is idle, expandability is decided from the type and file arrays. An
        // expandable list loads from storage with a one-day max age, or max age 0 when the info
        // dialog was in use.
        if (!Audio626290_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio626290_track_types,
                    R.array.Audio626290_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || showingTrackInfoState ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio626290/playlist_2";

                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio626290_track_files,
                        R.array.Audio626290_track_titles,
                        R.array.Audio626290_track_descriptions,
                        R.array.Audio626290_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, its pending broadcast delivers the list. Expandability is
            // computed only on a fresh start, because a restore already read it, and progress
            // shows when an expand is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio626290_track_types,
                        R.array.Audio626290_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio626290_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 gives the theme colour until a swatch arrives in onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 builds the info dialog around a fresh trackInfoView, and OK or cancel clears
     * showingTrackInfo. Id 3 builds the indeterminate progress dialog; cancelling it aborts the
     * running lookup and removes the dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog preparedDialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog dlg = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                preparedDialog = dlg;
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()  {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                preparedDialog = pd;
                break;
            default:
                preparedDialog = super.onCreateDialog(id);
                break;
        }
        return preparedDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for an expandable list and is kept so progress can expand
        // it. A progress request made before the menu existed is replayed now.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,(LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup so it cannot call back into a destroyed activity, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * handled true stops the superclass call at the end; items that leave it false also reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getActivityTitleForAnalytics();
                getEventName();
                break;
            case R.id.share:
                // Share text comes from the prepared player when there is one, else from the
                // list's current track, and falls back to the app name when both give nothing.
                String dline = "";
                if (audioService != null && audioService.isPrepared()) {
                    String t3 = audioService.getNowPlayingText();
                    if (t3 != null && t3.length() > 0 &&
                            !t3.equals(getString(R.string.no_track))) {
                        dline = getString(R.string.listening_to, t3);
                    }

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isUrl()) {
                        if (dline.length() > 0) {
                            dline += " ";
                        }
                        dline += ai.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentTrack();
                        dline = buildNowPlayingText(ai);
                    }
                }

                if (dline.length() == 0) {
                    String appName =
                            AppUtils.getAppName(this, appId);
                    dline = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, dline);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Both shuffle items apply the mode and still return handled false, so the superclass
            // sees them too.
            case R.id.shuffle_mode_on:
                sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingConfig = false;
    }

    /**
     * Checks the submenu items that match the effective shuffle and repeat modes, so the menu
     * shows the current choices.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode sm;
        Playlist.RepeatMode rm;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                sm = getShuffleMode();
                int smID =
                        sm == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(smID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                rm = getRepeatMode();
                int rmID = R.id.repeat_mode_off;
                switch (rm) {
                    case OFF:
                        rmID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        rmID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        rmID = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(rmID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kinds used as request codes. A grant starts the ringtone
     * service for the pending index with the matching type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Any result clears the pending request, including a denial or an unrelated code.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * For an expandable list, a manager status of EXPANDED re-runs the expand and SAVED reloads
     * with a one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistManagerStatus status = Audio626290_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Notes that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and title state that onCreate restores. The pending item is written only
     * when present.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the view only while the info dialog is showing; otherwise
        // the last stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless a bind is done or pending, registers the three local receivers if
     * they are not registered, then resyncs the seek bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent is used only for binding; BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.obbevik.christiannodal.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obbevik.christiannodal.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Registration is skipped when the receiver already exists; onStop unregisters it and sets
        // it to null so the next start registers again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.christiannodal.broadcast.STATE_CHANGED");
                filter.addAction("com.obbevik.christiannodal.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.obbevik.christiannodal.broadcast.POSITION_CHANGED");
                filter.addAction("com.obbevik.christiannodal.broadcast.TRACK_CHANGED");
                filter.addAction("com.obbevik.christiannodal.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }

        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.christiannodal.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obbevik.christiannodal.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.obbevik.christiannodal.Audio626290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Runs in order: save, cancel the sync, unbind, unregister, drop the cached views, stop
     * blinking and hide refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save while the manager is saving or expanding, since that work already ends in a save
        // or replaces the list.
        if (playlistExpandable) {
            if (!Audio626290_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindingInProgress stays true after the connection, so a connected service is unbound
        // here too. Both flags reset so that onStart binds again.
        if (bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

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

        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        // Stops the blinking; the next start's connection blinks again if playback is still paused.
        stopBlinking();

        hideRefreshAction();
    }

    /**
     * lightColor -1 means no light swatch, and the controls keep their background. The dark colour
     * is still passed on to applyToolbarColor, and -1 there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
        if (lightColor != -1) {
            toolbarSwatchColor = lightColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(darkColor);
    }
}
