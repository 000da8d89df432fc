/*
 * Streams an HTTP response into a .part file and renames it over the target, reporting every step
 * by local broadcast. Cancelling works by time: onStartCommand runs on the main thread before the
 * request reaches the single worker and records a cancel time per URI, and the worker compares
 * each request's TIMESTAMP with it before starting and after every buffer read. cancelTimes is
 * thus shared across threads and kept in a concurrent map.
 */
package com.obbevik.christiannodal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time in the order they came, for
 * AudioCacheService. Each request is answered with DOWNLOADING and PROGRESS broadcasts and then
 * exactly one of DOWNLOADED, CANCELLED or ERROR; all of them carry the request's extras, so
 * AUDIO_CACHE_FILENAME tells the service which cache file the download belongs to. A response
 * other than 200 or with an UNACCEPTABLE_MIME_TYPES content type is an error. The file is written
 * beside TO_PATH and renamed to it once complete, so TO_PATH never holds part of a file.
 * The CANCEL action stops every request for FROM_URI made before it, queued or under way.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.obbevik.christiannodal.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.obbevik.christiannodal.FileDownloader.broadcast.";
    private static final String EXTRA = "com.obbevik.christiannodal.extra.";

    /**
     * PROGRESS is sent at most this often.
     */
    private static final long PROGRESS_INTERVAL = 500;

    /**
     * Time of the latest cancel for each URI; requests stamped no later than it are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on arrival, as the worker is busy with the download it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel intents still go to super, so they queue like requests and are dropped in
        // onHandleIntent; only this early note has an effect.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Without a TIMESTAMP the cancel takes the current time, cancelling everything already
            // sent for that URI.
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel ever noted for its URI cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        // Checked before DOWNLOADING is sent, so a request cancelled while queued answers only
        // CANCELLED.
        if (isCancelled(uri, timestamp)) {
            reply(intent, "CANCELLED");
            return;
        }
        reply(intent, "DOWNLOADING");

        File file = new File(toPath);
        // For example, TO_PATH /x/a.mp3 is written as /x/a.mp3.part until complete.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; a network failure here is an IOException answered
            // with ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Only 200 is accepted, so any other code, even another success, gives an error
                // such as "HTTP 404 Not Found: " and the URI.
                replyError(intent, "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null) {
                // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold
                // lower-case types to match; a missing header skips the check.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    replyError(intent, "Unacceptable content type " + mimeType + ": " + uri);
                    return;
                }
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first buffer send PROGRESS at once.
            long lastProgressTime = 0;
            byte[] buffer = new byte[8192];
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int count;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = in.read(buffer)) >= 0) {
                    // The check before each write makes a cancel take effect within one buffer of
                    // 8192 bytes, once the current read returns.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        replyProgress(intent, progressBytes, totalBytes);
                    }
                }
            }
            // The try block has closed both streams before the part file is deleted or renamed.
            if (cancelled) {
                partFile.delete();
                reply(intent, "CANCELLED");
                return;
            }
            // A last PROGRESS with the final count always comes before DOWNLOADED, even inside the
            // interval.
            replyProgress(intent, progressBytes, totalBytes);
            // The old target is deleted before the rename; if the rename fails, the part file is
            // deleted too, so TO_PATH holds neither old nor partial data.
            file.delete();
            if (!partFile.renameTo(file)) {
                partFile.delete();
                replyError(intent, "Unable to write " + toPath);
                return;
            }
            reply(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure deletes the part file, which may not exist yet when the failure came
            // before the body.
            partFile.delete();
            replyError(intent, e.toString());
        } finally {
            // Disconnect runs on every path, including the early error returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        // For example, a cancel stamped 1000 cancels requests stamped 1000 or earlier, while a
        // request stamped 1001 still runs; entries are never removed, so the latest cancel for a
        // URI stays in force.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void replyProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = newReply(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void replyError(Intent request, String message) {
        Intent intent = newReply(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reply(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newReply(request, what));
    }

    private static Intent newReply(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, including FROM_URI, TO_PATH and TIMESTAMP,
        // onto the answer.
        intent.putExtras(request);
        return intent;
    }
}
