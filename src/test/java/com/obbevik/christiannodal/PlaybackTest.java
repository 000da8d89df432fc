/*
 * Runs the same interaction checks against each of the three audio screens, parameterised by
 * activity class. Row taps, the play, pause, next and previous buttons, the seek bar, the options
 * menu and the repeat and shuffle indicators are each followed by host.run(). The results are then
 * checked both on the service's state and on the screen's views. setUp obtains the service before
 * building the screen, so the screen's bindService receives the real binder. play(ms) advances the
 * main looper clock, which moves the shadow player's position and fires timed callbacks such as
 * the end of a track.
 */
package com.obbevik.christiannodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obbevik.christiannodal.AudioService.PlaybackState;
import com.obbevik.christiannodal.Playlist.RepeatMode;
import com.obbevik.christiannodal.Playlist.ShuffleMode;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Issue 3: on each audio screen, the track list and the controls drive AudioService, and the
 * service's broadcasts drive the controls. The screen and the service are the real ones, joined
 * by Host as Android would; ShadowMediaPlayer plays every data source as a track of DURATION ms.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Every track reports this length. 5000 ms therefore shows as 0:05, and a wait of DURATION +
     * 100 always passes a track's end.
     */
    private static final int DURATION = 5000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each inner array is one constructor argument, and the name pattern labels each run by
        // its class.
        return Arrays.asList(new Object[][] {{Audio626287.class}, {Audio626290.class}, {Audio626546.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * Built per test instance, so each parameterised run starts with a new service map and a new
     * broadcast manager.
     */
    private final Host host = new Host();
    private AudioService service;
    private Activity activity;

    public PlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        service = host.service(AudioService.class);
        // host.run() after setup delivers whatever the screen started while opening, so each test
        // begins from a settled state.
        activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    private void tap(int index) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows that are off screen have no view holder. Scrolling and then idling lays the row out
        // before it is clicked.
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void play(int millis) throws Exception {
        // Advancing the clock by millis runs every delayed main-thread message due in that window,
        // including the player's completion once the time passes a track's end.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private int color(int id) {
        // The indicators are tinted with a PorterDuffColorFilter. Comparing the colour before and
        // after a change tells active from inactive without knowing the actual colours.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private int trackCount() {
        return service.getPlaylist().getTrackCount();
    }

    /** The shadow player's clock moves a few milliseconds while the screen works. */
    private static void assertNear(int expected, int position) {
        // Accepts positions from expected up to 99 ms later, never earlier; for example, an
        // expected 3000 allows 3000 through 3099.
        assertTrue(expected + " ~ " + position, position >= expected && position < expected + 100);
    }

    private void assertPlaying(int index) {
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        // Index and item are checked separately, so a matching index with a different loaded item
        // still fails.
        assertTrue(AudioItem.isSameTrack(service.getPlaylist().getTrack(index), service.getCurrentItem()));
        assertEquals(service.getCurrentItem().title, text(R.id.track_title));
    }

    @Test
    public void tappedTrackPlays() throws Exception {
        tap(1);
        assertPlaying(1);
        assertFalse(text(R.id.track_title).isEmpty());
        // The seek bar's maximum is the track length in ms, as reported by the media-info
        // provider.
        assertEquals(DURATION, seekBar().getMax());
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The notification is looked up by its id. Its content intent must reopen the screen class
        // that started playback, and that class differs for each parameter.
        Notification playing = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_player_notification);
        assertEquals(screen.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseBlinksAndPlayResumes() throws Exception {
        tap(0);
        play(1000);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // This position is taken while paused. It must not move while time passes below.
        int position = service.getCurrentPosition();
        // After 600 ms the time view is hidden and after 1100 ms it is shown again, which checks
        // that it blinks rather than holding a fixed state.
        play(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        play(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(position, service.getCurrentPosition());

        click(R.id.play);
        assertPlaying(0);
        // Resuming continues from the paused position, allowing for the player's small clock
        // drift.
        assertNear(position, service.getCurrentPosition());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void nextAndPreviousChangeTrack() throws Exception {
        tap(0);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
    }

    @Test
    public void menuStopResetsControls() throws Exception {
        tap(0);
        play(2000);
        menu(R.id.stop);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // Stop resets the progress, the elapsed time and the title, not only the state.
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void movingSeekBarSeeks() throws Exception {
        tap(0);
        // The listener is called directly with fromUser set to true, as a drag would call it. 3000
        // ms is shown as 0:03.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
        host.run();
        assertNear(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeModeIconPreferenceAndPlayback() throws Exception {
        // Read before any change, while repeat is off, as the reference for the later tints.
        int inactive = color(R.id.indicator_repeat);
        // The screens store their modes in these preferences, and the assertions read back the
        // stored enum names.
        android.content.SharedPreferences modes =
                host.app.getSharedPreferences("com.obbevik.christiannodal.AudioActivity", Context.MODE_PRIVATE);

        // Repeat button: OFF -> ONE_TRACK; the track plays again when it ends
        click(R.id.indicator_repeat);
        assertEquals(RepeatMode.ONE_TRACK, service.getCurrentRepeatMode());
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertNotEquals(inactive, color(R.id.indicator_repeat));
        tap(0);
        // Waiting DURATION + 100 ms passes the end of a 5000 ms track, so completion has run by
        // the time of the assertion.
        play(DURATION + 100);
        assertPlaying(0);

        // Menu: all songs; the last track wraps to the first
        menu(R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, service.getCurrentRepeatMode());
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // The last index comes from the service's playlist, so the test fits each screen's track
        // count.
        int last = trackCount() - 1;
        tap(last);
        play(DURATION + 100);
        // Under ALL_TRACKS, finishing the last track starts index 0.
        assertPlaying(0);

        // Menu: off; playback stops after the last track
        menu(R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, service.getCurrentRepeatMode());
        assertEquals(inactive, color(R.id.indicator_repeat));
        tap(last);
        play(DURATION + 100);
        // With repeat off, finishing the last track stops playback instead of wrapping to the
        // first.
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());

        // Shuffle button and menu
        int shuffleOff = color(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SHUFFLE, service.getCurrentShuffleMode());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // With shuffle on, every shown row must still match the adapter's item at that position,
        // so the list displays the order the adapter holds.
        for (int i = 0; i < trackCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(((TrackListAdapter) list.getAdapter()).getItemAt(i).title,
                    ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText());
        }
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertNotEquals(shuffleOff, color(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, service.getCurrentShuffleMode());
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(shuffleOff, color(R.id.indicator_shuffle));
    }

    @Test
    public void shareSendsListeningTo() throws Exception {
        tap(0);
        menu(R.id.share);
        // Share starts an ACTION_SEND activity. Its text must begin with listening_to formatted
        // with the current title, and anything may follow.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, service.getCurrentItem().title)));
    }
}
