/*
 * Drives AudioCacheService under Robolectric with real intents against a local StubServer that
 * serves a random 200,000-byte file from a temporary folder. A local receiver logs every
 * AudioCache broadcast into sent. For each FileDownloader PROGRESS broadcast it also logs the
 * progress in the download notification, so tests check both the order of broadcasts and what the
 * notification showed. Most tests start a service and call host.run to let it finish. The cancel
 * test instead drives FileDownloader's onStartCommand by hand, so the cancel reaches a download
 * that is still writing.
 */
package com.obbevik.christiannodal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stub.StubServer;

/**
 * Issue 7: AudioCacheService started by intents, as the screens start it, with its helper services
 * joined by Host (FileDownloader driven by hand where a cancel must reach a running download), and
 * files served by the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix shared by every action and extra name; the service is sent the full names.
     */
    private static final String P = "com.obbevik.christiannodal.";

    /**
     * Serves as the web root; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder www = new TemporaryFolder();

    private Host host;
    private StubServer server;
    private byte[] song;
    /**
     * Holds only AudioCache broadcasts; PROGRESS broadcasts go to progress instead.
     */
    private final List<Intent> sent = new ArrayList<>();
    /**
     * One notification progress value per PROGRESS broadcast, in arrival order.
     */
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        song = new byte[200_000];
        // A fixed seed gives the same bytes on every run, so a failure can be repeated.
        new Random(7).nextBytes(song);
        Files.write(new File(www.getRoot(), "song.mp3").toPath(), song);
        Files.write(new File(www.getRoot(), "stream.ogg").toPath(), song);
        // The chosen port is read back through getPort in url, so no test hardcodes one.
        server = StubServer.start(0, www.getRoot());
        host = new Host();
        // The receiver is registered before any service starts, so no early broadcast goes
        // unrecorded.
        listen(host.service(AudioCacheService.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the service's broadcasts and, as each PROGRESS arrives, the notification's progress. */
    private void listen(AudioCacheService service) {
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // CATEGORY_DEFAULT is added so broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("PROGRESS")) {
                    // The notification is read while the PROGRESS broadcast is being handled, so
                    // each recorded value is what was shown at that moment.
                    Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
                } else {
                    sent.add(intent);
                }
            }
        }, filter);
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + "/" + path;
    }

    /**
     * Builds an explicit intent for the service with the action's full name; a null uri leaves
     * FROM_URI out, as the cache-file actions need none.
     */
    private Intent start(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        if (uri != null)
            intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        // Strips the prefix so assertions compare short names such as DOWNLOADED.
        for (Intent i : sent)
            list.add(i.getAction().substring((P + "AudioCache.broadcast.").length()));
        return list;
    }

    private void waitFor(String action) throws Exception {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // time so broadcasts posted from worker threads are delivered.
        for (int i = 0; i < 500 && !actions().contains(action); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(action + " in " + actions(), actions().contains(action));
    }

    private AudioCacheService service() {
        return host.service(AudioCacheService.class);
    }

    private String download(String name) throws Exception {
        host.app.startService(start("DOWNLOAD", url(name)));
        host.run();
        // Returns the path the service uses for the URL whether or not the download succeeded,
        // which lets failing cases check that no file exists there.
        return service().getFilePath(url(name));
    }

    @Test
    public void downloadCachesFileWithProgressThenAutoplaysAndAnswersAlreadyInCache() throws Exception {
        List<Intent> played = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        Intent intent = start("DOWNLOAD", url("song.mp3"));
        intent.putExtra(P + "extra.AUTOPLAY", true);
        // The PendingIntent sends the test.PLAY broadcast, so played counts how often the service
        // fired the autoplay intent.
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0));
        host.app.startService(intent);
        host.run();

        String path = service().getFilePath(url("song.mp3"));
        // The cached file lands in the app's external files directory, named after the URL's last
        // path segment.
        assertEquals(new File(host.app.getExternalFilesDir(null), "song.mp3").getPath(), path);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertEquals("[DOWNLOADING, DOWNLOADED]", actions().toString());
        assertEquals(path, sent.get(1).getStringExtra(P + "extra.TO_PATH"));
        // The last recorded notification progress equals the file size, so the bar reached its
        // full length.
        assertEquals(song.length, (int) progress.get(progress.size() - 1));
        assertEquals(1, played.size());
        // The service has left the foreground once the download is over.
        assertTrue(shadowOf(service()).isForegroundStopped());
        CacheItem item = service().getItem(url("song.mp3"));
        assertTrue(item.done);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

        // Asking again for a cached URL answers ALREADY_IN_CACHE with the same path instead of
        // downloading.
        download("song.mp3");
        assertEquals("ALREADY_IN_CACHE", actions().get(2));
        assertEquals(path, sent.get(2).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void htmlPageOrErrorStatusEndsInErrorAndNoFile() throws Exception {
        for (String name : new String[] {"7.html", "missing.mp3"}) {
            // sent is cleared so that each pass checks only its own broadcasts.
            sent.clear();
            String path = download(name);
            assertEquals("[DOWNLOADING, ERROR]", actions().toString());
            assertFalse(new File(path).exists());
            assertEquals(CacheItem.CacheState.ERROR, service().getItem(url(name)).state);
        }
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void cancelStopsDownloadUnderWay() throws Exception {
        host.app.startService(start("DOWNLOAD", url("stream")));
        shadowOf(Looper.getMainLooper()).idle();
        // The recorded start intent is taken back with getNextStartedService and passed to
        // onStartCommand directly, so the service's work happens under the test's control.
        service().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // FileDownloader as Android runs it: onStartCommand, work on its own thread.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // getNextStartedService now yields the intent that AudioCacheService sent to
        // FileDownloader.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        waitFor("DOWNLOADING");
        String path = service().getFilePath(url("stream"));
        // Waits up to about three seconds for the .part file, which shows the download is writing.
        for (int i = 0; i < 300 && !new File(path + ".part").exists(); i++)
            Thread.sleep(10);
        assertTrue(new File(path + ".part").exists());

        // cancelDownload issues another intent to FileDownloader, handed over below with start id
        // 2 while the first download still runs.
        service().cancelDownload(url("stream"));
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // The cancel completes asynchronously, so the state is polled with the main looper idled,
        // as in waitFor.
        for (int i = 0; i < 500 && service().getItem(url("stream")).state != CacheItem.CacheState.CANCELLED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(CacheItem.CacheState.CANCELLED, service().getItem(url("stream")).state);
        // Neither the final file nor the partial .part file may remain after a cancel.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String path = download("song.mp3");
        assertTrue(new File(path).exists());
        // DELETE goes through the same intent path as DOWNLOAD.
        host.app.startService(start("DELETE", url("song.mp3")));
        host.run();
        waitFor("DELETED");
        assertFalse(new File(path).exists());
        assertEquals(path, sent.get(sent.size() - 1).getStringExtra(P + "extra.TO_PATH"));
        // done turns false once the file is deleted.
        assertFalse(service().getItem(url("song.mp3")).done);
    }

    @Test
    public void firstCacheFileKeepsTheItemsAlreadyKnown() throws Exception {
        download("song.mp3");
        service().setCurrentFile("audio_cache.dat");
        // host.run lets any work started by switching the cache file finish before the check.
        host.run();
        assertTrue(service().getItem(url("song.mp3")).done);
    }

    @Test
    public void savedCacheIsLoadedBackByNewService() throws Exception {
        download("song.mp3");
        // missing.mp3 fails, so the saved cache holds one DOWNLOADED item and one ERROR item.
        download("missing.mp3");
        host.app.startService(start("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "test_cache.dat"));
        host.run();
        assertTrue(actions().contains("SAVED"));
        // The first service is destroyed and null is registered under the cache name before a
        // fresh Host starts, so the map checked below is the one LOAD_CACHE reads back.
        service().onDestroy();
        AudioCacheService.registerCache("test_cache.dat", null);

        host = new Host();
        host.app.startService(start("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "test_cache.dat"));
        host.run();
        AudioCacheMap loaded = AudioCacheService.getCache("test_cache.dat");
        assertNotNull(loaded);
        assertTrue(loaded.isCached(url("song.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url("song.mp3")));
        // An ERROR item keeps its state through saving and loading but does not count as cached.
        assertFalse(loaded.isCached(url("missing.mp3")));
        assertEquals(CacheItem.CacheState.ERROR, loaded.getStatus(url("missing.mp3")));
    }
}
