/*
 * Checks that choosing a track's ringtone, notification or alarm entry on each screen sets that
 * default sound through the app's own screens and services, which Host starts and runs. setUp
 * opens the MediaStore to insert recording and listens for the service's local broadcasts,
 * collecting their action suffixes in results. open, menu and choose drive a screen: build it,
 * long-press a row, click the entry and run Host. assertSet then reads the outcome back from the
 * default-sound setting, the recorded inserts, the written file and results. Tests that change
 * permissions, settings or results must reset them before the next screen, since the Host,
 * resolver and results persist across screens within a test.
 */
package com.obbevik.christiannodal;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Issue 5: a track's menu entries set it as ringtone, notification or alarm sound through
 * SetRingtoneService, once write-settings and storage permission are granted. The screens, the
 * system's menu, dialogs and result routing and the service are the real ones (Host joins them).
 * MediaStore: Robolectric's FakeMediaProvider is the scoped storage of apps targeting API 29+,
 * which refuses _data; this app targets 28 and has legacy storage, so the test takes it away and
 * the ContentResolver records each insert, answering the n-th with EXTERNAL_CONTENT_URI/n.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Simple class names of the screens under test; open prefixes them with the package to load
     * the activity.
     */
    private static final String[] SCREENS = {"Audio626287", "Audio626290", "Audio626546"};
    /**
     * The order matters: eachScreenSetsEachTypeFromTheTrackMenu pairs index i here with index i of
     * its folder array.
     */
    private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    /**
     * Prefix shared by both broadcast actions; the receiver strips it, so results holds only
     * "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.obbevik.christiannodal.SetRingtoneService.";

    private Host host;
    /**
     * Filled by the broadcast receiver in the order the service reports; assertSet reads its last
     * element and other tests read it whole.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering null under the MediaStore authority removes the default provider, so inserts
        // fall to the shadow resolver that records them and numbers the answers.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // Started before any screen opens, so each screen finds its audio service already running.
        host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix after PREFIX so assertions compare short names such as
                // "ERROR".
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    private Activity open(String screen) throws Exception {
        Activity activity = Robolectric.buildActivity(
                (Class<Activity>) Class.forName("com.obbevik.christiannodal." + screen)).setup().get();
        // Lets work the screen started during setup finish before the test touches its list.
        host.run();
        return activity;
    }

    /** Long-presses row {@code index} and returns the menu the screen shows for it. */
    private static ListView menu(Activity activity, int index) {
        // A row has a view holder only once it is laid out, so the row is scrolled into view and
        // the main looper idled before the long press.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewHolderForAdapterPosition(index).itemView.performLongClick());
        // The long press is expected to show an AlertDialog; its list view holds the menu entries
        // as MenuItems, which titles reads.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static List<CharSequence> titles(ListView menu) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private String entry(int type) {
        // Any type that is neither ringtone nor notification maps to the alarm entry, so
        // TYPE_ALARM takes the last branch.
        return host.app.getString(type == TYPE_RINGTONE ? R.string.audio_context_menu_ringtone
                : type == TYPE_NOTIFICATION ? R.string.audio_context_menu_notification_sound
                : R.string.audio_context_menu_alarm_sound);
    }

    /** Chooses the type's entry in row {@code index}'s menu, then lets the started services run. */
    private void choose(Activity activity, int index, int type) throws Exception {
        ListView menu = menu(activity, index);
        // indexOf returns -1 when the entry is absent, as when there is no telephony for the
        // ringtone; the next assertion fails with the entry's text as its message.
        int position = titles(menu).indexOf(entry(type));
        assertTrue(entry(type), position >= 0);
        shadowOf(menu).performItemClick(position);
        // Host runs the service the click started; the broadcast, the setting and the file are
        // checked only after this returns.
        host.run();
    }

    private static AudioItem track(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return ((TrackListAdapter) list.getAdapter()).getItemAt(index);
    }

    /** Asserts the type's default sound is the last MediaStore entry, flagged and holding these bytes. */
    private void assertSet(int type, byte[] bytes, String folder) throws Exception {
        // The resolver answers the n-th insert with EXTERNAL_CONTENT_URI/n, so the default URI
        // must end in the insert count; the third choice on the first screen gives .../3, proving
        // the default points at the latest insert.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(host.app.getContentResolver()).getInsertStatements();
        assertEquals(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(inserts.size())), uri);
        ShadowContentResolver.InsertStatement entry = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, entry.getUri());
        String flag = type == TYPE_RINGTONE ? MediaStore.Audio.Media.IS_RINGTONE
                : type == TYPE_NOTIFICATION ? MediaStore.Audio.Media.IS_NOTIFICATION : MediaStore.Audio.Media.IS_ALARM;
        // getAsBoolean yields null when the flag is absent, which makes assertTrue throw instead
        // of passing.
        assertTrue(entry.getContentValues().getAsBoolean(flag));
        File file = new File(entry.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public folder matching the type, such as Alarms for
        // TYPE_ALARM.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // Only the last broadcast counts, since earlier choices in the same test leave their own
        // entries in results.
        assertEquals("RINGTONE_SET", results.get(results.size() - 1));
    }

    private byte[] asset(String path) throws Exception {
        try (InputStream in = host.app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private void setCanWrite(boolean allowed) {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings check refuse; MODE_ALLOWED lets the app change the
        // default sound without opening the system screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachScreenSetsEachTypeFromTheTrackMenu() throws Exception {
        // Granted up front so no storage prompt interrupts the menu choices.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (String screen : SCREENS) {
            Activity activity = open(screen);
            // A local track's uri names its file under the assets' audio folder; the copied file
            // must match those bytes.
            byte[] bytes = asset("audio/" + track(activity, 0).uri);
            for (int i = 0; i < TYPES.length; i++) {
                // Row 0 is chosen three times on the same screen; each choice adds an insert,
                // which assertSet's URI check follows.
                choose(activity, 0, TYPES[i]);
                assertSet(TYPES[i], bytes, folders[i]);
            }
        }
    }

    /** The URL track (row 2 of Audio626287) is fetched from the stub server; a 404 sets nothing. */
    @Test
    public void urlTrackIsDownloadedAndAServerErrorSetsNothing() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity activity = open("Audio626287");
        File www = new File("stubs/server/www");
        // The empty temporary folder comes first, so the server answers 404 and the error path is
        // checked before www serves the file.
        for (File folder : new File[]{Files.createTempDirectory("empty").toFile(), www}) {
            StubServer server = StubServer.start(8765, folder);
            try {
                // Row 2 is expected to be a URL track pointing at this server, which runs only
                // while the choice is processed.
                choose(activity, 2, TYPE_ALARM);
            } finally {
                server.stop();
            }
            if (folder != www) {
                // Comparing the whole list proves the 404 produced exactly one ERROR and no
                // RINGTONE_SET.
                assertEquals("[ERROR]", results.toString());
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
            }
        }
        // This also proves the failed download recorded no insert: the default URI must equal
        // EXTERNAL_CONTENT_URI/1 after the single successful one.
        assertSet(TYPE_ALARM, Files.readAllBytes(new File(www, "evening.ogg").toPath()), Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void liveStreamShowsToastAndSetsNothing() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity activity = open("Audio626287");
        choose(activity, 3, TYPE_NOTIFICATION);
        // The toast formats the type's name into the string; for a notification that name is
        // "notification sound".
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, "notification sound"),
                ShadowToast.getTextOfLatestToast());
        // An empty list means the service sent no broadcast for the live-stream row.
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
    }

    /**
     * Write settings: the screen's dialog opens the system screen (request 50). Storage: the system
     * prompt, whose request code (1-3) tells the type on return. A refusal at either step sets
     * nothing; once both are granted the sound is set.
     */
    @Test
    public void permissionsAreAskedForAndARefusalSetsNothing() throws Exception {
        for (String screen : SCREENS) {
            // Resets storage permission granted while the previous screen was being checked, so
            // every screen starts refused.
            shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
            setCanWrite(false);
            Activity activity = open(screen);
            ShadowActivity shadow = shadowOf(activity);
            // On the first pass the system screen returns with writing still refused; on the
            // second it returns allowed, which moves on to the storage prompt.
            for (boolean canWrite : new boolean[]{false, true}) {
                choose(activity, 0, TYPE_ALARM);
                ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                host.run();
                ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
                assertEquals(50, settings.requestCode);
                setCanWrite(canWrite);
                // The result is RESULT_OK in both passes, so only the app-op mode set just before
                // decides whether writing was allowed.
                shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
                host.run();
            }
            answerStoragePrompt(shadow, PackageManager.PERMISSION_DENIED);
            // After a refused storage prompt nothing further is started, so the queue of started
            // activities is empty.
            assertNull(shadow.getNextStartedActivityForResult());
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
            assertTrue(results.isEmpty());

            // Writing settings is allowed now, so this choice goes straight to the storage prompt
            // with no dialog.
            choose(activity, 0, TYPE_ALARM);
            // Granted before answering, so the permission check agrees with the granted result the
            // prompt reports.
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
            answerStoragePrompt(shadow, PackageManager.PERMISSION_GRANTED);
            assertSet(TYPE_ALARM, asset("audio/" + track(activity, 0).uri), Environment.DIRECTORY_ALARMS);
            // Clears the alarm default and results so the next screen's null and empty assertions
            // start fresh.
            Settings.System.putString(host.app.getContentResolver(), Settings.System.ALARM_ALERT, null);
            results.clear();
        }
    }

    /** Answers the system's storage-permission prompt, which must be the only one started. */
    private void answerStoragePrompt(ShadowActivity shadow, int result) throws Exception {
        // Takes the next started activity, so a screen that started anything else first fails the
        // action assertion.
        ShadowActivity.IntentForResult prompt = shadow.getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.intent.getAction());
        // The asserted code 3 matches the alarm entry, the only type this file sends through the
        // prompt.
        assertEquals(3, prompt.requestCode);
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, names);
        // Returns the same names with one result per name, the shape the activity's permission
        // callback reads.
        shadow.receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        // Runs whatever the permission answer started, such as the service once storage is
        // granted.
        host.run();
    }

    @Test
    public void withoutTelephonyTheRingtoneEntryIsAbsent() throws Exception {
        TelephonyManager telephony = host.app.getSystemService(TelephonyManager.class);
        // PHONE_TYPE_NONE is the case the screens treat as having no telephony.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (String screen : SCREENS) {
            List<CharSequence> titles = titles(menu(open(screen), 0));
            assertFalse(titles.contains(entry(TYPE_RINGTONE)));
            // The notification entry is checked too, so a menu missing all its sound entries fails
            // as well.
            assertTrue(titles.contains(entry(TYPE_NOTIFICATION)));
        }
    }
}
