/*
 * Checks the playlist managers' load, expand, save and cancel paths. It records every broadcast
 * they send and compares that record with the saved JSON files and the titles shown on screen.
 * Screens are opened and closed through ActivityController, with host.run() in between. run()
 * clears the record first, so each assertion sees only the broadcasts of the latest step.
 * Audio626287's manager is instead driven with hand-built LOAD and EXPAND intents after its loaded
 * playlist has been seeded. File state carries across loop iterations within a test: editSavedFile
 * and raw writes change the saved files, and readAssetsFrom swaps the assets that later expansions
 * read.
 */
package com.obbevik.christiannodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Issue 6: loading, expanding and saving playlists through the three playlist managers, on the two
 * screens with an expandable entry (opened as the launcher would) and on Audio626287's manager,
 * sent the same requests directly (its screen's list is plain) with Audio626290's arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One day in milliseconds, 86,400,000. It serves as the load request's maximum age and as the
     * offset for dating a file as old.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String FILE_287 = "Audio626287_playlist.json";
    /**
     * The titles each screen should show after expansion. Audio626287's manager also yields HYMNS,
     * because it is sent Audio626290's arrays.
     */
    private static final List<String> HYMNS = Arrays.asList("Hymn One", "Hymn Two", "Hymn Three");
    private static final List<String> BALLADS = Arrays.asList("Ballad One", "Ballad Two", "Ballad Three");
    /**
     * The screens with an expandable entry, which most tests open in a loop; titles() maps each
     * one to its expected list.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio626290.class, Audio626546.class);

    private final Host host = new Host();
    /** The managers' broadcasts: last word of the action and the STATUS extra, e.g. "ERROR ERROR_EXPANDING" */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The service is created first, so the screens' bindService receives its binder.
        host.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        // With the default category in the filter, broadcasts that carry it also match; broadcasts
        // without any category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : new String[] {"Audio626287", "Audio626290", "Audio626546"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // One action for each screen and event; for example, the ERROR action of
                // Audio626290's manager.
                filter.addAction("com.obbevik.christiannodal." + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // One status key, taken from Audio626287's constant, serves all three managers
                // here.
                String status = intent.getStringExtra(Audio626287_PlaylistManager.EXTRA_STATUS);
                // The regex keeps only the text after the last dot. An ERROR action with status
                // ERROR_EXPANDING is therefore recorded as "ERROR ERROR_EXPANDING", and an action
                // with no status as the bare word.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void firstOpeningShowsTheExpandedTracksAndLeavesTheSavedFile() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            ActivityController<? extends Activity> screen = open(s);
            // On a first open there is no file, so the manager expands from assets and saves, in
            // that order.
            assertEquals(list("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(titles(s), shownTitles(screen));
            assertEquals(titles(s), savedTitles(file(s)));
            close(screen);
        }
        broadcasts.clear();
        expand287();
        assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // Audio626287 was sent Audio626290's arrays, so its saved file holds HYMNS.
        assertEquals(HYMNS, savedTitles(FILE_287));
    }

    @Test
    public void openingAgainWithinADayLoadsTheSavedFileWithoutExpanding() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            close(open(s));
            // An age of 0 dates the file to now, well within the day. The "Saved" title shows that
            // the file, not the assets, was read.
            editSavedFile(file(s), 0);
            ActivityController<? extends Activity> screen = open(s);
            assertEquals(list("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals("Saved", shownTitles(screen).get(0));
            close(screen);
        }
        expand287();
        editSavedFile(FILE_287, 0);
        // The LOAD request carries DAY as its maximum age, so a file dated now is loaded.
        send(load287());
        assertEquals(list("PLAYLIST_LOADED"), broadcasts);
        // getLoadedPlaylist is static and holds the manager's result after the request has been
        // handled.
        assertEquals("Saved", Audio626287_PlaylistManager.getLoadedPlaylist().getTrack(0).title);
    }

    @Test
    public void refreshExpandsAgain() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            close(open(s));
            editSavedFile(file(s), 0);
            ActivityController<? extends Activity> screen = open(s);
            // refresh selects the item without a run, so the expanded action view can be checked
            // while the expansion is still queued.
            refresh(screen);
            assertTrue(refreshItem(screen).isActionViewExpanded());
            run();
            assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertFalse(refreshItem(screen).isActionViewExpanded());
            assertEquals(titles(s), shownTitles(screen));
            assertEquals(titles(s), savedTitles(file(s)));
            close(screen);
        }
        expand287();
        editSavedFile(FILE_287, 0);
        send(load287());
        // Expanding again after the load overwrites the edited title in the file.
        expand287();
        assertEquals(HYMNS, savedTitles(FILE_287));
    }

    /** The expansion reads the playlist file from assets that lack it. */
    /** The refreshed list takes the place in it of the track that plays, in either order. */
    @Test
    public void refreshWhilePlayingKeepsThePlayingTrackCurrent() throws Exception {
        // Tracks must be playable so that one is Playing when the refresh arrives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioService service = host.service(AudioService.class);
        for (Class<? extends Activity> s : SCREENS) {
            ActivityController<? extends Activity> screen = open(s);
            // Each screen is checked first in order and then shuffled. Shuffle stays on after the
            // second pass.
            for (boolean shuffle : new boolean[] {false, true}) {
                if (shuffle) {
                    screen.get().findViewById(R.id.indicator_shuffle).performClick();
                    run();
                }
                RecyclerView list = screen.get().findViewById(R.id.recycler);
                // Row 2 is tapped in whatever order the list shows, so under shuffle it may be any
                // track.
                list.findViewHolderForAdapterPosition(2).itemView.performClick();
                run();
                AudioItem playing = service.getCurrentItem();
                refresh(screen);
                run();
                // After the refresh, the playlist's current track must still be the one that was
                // playing.
                assertTrue(AudioItem.isSameTrack(playing, service.getPlaylist().getCurrentTrack()));
            }
            close(screen);
        }
    }

    @Test
    public void unreadablePlaylistFileEndsInErrorExpandingWithTheProgressHidden() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            ActivityController<? extends Activity> screen = open(s);
            refresh(screen);
            // System resources' assets lack the app's playlist file, so the queued expansion
            // cannot read it.
            readAssetsFrom(Resources.getSystem().getAssets(), null);
            run();
            assertEquals(list("ERROR ERROR_EXPANDING"), broadcasts);
            assertFalse(refreshItem(screen).isActionViewExpanded());
            // When expansion fails, the list shown before the refresh is kept.
            assertEquals(titles(s), shownTitles(screen));
        }
        // Audio626287's manager is seeded with a playlist before EXPAND, as expand287 does.
        Audio626287_PlaylistManager.setLoadedPlaylist(seed287());
        readAssetsFrom(Resources.getSystem().getAssets(), null);
        send(expandIntent287());
        assertEquals(list("ERROR ERROR_EXPANDING"), broadcasts);
        // No file is written when expansion fails, even though the request asks for a save.
        assertFalse(host.app.getFileStreamPath(FILE_287).exists());
    }

    @Test
    public void unreadableSavedFileEndsInErrorLoadingAndIsExpandedAfresh() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            close(open(s));
            // Overwrites the saved JSON with text that does not parse.
            Files.write(host.app.getFileStreamPath(file(s)).toPath(), "not a playlist".getBytes("UTF-8"));
            ActivityController<? extends Activity> screen = open(s);
            assertEquals(list("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(titles(s), shownTitles(screen));
            close(screen);
        }
        expand287();
        Files.write(host.app.getFileStreamPath(FILE_287).toPath(), "not a playlist".getBytes("UTF-8"));
        send(load287());
        // For Audio626287 only the failed load is expected, because no screen follows it with an
        // expansion.
        assertEquals(list("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts);
    }

    @Test
    public void savedFileOlderThanADayIsExpandedAfresh() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            close(open(s));
            // Dated two days back, which is past the one-day limit.
            editSavedFile(file(s), 2 * DAY);
            ActivityController<? extends Activity> screen = open(s);
            assertEquals(list("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
            assertEquals(titles(s), shownTitles(screen));
            // The fresh save carries a timestamp newer than one day ago.
            assertTrue(saved(file(s)).getLong("timestamp") > System.currentTimeMillis() - DAY);
            close(screen);
        }
        expand287();
        editSavedFile(FILE_287, 2 * DAY);
        send(load287());
        assertEquals(list("PLAYLIST_NOT_LOADED STALE"), broadcasts);
    }

    @Test
    public void cancelDuringAnExpansionEndsInCancelledExpanding() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            ActivityController<? extends Activity> screen = open(s);
            // The file is edited so the test can show that a cancelled expansion leaves the saved
            // file unchanged.
            editSavedFile(file(s), 0);
            refresh(screen);
            // The EXPAND intent queued by refresh is removed from the queue, so host.run never
            // delivers it a second time.
            cancelDuring(shadowOf(host.app).getNextStartedService());
            assertEquals(list("ERROR CANCELLED_EXPANDING"), broadcasts);
            assertEquals("Saved", savedTitles(file(s)).get(0));
        }
        Audio626287_PlaylistManager.setLoadedPlaylist(seed287());
        cancelDuring(expandIntent287());
        assertEquals(list("ERROR CANCELLED_EXPANDING"), broadcasts);
        // Cancelling before the save means no file is written for Audio626287.
        assertFalse(host.app.getFileStreamPath(FILE_287).exists());
    }

    @Test
    public void expansionAfterACancelEndsInCancelledExpandingOnly() throws Exception {
        for (Class<? extends Activity> s : SCREENS) {
            ActivityController<? extends Activity> screen = open(s);
            refresh(screen);
            // peek leaves the EXPAND intent queued, so run() delivers it after the CANCEL.
            Intent expand = shadowOf(host.app).peekNextStartedService();
            cancel(expand);
            run();
            // A CANCEL sent before EXPAND makes the later expansion report only that it was
            // cancelled, with no PLAYLIST_EXPANDED or PLAYLIST_SAVED.
            assertEquals(list("ERROR CANCELLED_EXPANDING"), broadcasts);
        }
        Audio626287_PlaylistManager.setLoadedPlaylist(seed287());
        cancel(expandIntent287());
        send(expandIntent287());
        assertEquals(list("ERROR CANCELLED_EXPANDING"), broadcasts);
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> screen) throws Exception {
        // setup() creates, starts and resumes the screen, and run then delivers the requests it
        // made while opening.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        run();
        return controller;
    }

    private void close(ActivityController<? extends Activity> screen) throws Exception {
        // The full teardown is delivered before the next screen in a loop opens.
        screen.pause().stop().destroy();
        run();
    }

    /** Delivers the requests and broadcasts the app makes, collecting the broadcasts anew. */
    private void run() throws Exception {
        // Clearing before delivery means the assertions after a step see only that step's
        // broadcasts.
        broadcasts.clear();
        host.run();
    }

    private void send(Intent request) throws Exception {
        // startService queues the intent in the shadow application, and host.run routes it by its
        // component.
        host.app.startService(request);
        run();
    }

    private static void refresh(ActivityController<? extends Activity> screen) {
        // onOptionsItemSelected must return true, showing that the screen handled refresh.
        assertTrue(screen.get().onOptionsItemSelected(refreshItem(screen)));
    }

    private static MenuItem refreshItem(ActivityController<? extends Activity> screen) {
        // Read from the shadow's options menu, which exists once setup has created it.
        return shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
    }

    /** Handles EXPAND on a worker thread and, while it reads the playlist file, sends CANCEL on the main thread. */
    private void cancelDuring(Intent expand) throws Exception {
        // reading signals that the worker has reached the asset read. cancelled releases the
        // worker after CANCEL has been delivered, so CANCEL lands in the middle of the expansion.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        readAssetsFrom(host.app.getAssets(), () -> {
            reading.countDown();
            try {
                // Waits at most 10 s; if the wait times out, the expansion simply continues.
                cancelled.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The same cached manager receives both EXPAND and CANCEL, so the worker can see whatever
        // state CANCEL sets.
        IntentService manager = host.service(Class.forName(expand.getComponent().getClassName()).asSubclass(IntentService.class));
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent runs on its own thread, as it would inside an IntentService, so the main
        // thread can call onStartCommand in the meantime.
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(manager, expand);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // Fails if the worker has not reached the asset read within 10 s.
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        cancel(expand);
        cancelled.countDown();
        // After a bounded join, the record is cleared and the main looper idled, so the record
        // holds exactly the broadcasts the worker queued.
        worker.join(10000);
        broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends CANCEL to the manager that handles <code>expand</code>, on the main thread, as Android does. */
    private void cancel(Intent expand) throws Exception {
        IntentService manager = host.service(Class.forName(expand.getComponent().getClassName()).asSubclass(IntentService.class));
        // CANCEL's action is EXPAND's action with that word replaced. It is sent to the manager's
        // own class.
        manager.onStartCommand(new Intent(expand.getAction().replace("EXPAND", "CANCEL"), null, host.app, manager.getClass()), 0, 99);
    }

    /**
     * Expansions read playlist files through the context of the latest builder made; those after
     * this one read them from <code>assets</code>, after running <code>first</code>.
     */
    private void readAssetsFrom(AssetManager assets, Runnable first) {
        // Constructing a PlaylistBuilder with this wrapper is the whole effect; the builder itself
        // is discarded.
        new Playlist.PlaylistBuilder(new ContextWrapper(host.app) {
            @Override
            public Context getApplicationContext() {
                // Returning the wrapper keeps the getAssets override in use for any code that asks
                // for the application context.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                // first runs on every getAssets call, on the calling thread, which is how
                // cancelDuring holds the worker.
                if (first != null) {
                    first.run();
                }
                return assets;
            }
        });
    }

    private static List<String> shownTitles(ActivityController<? extends Activity> screen) {
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Titles are read from the adapter's items rather than from the views, so rows that have
        // not been laid out are counted too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TrackListAdapter) list.getAdapter()).getItemAt(i).title);
        }
        return titles;
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }

    private static List<String> titles(Class<? extends Activity> screen) {
        // Any screen other than Audio626290 maps to BALLADS.
        return screen == Audio626290.class ? HYMNS : BALLADS;
    }

    private static String file(Class<? extends Activity> screen) {
        // For example, Audio626290 gives Audio626290_playlist.json.
        return screen.getSimpleName() + "_playlist.json";
    }

    // Audio626287's manager, sent the requests its screen sends

    private Playlist seed287() {
        // Only the id is set. The result is installed as the manager's loaded playlist before
        // EXPAND.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "Audio626287/playlist_0";
        return builder.build();
    }

    private Intent expandIntent287() {
        // Points Audio626287's manager at Audio626290's four arrays and asks it to save the result
        // to FILE_287.
        return new Intent(Audio626287_PlaylistManager.ACTION_EXPAND, null, host.app, Audio626287_PlaylistManager.class)
                .putExtra(Audio626287_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio626290_track_files)
                .putExtra(Audio626287_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio626290_track_titles)
                .putExtra(Audio626287_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio626290_track_descriptions)
                .putExtra(Audio626287_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio626290_track_types)
                .putExtra(Audio626287_PlaylistManager.EXTRA_FILENAME, FILE_287)
                .putExtra(Audio626287_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private void expand287() throws Exception {
        Audio626287_PlaylistManager.setLoadedPlaylist(seed287());
        send(expandIntent287());
    }

    private Intent load287() {
        return new Intent(Audio626287_PlaylistManager.ACTION_LOAD, null, host.app, Audio626287_PlaylistManager.class)
                .putExtra(Audio626287_PlaylistManager.EXTRA_FILENAME, FILE_287)
                .putExtra(Audio626287_PlaylistManager.EXTRA_MAX_AGE, DAY);
    }

    // The saved files

    private JSONObject saved(String file) throws Exception {
        // The files live in the app's private files directory and are read and written as UTF-8
        // JSON.
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(file).toPath()), "UTF-8"));
    }

    private List<String> savedTitles(String file) throws Exception {
        // Expects a top-level "tracks" array whose items each carry a "title".
        JSONArray tracks = saved(file).getJSONArray("tracks");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            titles.add(tracks.getJSONObject(i).getString("title"));
        }
        return titles;
    }

    /** Renames the first saved track "Saved" and dates the file <code>age</code> back. */
    private void editSavedFile(String file, long age) throws Exception {
        JSONObject json = saved(file);
        json.getJSONArray("tracks").getJSONObject(0).put("title", "Saved");
        // timestamp is wall-clock milliseconds, so an age of 2 * DAY places the file two days
        // back.
        json.put("timestamp", System.currentTimeMillis() - age);
        // try-with-resources closes the stream before the next read of the file.
        try (FileOutputStream out = new FileOutputStream(host.app.getFileStreamPath(file))) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
