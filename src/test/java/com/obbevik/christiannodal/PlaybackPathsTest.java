/*
 * Drives AudioService through Audio626287's track list and through a hand-built PendingIntent, to
 * check two service paths. In the first, a network track whose data source always throws is
 * retried and then reported as a stopped track with an error title. In the second, a play request
 * names a playlist the service does not hold, so the service must obtain that playlist through the
 * supplied load PendingIntent before playing. Each step is followed by host.run(), so started
 * services and main-thread work are delivered before the assertions.
 */
package com.obbevik.christiannodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obbevik.christiannodal.AudioService.PlaybackState;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 3, the service's own branches under the screens: a network track that keeps failing,
 * and the downloader's autoplay for a playlist the service does not hold.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackPathsTest {

    /**
     * A fresh Host for each test instance also resets LocalBroadcastManager, so receivers
     * registered in earlier tests are gone.
     */
    private final Host host = new Host();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source reports 5000 ms. Only a source that is given an exception fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The service is fetched before any screen opens, so its binder is registered and the
        // screen's bindService receives the real one.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Host never destroys the services it builds, so the test calls onDestroy itself.
        service.onDestroy();
    }

    private Audio626287 open287() throws Exception {
        Audio626287 screen = Robolectric.buildActivity(Audio626287.class).setup().get();
        host.run();
        return screen;
    }

    private void tap(Audio626287 screen, int index) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out, so
        // the index must fall within the rows shown after setup.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    @Test
    public void failingNetworkTrackIsRetriedThenReported() throws Exception {
        // setDataSource with this source throws every time, so each retry fails as well.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/evening.ogg"), new IOException());
        Audio626287 screen = open287();
        tap(screen, 2);
        // The service gives up after three retries. The screen then shows the failure in its title
        // and offers play again.
        assertEquals(3, service.retryCount);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Evening Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloaderAutoplayLoadsItsPlaylistThenPlays() throws Exception {
        // Screen 2 expands and saves its playlist; then screen 1 plays its own.
        ActivityController<Audio626290> other = Robolectric.buildActivity(Audio626290.class).setup();
        host.run();
        // Screen 2 is paused and stopped but never destroyed, after its expansion and save have
        // been delivered by the run above.
        other.pause().stop();
        host.run();
        tap(open287(), 0);
        // The service now holds screen 1's playlist, so the autoplay below names a playlist id
        // that differs from the one it holds.
        assertEquals("Audio626287/playlist_0", service.getPlaylist().playlistId);

        autoplayHymnThree();
    }

    /** Screen 2, still open, expands its playlist again when the saved file is gone. */
    @Test
    public void downloaderAutoplayPlaysFromThePlaylistExpandedInPlaceOfAMissingFile() throws Exception {
        // The controller is not kept; screen 2 simply stays resumed for the whole test.
        Robolectric.buildActivity(Audio626290.class).setup();
        host.run();
        tap(open287(), 0);
        // assertTrue makes the test fail outright if no file was saved, instead of passing on a
        // file that never existed.
        assertTrue(host.app.getFileStreamPath("Audio626290_playlist.json").delete());

        autoplayHymnThree();
    }

    /** A download from screen 2 finishes: its autoplay intent, as screen 2 builds it. */
    private void autoplayHymnThree() throws Exception {
        // The intent is explicit and names AudioService, so Host.run can route it by its
        // component.
        Intent play = new Intent("com.obbevik.christiannodal.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.obbevik.christiannodal.extra.TRACK_INDEX", 2);
        play.putExtra("com.obbevik.christiannodal.extra.PLAYLIST_ID", "Audio626290/playlist_2");
        play.putExtra("com.obbevik.christiannodal.extra.PLAYLIST_MANAGER_PREFIX", Audio626290_PlaylistManager.getActionPrefix());
        play.putExtra("com.obbevik.christiannodal.extra.TITLE", "Hymn Three");
        // The load request travels as a PendingIntent that the service can send itself. Request
        // code 1 keeps it distinct from the play PendingIntent below, which uses code 2.
        play.putExtra("com.obbevik.christiannodal.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio626290_PlaylistManager.createLoadIntent(host.app, "Audio626290_playlist.json"), 0));
        // Sending queues a started-service intent in the shadow application. host.run delivers it,
        // together with any load request the service sends in turn.
        PendingIntent.getService(host.app, 2, play, 0).send();
        host.run();

        // Playing state and the title "Hymn Three" at index 2 are only reachable once the playlist
        // with id playlist_2 has been loaded.
        assertEquals("Audio626290/playlist_2", service.getPlaylist().playlistId);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Hymn Three", service.getCurrentItem().title);
    }
}
