/*
 * Runs every test once per audio screen class, driving the real activity under Robolectric to
 * check what its track info dialog shows for an asset, for a stream whose StubServer answers, and
 * for a stream with no server. setUp builds the activity, calls host.run, makes sure one row
 * carries the STREAM uri and makes AsyncTask work run inline; tearDown restores any converted row
 * and stops a started server. Each test goes through trackInfo, which long-presses a row and
 * clicks the menu entry, then reads dialog sections with shown and private activity state with
 * field.
 */
package com.obbevik.christiannodal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stub.StubServer;

/**
 * Issue 4: on each audio screen, long press on a track, then "Track info", shows what is known of
 * the track: the metadata of an asset, the status the stream's server (the stub server) reports,
 * or only title and description when the server is down. The track-info tasks run on an executor
 * the test controls.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * track(STREAM) finds a screen's own stream row only when its uri equals this exact string,
     * and the tests start their StubServer on the same port 8765.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    /**
     * name = "{0}" labels each run with the screen class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Simple names of activity classes; setUp prefixes the package and loads them with
        // Class.forName, so a renamed screen fails there with ClassNotFoundException.
        return Arrays.asList(new Object[][] {{"Audio626287"}, {"Audio626290"}, {"Audio626546"}});
    }

    private final String screen;
    private final Host host = new Host();
    /**
     * Collects AsyncTask runnables once the cancel test swaps the executor to held::add, so they
     * run only when that test calls them.
     */
    private final List<Runnable> held = new ArrayList<>();
    private Activity activity;
    private AudioItem stream;
    /**
     * oldType and oldUri hold the first row's values when setUp converts it; oldUri stays null
     * otherwise, and tearDown uses that as its sign that nothing was changed.
     */
    private AudioItem.TrackType oldType;
    private String oldUri;
    private StubServer server;

    public TrackInfoTest(String screen) {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        host.service(AudioService.class);
        // Class.forName returns Class<?>, hence the unchecked cast; setup() takes the activity
        // through create, start and resume.
        activity = Robolectric.buildActivity((Class<Activity>) Class.forName("com.obbevik.christiannodal." + screen))
                .setup().get();
        host.run();
        // Audio626287 lists a stream last; the other screens list only assets, so their first track is made one.
        stream = item(track(STREAM));
        // track gives -1 when no row has the STREAM uri, and item(-1) gives null.
        if (stream == null) {
            stream = item(0);
            oldType = stream.type;
            oldUri = stream.uri;
            stream.type = AudioItem.TrackType.STREAM;
            stream.uri = STREAM;
        }
        // Runnable::run executes each task's work on the calling thread at once, so nothing waits
        // on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The converted item is changed in place, so its type and uri are put back here.
        if (oldUri != null) {
            stream.type = oldType;
            stream.uri = oldUri;
        }
        // Only tests that start a server set this; stopping it releases port 8765 before the next
        // test binds it again.
        if (server != null) {
            server.stop();
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int index) {
        // A negative index yields null instead of reaching the adapter, so item(track(uri)) is
        // null when the uri is absent.
        return index < 0 ? null : ((TrackListAdapter) list().getAdapter()).getItemAt(index);
    }

    /**
     * Linear scan returning the first row whose uri equals the given one, or -1.
     */
    private int track(String uri) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++)
            if (item(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** Long press on the track's row and choose "Track info" in its context menu. */
    private void trackInfo(AudioItem item) throws Exception {
        // Android prepares a managed dialog on every showDialog; Robolectric only when it creates
        // one, so the info dialog of an earlier request is dropped first.
        activity.removeDialog(2);
        int index = track(item.uri);
        // Scrolling and then idling the main looper lets the RecyclerView lay out the row, so
        // findViewHolderForAdapterPosition finds a holder even for a row that started offscreen.
        list().scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        // performLongClick returns true only when a long-click listener handled it, so a row
        // without one fails here.
        assertTrue(list().findViewHolderForAdapterPosition(index).itemView.performLongClick());
        // The context menu is taken to be the latest AlertDialog; every entry whose label equals
        // the "Track info" string gets clicked.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItemAtPosition(i).toString().equals(activity.getString(R.string.audio_context_menu_track_info)))
                shadowOf(menu).performItemClick(i);
        host.run();
    }

    /** The text shown in a section of the showing track info dialog, or null if the section is hidden. */
    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        // GONE and INVISIBLE both count as hidden and give null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private Object field(String name) throws Exception {
        // getDeclaredField looks only at the screen class itself, not its superclasses, so a field
        // declared higher up gives NoSuchFieldException.
        java.lang.reflect.Field f = activity.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    @Test
    public void assetShowsItsMetadata() throws Exception {
        // After setUp a converted screen has the stream at index 0, so index 1 is the asset;
        // Audio626287 lists its stream last, so index 0 is an asset there.
        AudioItem asset = item(track(STREAM) == 0 ? 1 : 0);
        AssetFileDescriptor afd = activity.getAssets().openFd("audio/" + asset.uri);
        // The key ignores the descriptor and uses only the offset, so a descriptor the app opens
        // separately for the same asset, with the same start offset, maps to the same metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        trackInfo(asset);

        assertEquals(asset.title, shown(R.id.title_text));
        assertEquals("Ann Artist", shown(R.id.artist_text));
        assertEquals("First Album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals(asset.description, shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void streamShowsTheServersStatus() throws Exception {
        server = StubServer.start(8765, new File("stubs/server/www"));
        // Fields in order: 3 listeners, status 1 (online), peak 10, max 50, 2 unique, 128 kbps,
        // and a title whose comma and ampersand must survive the status page intact.
        StubServer.setStatus(3, 1, 10, 50, 2, 128, "Song, & more");
        trackInfo(stream);
        // The expected texts are joined with the platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals(stream.title + nl + nl + "Song, & more", shown(R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 3 (2 unique)" + nl + "Peak listeners: 10" + nl
                + "Maximum listeners: 50" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));

        // Status 0 must read "offline", and an empty song title leaves the title section as the
        // track title alone, with no blank lines.
        StubServer.setStatus(7, 0, 12, 40, 5, 64, "");
        trackInfo(stream);
        assertEquals(stream.title, shown(R.id.title_text));
        assertEquals("Server is offline" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 12" + nl
                + "Maximum listeners: 40" + nl + "Bitrate: 64 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void streamWhoseServerIsDownShowsTitleAndDescriptionAndIsNotAskedAgain() throws Exception {
        // No server is running yet, so the status request fails and the activity records the uri
        // in lastBadHtml.
        trackInfo(stream);
        assertEquals(stream.title, shown(R.id.title_text));
        assertEquals(stream.description, shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
        assertEquals(STREAM, field("lastBadHtml"));

        // Remembered as bad: even with the server up, the next request does not fetch the status.
        server = StubServer.start(8765, new File("stubs/server/www"));
        trackInfo(stream);
        assertEquals(stream.title, shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // Queuing the task's work instead of running it keeps the progress dialog up and
        // trackInfoTask set while they are checked.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(stream);
        TrackInfoTask task = (TrackInfoTask) field("trackInfoTask");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing() && task != null);

        // Cancelling before the queued work runs is the point: running it first would let the task
        // finish normally and close the dialog on its own.
        progress.cancel();
        held.forEach(Runnable::run);
        host.run();

        assertTrue(task.isCancelled());
        assertNull(field("trackInfoTask"));
        // getShownDialogs includes every dialog shown so far, the context menu too, and none may
        // still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse(dialog.isShowing());
    }
}
