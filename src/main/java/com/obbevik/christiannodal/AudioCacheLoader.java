/*
 * Loads one saved cache file in the background and reports the result by local broadcast.
 * onHandleIntent reads the map through readCache, hands it to AudioCacheService.registerCache
 * under the file name, and broadcasts an action ending in LOADED, FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE flag is only echoed back, so the receiver decides what it means.
 */
package com.obbevik.christiannodal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map it holds with
 * AudioCacheService under that name, then answers LOADED. A missing file is answered with
 * FILE_NOT_FOUND, an unreadable one with ERROR. Every answer carries FILENAME and
 * MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.obbevik.christiannodal.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // registerCache is reached only when the read succeeded, so a failed read registers
            // nothing.
            AudioCacheService.registerCache(filename, readCache(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.obbevik.christiannodal.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        // A request without the flag is answered with false.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads a map written by AudioCacheSaver.writeCache; also used by AudioCacheUpdater.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException, ClassNotFoundException {
        // try-with-resources closes the stream whether the read succeeds or throws.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            return (AudioCacheMap) in.readObject();
        }
    }
}
