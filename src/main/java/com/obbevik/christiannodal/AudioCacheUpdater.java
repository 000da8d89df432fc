/*
 * Marks one entry of a named cache file as downloaded and reports the outcome by local broadcast.
 * The map comes from AudioCacheService's registry, from disk through AudioCacheLoader, or is
 * started empty, and AudioCacheSaver writes it back. Requests run one at a time on the
 * IntentService worker, so updates sent here are applied in arrival order.
 */
package com.obbevik.christiannodal;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one
 * (SET_DOWNLOADED, from the service with the downloader's extras plus AUDIO_CACHE_FILENAME, KEY
 * and PATH). The file's registered map is used if there is one, else the file is read, or a new
 * map started when it does not exist yet; KEY is marked downloaded and the file written. The
 * answer, SAVED or ERROR, carries the request's extras back.
 * It is started as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.obbevik.christiannodal.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground is entered in onCreate, before the first request runs, so the notification is
        // up for the whole time the worker reads and writes cache files.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.newNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply at all.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        boolean saved = false;
        try {
            // The registered map is used before the file, so entries it holds in memory are kept
            // in what gets written.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first download for a cache file starts
                    // an empty map of the default size.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Both the done flag and the state are set, so code that checks either one sees the
            // download.
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, map);
            saved = true;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            // Answered with ERROR below.
        }
        // saved is true only when writeCache returned; a read, class or write failure falls
        // through to ERROR, and one broadcast is sent either way.
        Intent reply = new Intent("com.obbevik.christiannodal.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets the receiver match the answer to its download by KEY
        // and AUDIO_CACHE_FILENAME.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
