/*
 * Saves one registered cache map in the background and reports the outcome by local broadcast.
 * onCreate puts the service in the foreground before any intent is handled. onHandleIntent then
 * looks the map up with AudioCacheService.getCache, writes it with writeCache and broadcasts the
 * result with FILENAME attached. The notification comes from newNotification, which the other
 * helper services can share.
 */
package com.obbevik.christiannodal;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files and answers SAVED, or ERROR when no map is registered or the file cannot be written.
 * It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.obbevik.christiannodal.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Running in onCreate, this happens once per service instance, before the first
        // onHandleIntent.
        startForeground(R.id.audio_cache_saver_notification, newNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        boolean saved = false;
        // A null map means nothing is registered under the name, so no file is touched and ERROR
        // is sent.
        if (map != null) {
            try {
                writeCache(this, filename, map);
                saved = true;
            } catch (IOException e) {
                // Answered with ERROR below.
            }
        }
        Intent reply = new Intent("com.obbevik.christiannodal.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The map is written under its own lock, so it is saved as it stood at one moment; also used
     * by AudioCacheUpdater.
     */
    static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the existing file instead of appending to it.
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeObject(map);
        }
    }

    /**
     * The notification of the cache's helper services, on AudioCacheService's channel.
     */
    static Notification newNotification(Context context) {
        // setOngoing keeps the notification from being swiped away, and setShowWhen(false) hides
        // its timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
