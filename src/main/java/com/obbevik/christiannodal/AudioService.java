/*
 * Runs one MediaPlayer for the current track of a Playlist and keeps its own state, the playlist's
 * playbackState, the foreground notification and the screens' broadcasts in step through setState.
 * Start commands map to play, pause, stop and moves through the playlist; MediaPlayer callbacks
 * advance on completion, retry network tracks on error and report seeks. A PLAY aimed at a
 * playlist the service does not hold is parked in waitingPlaylistId until a playlist manager calls
 * onPlaylistLoaded or onPlaylistExpanded. The static callbacks post to the main looper before
 * touching the instance.
 */
package com.obbevik.christiannodal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. The audio screens bind it (action START) to
 * hand it their playlist and read its state, and start it with its PLAY, PAUSE, STOP, PREVIOUS
 * and NEXT actions. It reports state, now-playing text, seek position, track changes and errors
 * as local broadcasts, and shows an ongoing notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * The player's state. The STATE_CHANGED broadcast carries its name.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.obbevik.christiannodal.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.obbevik.christiannodal.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.obbevik.christiannodal.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.obbevik.christiannodal.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.obbevik.christiannodal.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.obbevik.christiannodal.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.obbevik.christiannodal.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.obbevik.christiannodal.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.obbevik.christiannodal.extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * A live stream or remote file that fails is prepared again this many times before playback
     * stops with an error.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running instance, for the playlist managers' static notifications. Null while no
     * instance exists.
     */
    private static AudioService instance;

    /**
     * Counts the retries of the current network track. The screens reset it at every hand-over.
     */
    public int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * prepared is true only between onPrepared and the next releasePlayer, and guards every call
     * that needs a ready MediaPlayer: position, duration and seek.
     */
    private boolean prepared;
    /**
     * Used while no playlist is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set when a transient loss of audio focus paused playback, so regaining focus resumes it.
     */
    private boolean autoResume;

    /**
     * A PLAY request for a playlist the service does not hold (autoplay after a download) waits
     * here until the playlist manager has loaded that playlist. Null when nothing waits.
     */
    private String waitingPlaylistId;
    /**
     * Meaningful only while waitingPlaylistId is non-null; a leftover -1 makes play fall back to
     * the first track.
     */
    private int waitingTrackIndex = -1;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this service, so a bound screen calls the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first, so onPlaylistLoaded can reach a service that has just been
        // created.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Android 8.0 and later need the channel before posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the playback notification without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released and focus given up before leaving the foreground, so no audio
        // goes on after the service is gone.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        // The check leaves a newer instance in place if one was created before this one was
        // destroyed.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The downloader's autoplay names the playlist. If the service holds another one, the
            // playlist manager loads it first, and onPlaylistLoaded plays the track.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    // The title is shown now, so the screens have text while the playlist loads.
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, and nothing plays.
                    waitingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // moveToPrevious and moveToNext only change the playlist's index; playCurrentTrack
                // then plays whatever is current, and stops the service when nothing is.
                playlist.moveToPrevious();
                playCurrentTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                playCurrentTrack();
            }
        }
        // START_NOT_STICKY: a killed process does not restart the service; a screen must send a
        // new command.
        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager, on its worker thread, after it loaded a playlist file. A PLAY
     * request waiting for this playlist starts now.
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // The manager calls from its worker thread, so the check and the play run on the main
        // looper, like every other change to the service's state.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // instance is read when the post runs, not when it was made; a service destroyed
                // in between, a different playlist id or no waiting request leaves the load
                // unused.
                if (service != null && loadedPlaylist != null && service.isWaitingFor(loadedPlaylist)) {
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loadedPlaylist);
                    // The retry count starts over for the handed-over track, as it does when the
                    // screens hand one over.
                    service.retryCount = 0;
                    service.play(service.waitingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist its expansion has just
     * built. A PLAY request waiting for this playlist (its saved file could not be loaded) starts
     * now, from the expanded tracks.
     */
    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        // An expanded playlist ends a wait the same way, matched by playlistId.
        onPlaylistLoaded(expandedPlaylist);
    }

    private boolean isWaitingFor(Playlist candidate) {
        return waitingPlaylistId != null && waitingPlaylistId.equals(candidate.playlistId);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist. A track that plays goes on playing; previous, next and the end
     * of the track then move through the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Returns true while the current track comes from the network (a URL or a live stream).
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isUrl();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Returns the track that plays or played last, or null if none has.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Returns the position in milliseconds, or -1 when it is unknown.
     */
    public int getCurrentPosition() {
        // Calls into mediaPlayer are made only while prepared, since mediaPlayer is null after
        // releasePlayer and not ready while it prepares.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Returns the duration in milliseconds, or -1 when it is unknown (nothing prepared, or a live
     * stream).
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // A seek reports its end through onSeekComplete, which broadcasts POSITION_CHANGED.
            mediaPlayer.seekTo(position);
        }
    }

    public void applyRepeatMode(Playlist.RepeatMode mode) {
        // The mode is also kept here for when no playlist is held; setPlaylist does not copy it
        // into a playlist handed over later.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getCurrentRepeatMode() {
        // With a playlist, the playlist's own mode wins over the stored one.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getCurrentShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the playlist's track at the index (the first track for an invalid index). The track
     * that is paused resumes, and the track that plays goes on.
     */
    private void play(int index) {
        // A missing or empty playlist makes PLAY a no-op, with no state change or broadcast.
        if (playlist == null || playlist.getTrackCount() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, the -1 of a PLAY without TRACK_INDEX starts the first track.
            index = 0;
        }
        playlist.setCurrentIndex(index);
        // Sameness is by type, uri and title through AudioItem.isSameTrack, against the item that
        // played last.
        boolean sameTrack = AudioItem.isSameTrack(playlist.getTrack(index), currentItem);
        // Three cases: the same track paused resumes; a different track, or the same one after a
        // stop, is prepared from the start; the same track playing or preparing is left alone.
        if (sameTrack && state == PlaybackState.Paused) {
            resume();
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            playCurrentTrack();
        }
    }

    /**
     * Prepares the playlist's current track and plays it once prepared. With no current track
     * (after the last one when repeat is off), playback stops.
     */
    private void playCurrentTrack() {
        AudioItem item = playlist != null ? playlist.getCurrentTrack() : null;
        // A null current track, as when the playlist ran past its end with repeat off, stops the
        // service.
        if (item == null) {
            stop();
            return;
        }
        // The previous player is released first, so only one MediaPlayer exists and prepared stays
        // false until the new one is ready.
        releasePlayer();
        currentItem = item;
        // Set before setState, so the state change already sees the new title.
        nowPlayingText = item.title != null ? item.title : "";
        // The broadcasts go out in this order: STATE_CHANGED with Preparing, then TRACK_CHANGED,
        // then NOW_PLAYING_TEXT_CHANGED.
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.obbevik.christiannodal.broadcast.TRACK_CHANGED"));
        setNowPlayingText(nowPlayingText);
        // Focus is requested for every new track, with this service as the listener for later
        // losses.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // For example, assetFolder "music" and uri "a.mp3" give music/a.mp3; a null or
                // empty folder leaves the uri as the path.
                String assetPath = playlist.assetFolder;
                if (assetPath != null && !"".equals(assetPath)) {
                    assetPath = assetPath + "/" + item.uri;
                } else {
                    assetPath = item.uri;
                }
                // openFd gives a slice of the package file, hence the offset and length passed to
                // the player.
                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player does not need this descriptor after setDataSource returns, so it is
                // closed at once.
                fd.close();
            } else {
                // A file path or a URL
                mediaPlayer.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared starts playback, or onError reports the
            // failure.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed open goes through onError, so a network track gets its retries and anything
            // else stops with the ERROR broadcast.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void pause() {
        // Pausing is ignored unless playing, so a pause during Preparing does not prevent the
        // start that onPrepared makes.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Only a paused track resumes; mediaPlayer is still the prepared player that pause left in
        // place.
        if (state == PlaybackState.Paused) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // stopSelf ends the service only once no screen is bound; bound screens keep it alive in
        // the Stopped state.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        // prepared is cleared even when there is no player.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the player is ready.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK keeps the track current, ALL_TRACKS wraps, OFF leaves no track after the last
        if (playlist != null) {
            // AUTOMATIC marks the end of a track, as opposed to the MANUAL of the NEXT action.
            playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC);
        }
        // With no playlist, playCurrentTrack finds no item and stops the service.
        playCurrentTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A network track is prepared again a few times before giving up.
        if (currentItem != null && currentItem.isUrl() && retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrentTrack();
            // Returning true tells MediaPlayer the error was handled, so onCompletion is not
            // called for it.
            return true;
        }
        // stop runs before the broadcast, so receivers already see Stopped; nowPlayingText still
        // holds the failed track's title for the message.
        stop();
        Intent intent = new Intent("com.obbevik.christiannodal.broadcast.ERROR");
        intent.putExtra("com.obbevik.christiannodal.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText));
        broadcast(intent);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent("com.obbevik.christiannodal.broadcast.POSITION_CHANGED");
        // The position is read from the player after the seek, not taken from the request.
        intent.putExtra("com.obbevik.christiannodal.extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // GAIN resumes only a pause that a transient loss caused; a track the user paused stays
        // paused.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume) {
                autoResume = false;
                resume();
            }
        } else if (state == PlaybackState.Playing) {
            // Only a transient loss (a call, a notification sound) resumes on its own later.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            pause();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the playlist so code holding only the playlist can read
            // it.
            playlist.playbackState = newState;
        }
        // The notification follows the state before the broadcast goes out.
        updateNotification();
        Intent intent = new Intent("com.obbevik.christiannodal.broadcast.STATE_CHANGED");
        intent.putExtra("com.obbevik.christiannodal.extra.STATE", newState.name());
        // PLAYER_TYPE is always 0 from this player.
        intent.putExtra("com.obbevik.christiannodal.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.obbevik.christiannodal.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.obbevik.christiannodal.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added so receivers whose filters name that category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The service is in the foreground, with an ongoing notification that opens the playlist's
     * screen, while it plays, and leaves it otherwise.
     */
    private void updateNotification() {
        // Preparing, Paused and Stopped all leave the foreground and remove the notification.
        if (state != PlaybackState.Playing) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.activityClassName != null) {
            // The screen is named by the playlist's class name; SINGLE_TOP reuses it when it is
            // already on top, and fromNotification tells it how it was opened.
            Intent intent = new Intent().setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        Notification notification = builder.build();
        // The same notification id is used every time, so each change to Playing replaces the
        // earlier notification.
        startForeground(R.id.audio_player_notification, notification);
    }
}
