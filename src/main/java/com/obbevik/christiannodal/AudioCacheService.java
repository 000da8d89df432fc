/*
 * Keeps the item map of one named audio cache file current at a time and coordinates the
 * background services that load, save, download into and update such files. Requests arrive
 * through onStartCommand or through bound calls. The work goes out as intents to AudioCacheLoader,
 * AudioCacheSaver, FileDownloader and AudioCacheUpdater. Their local broadcasts come back through
 * four inner receivers, which update the current map and re-announce the results as AudioCache
 * broadcast actions. A static registry maps filenames to maps, so a map can be looked up by name
 * through getCache. While downloads are counted the service holds a foreground notification; when
 * the count returns to zero it saves the map if it changed and drops the foreground state.
 */
package com.obbevik.christiannodal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Capacity argument passed to each AudioCacheMap this service creates, and reported by
     * getDefaultCacheSize.
     */
    private static int defaultCacheSize = 1024;

    /**
     * Filename-to-map registry shared by every instance because it is static. It is created on the
     * first registerCache, and as a ConcurrentHashMap it can be read and written from several
     * threads.
     */
    private static Map<String, AudioCacheMap> caches;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file the current map belongs to; empty until a file is chosen. Downloads
     * are tagged with it, and download broadcasts compare against it to decide whether they
     * concern the current map.
     */
    private String currentFilename = "";
    /**
     * File a load is running for. startLoad refuses a second request for the same name until a
     * matching loader reply empties it. It stays null until onCreate sets it to empty.
     */
    private String loadingFilename;
    /**
     * File the saver is writing. While it is set, a save request for the same name is dropped
     * rather than queued, and saver replies for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Load that waits for the running save to end. Each saver reply starts it when it is
     * non-empty, and startLoad or a LOADED for that name empties it.
     */
    private String queuedFilename = "";

    /**
     * Number of downloads started under the foreground notification. Each finished, cancelled or
     * failed download it tracks lowers the count, which is clamped at zero; reaching zero triggers
     * saveIfModified and stopForeground.
     */
    private int activeDownloads;

    /**
     * Optional extra listener, told of each status change after the broadcast has gone out.
     */
    private AudioCacheControl.StatusListener statusListener;

    /**
     * Compared with lastSavedTime by isModified. It is set by every status change, by a completed
     * load and by a merge.
     */
    private long lastChangeTime;
    /**
     * Holds the start time of the last save that reported SAVED, not the time that save finished.
     */
    private long lastSavedTime;
    /**
     * When the running save started; a SAVED broadcast stamps lastSavedTime with it.
     */
    private long savingStartTime;

    /**
     * URIs of downloads this service has started or has seen begin. The set is kept null while
     * empty: it is created on the first add and reset to null whenever the last entry is removed,
     * so isDownloading checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map created here, so a deletion a map reports is announced as DELETED, or as
     * ERROR with a message naming the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDelete(String uri, String filePath, boolean deleted) {
            // Broadcast the result of the delete.
            if (deleted) {
                broadcastDeleted(uri, filePath);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Starts with a fresh map, so the delegating getters work before any file is chosen;
     * switchCache replaces it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize, deleteListener);

    /**
     * Attached as the change listener of whichever map is current. It broadcasts STATUS_CHANGE
     * with the status name and the URI, then passes the change on to statusListener.
     */
    private AudioCacheControl.StatusListener changeListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState status) {
            // Stamping the time first is what lets isModified, and so saveIfModified, see the map
            // as changed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.obbevik.christiannodal.extra.STATUS", status.name());
            intent.putExtra("com.obbevik.christiannodal.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };

    static int getDefaultCacheSize() {
        return defaultCacheSize;
    }

    @Override
    public IBinder onBind(Intent intent) {

        // Clients that bind get a ServiceBinder constructed with this service.
        return new ServiceBinder<>(this);
    }

    /**
     * The count is raised before startForeground, so each call must be matched by one decrement in
     * a receiver. The notification uses the same id as the progress updates, so those replace it
     * instead of adding a second one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for that name instead of
     * storing null, which ConcurrentHashMap would reject.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && caches != null)
            cache = caches.get(filename);
        return cache;
    }

    /**
     * Reads the flag that markNotFound writes. The result is false for an empty name or for a name
     * that was never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Records under "notfound_" plus the filename, in this service's preferences, that
     * loadAndMerge must skip this file. apply writes in the background, and nothing in this class
     * clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Requires a non-empty name and a map. The map is registered first because the intent carries
     * only the filename. savingStartTime is taken before the saver starts, so changes made while
     * it runs count as newer than the save. ContextCompat starts a foreground service on Android O
     * and later and a plain service on older versions.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(filename, map);
                    intent.putExtra("com.obbevik.christiannodal.extra.FILENAME", filename);
                    savingFilename = filename;
                    savingStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Skips empty names and a repeat request for the file already loading. The result arrives
     * through AudioCacheLoaderReceiver, and loadingFilename stays set until then. A load queued
     * for this name stops being pending once it starts here.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obbevik.christiannodal.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * With no registered map for filename, a fresh map is registered at once and a load is
     * started, so callers can work on it straight away. With merge true it starts with the items
     * of the current map. When LOADED arrives, this method runs again with merge true, and items
     * set on the placeholder meanwhile are merged into whatever map is then registered. The merge is skipped when that map is already the current one.
     */
    private void switchCache(String filename, boolean merge) {

        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            AudioCacheMap previousMap = currentMap;
            // The placeholder gets deleteListener from the constructor and changeListener just
            // below; a merge copies in the items of the previous map.
            currentMap = new AudioCacheMap(defaultCacheSize, deleteListener);
            if (merge && previousMap != null)
                currentMap.merge(previousMap);
            currentMap.changeListener = changeListener;
            registerCache(filename, currentMap);
            startLoad(filename);
        }
        else {
            // Both listeners are set before the map becomes current. Otherwise a map registered
            // without them would neither broadcast its status changes nor mark the cache modified.
            cache.deleteListener = deleteListener;
            cache.changeListener = changeListener;
            if (merge && currentMap != null && cache != currentMap)
                cache.merge(currentMap);
            currentMap = cache;
        }
        // Set on both paths, so that a later LOADED for this name matches it as the current file.
        currentFilename = filename;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a reply for the file in savingFilename counts; a late reply for an earlier save
            // is ignored.
            if ("com.obbevik.christiannodal.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obbevik.christiannodal.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the time the save started makes isModified false until the next
                    // status change; changes made while the saver ran stay modified.
                    lastSavedTime = savingStartTime;
                    // Re-announced as this service's own SAVED for listeners of the AudioCache
                    // broadcasts.
                    Intent savedBroadcast = new Intent();
                    savedBroadcast.setAction("com.obbevik.christiannodal.AudioCache.broadcast.SAVED");
                    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    savedBroadcast.putExtra("com.obbevik.christiannodal.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedBroadcast);
                    // Clearing the name lets a later save of the same file start.
                    savingFilename = "";

                    // The queued load starts only now that the save is over.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.obbevik.christiannodal.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obbevik.christiannodal.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.obbevik.christiannodal.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obbevik.christiannodal.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves the map modified; the generic ERROR broadcast
                    // names no file.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies to two kinds of request, told apart by the MERGE_AND_DELETE extra: a
     * plain load from startLoad and a merge load from loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.obbevik.christiannodal.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obbevik.christiannodal.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load brings the items of another cache file into the current one and
                    // then discards that file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.christiannodal.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // Nothing happens, and no LOADED is sent, when the loaded file is the
                        // current one or when no map is registered under its name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.changeListener = changeListener;
                                    // The loaded map takes in the current map's items, becomes
                                    // current and is registered under the current filename. For
                                    // example, with a.cache current, a merge of b.cache makes the
                                    // map stored as b.cache absorb a.cache's items; from then on
                                    // that map is saved as a.cache.
                                    if (cache != currentMap && currentMap != null)
                                        cache.merge(currentMap);
                                    currentMap = cache;
                                    registerCache(currentFilename, currentMap);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The file is deleted in the background, and the
                                // callback does nothing with the result.
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    }).execute(filePath);
                                }
                                // Marking the name stops loadAndMerge from asking for it again.
                                // Removing it from the registry leaves only the current filename
                                // pointing at the merged map.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes isModified true, so the next saveIfModified
                            // writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // switchCache with merge adopts the map now registered for the file and
                        // copies in the items set on the placeholder during the load.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Emptying the name lets the same file be loaded again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.obbevik.christiannodal.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obbevik.christiannodal.extra.FILENAME");
                // Only the load in progress is reported as cancelled; emptying loadingFilename
                // lets it be retried.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.obbevik.christiannodal.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.obbevik.christiannodal.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.christiannodal.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is only marked so that loadAndMerge does not
                // ask for it again; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.obbevik.christiannodal.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obbevik.christiannodal.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obbevik.christiannodal.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped. For a plain load, only the load in progress
                // is reported.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finishes for a cache file that is not current. The KEY extra holds the download URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obbevik.christiannodal.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obbevik.christiannodal.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.obbevik.christiannodal.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.obbevik.christiannodal.extra.AUTOPLAY", false);
                    // Autoplay fires whether or not this service still counts the download.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obbevik.christiannodal.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Nothing to do.
                            }
                        }
                    }
                    // Only a download still in pendingDownloads releases a count of the foreground
                    // state; either way, listeners hear DOWNLOADED.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Example: with two downloads counted, the first reply brings the count to
                        // 1 and nothing else happens. The second reply brings it to 0, saves if
                        // modified and leaves the foreground state.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.obbevik.christiannodal.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obbevik.christiannodal.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.obbevik.christiannodal.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obbevik.christiannodal.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each one carries the cache filename its download was
     * started for. An event is used when that file is still current, or when the current map holds
     * the URI anyway.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String recipientFilename = intent.getStringExtra("com.obbevik.christiannodal.extra.AUDIO_CACHE_FILENAME");
            // A null recipient name never counts as current.
            boolean isCurrent = recipientFilename != null && recipientFilename.equals(currentFilename);

            if ("com.obbevik.christiannodal.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.obbevik.christiannodal.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                        if (isCurrent || currentMap.hasItem(uri)) {
                            String localFile = intent.getStringExtra("com.obbevik.christiannodal.extra.TO_PATH");
                            currentMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                            // The entry lets later finish events release the count even if the
                            // current file changes in the meantime. ArraySet ignores the second
                            // add for downloads that download() already tracks.
                            addPendingDownload(uri);
                            Intent sendIntent = new Intent();
                            sendIntent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.DOWNLOADING");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sendIntent.putExtra("com.obbevik.christiannodal.extra.FROM_URI", uri);
                            sendIntent.putExtra("com.obbevik.christiannodal.extra.TO_PATH", localFile);
                            broadcastManager.sendBroadcast(sendIntent);
                        }
                }
            }
            if ("com.obbevik.christiannodal.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.obbevik.christiannodal.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(uri)) {
                        String localFile = intent.getStringExtra("com.obbevik.christiannodal.extra.TO_PATH");
                        // The flag goes true on a finished download and back to false when
                        // deleteItem removes the file.
                        currentMap.setFlag(uri, true);
                        currentMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.obbevik.christiannodal.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obbevik.christiannodal.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Nothing to do.
                                }
                            }
                        }
                        // Only downloads counted by this service release the foreground state.
                        boolean counted = isCurrent || isDownloading(uri);

                        // counted is read before the URI leaves pendingDownloads, because
                        // isDownloading would return false afterwards.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, localFile);
                        if (counted) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is handed to AudioCacheUpdater so
                    // that file records it. All original extras are copied, then KEY, PATH and
                    // AUDIO_CACHE_FILENAME are set on top.
                    if (!isCurrent) {
                        String fileToSave = intent.getStringExtra("com.obbevik.christiannodal.extra.TO_PATH");
                        if (recipientFilename != null && recipientFilename.length() > 0 && uri != null && uri.length() > 0 && fileToSave != null && fileToSave.length() > 0) {
                            Intent updaterIntent = new Intent("com.obbevik.christiannodal.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.obbevik.christiannodal.extra.AUDIO_CACHE_FILENAME", recipientFilename);
                            updaterIntent.putExtra("com.obbevik.christiannodal.extra.KEY", uri);
                            updaterIntent.putExtra("com.obbevik.christiannodal.extra.PATH", fileToSave);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.obbevik.christiannodal.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.obbevik.christiannodal.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(uri)) {
                        // Missing byte-count extras read as 0.
                        long progress = intent.getLongExtra("com.obbevik.christiannodal.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.obbevik.christiannodal.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.obbevik.christiannodal.extra.TO_PATH");
                        // Only the last path segment is shown. TO_PATH "/files/audio/track.mp3"
                        // shows "track.mp3", a path with no separator is shown whole, and a null
                        // path shows nothing.
                        String fileName = "";
                        if (path != null) {
                            fileName = path;
                            int pos = fileName.lastIndexOf('/');
                            if (pos < 0)
                                pos = fileName.lastIndexOf('\\');
                            if (pos >= 0)
                                fileName = fileName.substring(pos + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.obbevik.christiannodal.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.obbevik.christiannodal.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(uri)) {
                        // The status is set for any matching item, but the count is released only
                        // for downloads this service tracks.
                        currentMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isDownloading(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.obbevik.christiannodal.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.obbevik.christiannodal.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentMap.hasItem(uri)) {
                        currentMap.setStatus(uri, CacheItem.CacheState.ERROR);
                        // A message from the downloader is forwarded in the FILE extra. Without
                        // one, the generic ERROR with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.obbevik.christiannodal.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.obbevik.christiannodal.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrent || isDownloading(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * completed save. With no current file, startSaver does nothing.
     */
    private void saveIfModified() {
            if (isModified()) {
                startSaver(currentFilename, currentMap);
            }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process hear it; every
     * broadcast this service sends goes the same way.
     */
    final void broadcastDownloaded(String uri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.christiannodal.extra.FROM_URI", uri);
        intent.putExtra("com.obbevik.christiannodal.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.christiannodal.extra.FROM_URI", uri);
        intent.putExtra("com.obbevik.christiannodal.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when download finds the file already cached, so no download
     * starts.
     */
    private void broadcastAlreadyInCache(String uri, String file) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.christiannodal.extra.FROM_URI", uri);
        intent.putExtra("com.obbevik.christiannodal.extra.TO_PATH", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.christiannodal.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, it puts the text under ERROR_MESSAGE and the URI or file under FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.christiannodal.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.obbevik.christiannodal.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.christiannodal.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obbevik.christiannodal.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obbevik.christiannodal.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Built once and reused, so each notification shares its title, icon and ongoing state, and
     * callers change only the text and progress before build(). setOnlyAlertOnce keeps progress
     * updates silent. The channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel has low importance, is
        // hidden on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            // Configure the notification channel.

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap has no Context, so the cache folder reaches it through CachePrefs.
        CachePrefs.setDirectory(getExternalFilesDir(null));

        // Makes sure a map with the change listener is in place before the receivers below can
        // deliver events to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(defaultCacheSize, deleteListener);
        currentMap.changeListener = changeListener;

        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.christiannodal.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obbevik.christiannodal.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obbevik.christiannodal.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obbevik.christiannodal.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obbevik.christiannodal.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.christiannodal.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obbevik.christiannodal.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obbevik.christiannodal.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Emptying the name at registration means no save counts as running when replies
                // start to arrive; loadingFilename is reset the same way below.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.christiannodal.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obbevik.christiannodal.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obbevik.christiannodal.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obbevik.christiannodal.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obbevik.christiannodal.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obbevik.christiannodal.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obbevik.christiannodal.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // without a new start request.
        int result = START_NOT_STICKY;
        String action = intent.getAction();

        if (action.equals("com.obbevik.christiannodal.AudioCache.action.START")) {
            // Nothing to do.
        }
        else if (action.equals("com.obbevik.christiannodal.AudioCache.action.SAVE_CACHE")) {
            // A missing name falls back to the current file. Whatever the name, it is the current
            // map's contents that get saved under it. With ONLY_IF_CHANGED the save is skipped
            // when isModified is false.
            String filename = intent.getStringExtra("com.obbevik.christiannodal.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.obbevik.christiannodal.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.obbevik.christiannodal.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obbevik.christiannodal.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoad(filename);
        }
        else if (action.equals("com.obbevik.christiannodal.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        }
        else if (action.equals("com.obbevik.christiannodal.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE only decides whether an existing cached copy is reused; see download.
            String fromUri = intent.getStringExtra("com.obbevik.christiannodal.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obbevik.christiannodal.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obbevik.christiannodal.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obbevik.christiannodal.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.obbevik.christiannodal.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.obbevik.christiannodal.extra.FROM_URI");
            deleteItem(uri);
        }
        return result;
    }

    /**
     * Used by setCurrentFile to save the outgoing file whether or not it changed.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentMap);
        saveFile(currentFilename);
    }

    /**
     * Saves currentMap whatever filename is passed.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches the map while it is being
        // released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Changes are handed to the saver one last time. Its reply is no longer received here,
        // because the saver receiver is already unregistered.
        saveIfModified();

        // The map may still sit in the static registry, so its listeners are cleared to stop it
        // calling into this destroyed service.
        if (currentMap != null) {
            currentMap.changeListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * This getter and those below read the current map. With no map, as after onDestroy, they
     * return "", false or CacheItem.empty().
     */
    public final String getDirectory() {
        String path = "";
        if (currentMap != null)
            path = currentMap.getDirectory();
        return path;
    }

    public final String getTempPath(String fromUri) {
        String path = "";
        if (currentMap != null)
            path = currentMap.getTempPath(fromUri);
        return path;
    }

    public final String getFilePath(String fromUri) {
        String path = "";
        if (currentMap != null)
            path = currentMap.getFilePath(fromUri);
        return path;
    }

    public final boolean isCached(String fromUri) {
        boolean result = false;
        if (currentMap != null)
            result = currentMap.isCached(fromUri);
        return result;
    }

    public final boolean hasItem(String fromUri) {
        boolean result = false;
        if (currentMap != null)
            result = currentMap.hasItem(fromUri);
        return result;
    }

    public final CacheItem getItem(String fromUri) {
        CacheItem item;
        if (currentMap != null)
            item = currentMap.getItem(fromUri);
        else
            item = CacheItem.empty();
        return item;
    }

    /**
     * Returns true whenever caching is enabled and the item is cached, even though the delete
     * finishes later in FileDeleteTask and may fail; otherwise returns false.
     */
    public final boolean deleteItem(final String uri) {
        boolean result = false;
        if (currentMap != null && uri != null && uri.length() > 0) {
            if (CachePrefs.isEnabled()) {
                if (currentMap.isCached(uri)) {
                    final String filename = currentMap.getFilePath(uri);
                    if (filename != null && filename.length() > 0) {
                        if (new File(filename).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    // On success the item is marked not cached, set to READY and
                                    // announced as DELETED. On failure, an ERROR names the file.
                                    if (deleted) {
                                        currentMap.setFlag(uri, false);
                                        currentMap.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, filename);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            }).execute(filename);
                        } else {
                            // A file that is already gone is treated as deleted, but no DELETED
                            // broadcast is sent.
                            currentMap.setFlag(uri, false);
                            currentMap.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * An empty name is ignored, and selecting the current file again does nothing. Switching to
     * another file first saves the outgoing one, then adopts the registered map or a fresh
     * placeholder without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename))
                    return;

                // Without a current file there is nothing to save, so merge into the new one.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            // Also reached when currentMap is null, in which case nothing is saved first.
            switchCache(filename, false);
        }
    }

    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or when the set is null.
     */
    final boolean isDownloading(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns true when the download is already tracked, when overwrite is false and a cached copy
     * exists, or when a new download starts. Returns false when caching is disabled or when there
     * is no map or no URI.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isDownloading(uri)) {
            return true;
        }

        if (currentMap != null && uri != null && uri.length() > 0) {
            // With overwrite false an existing file is reused: its status becomes READY and
            // ALREADY_IN_CACHE is sent. If the map says cached but the file is gone, the track is
            // downloaded again.
            if (!overwrite && currentMap.isCached(uri)) {
                String fromFile = currentMap.getFilePath(uri);
                if (new File(fromFile).exists()) {
                    currentMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, fromFile);
                    return true;
                }
            }

            if (CachePrefs.isEnabled()) {
                // The foreground notification is raised, and the counter bumped, only for a
                // download that starts.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                    .build();
                showForegroundNotification(notification);
                currentMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                // The cache directory is created before the downloader needs it; mkdirs returns
                // false and changes nothing when it already exists.
                new File(currentMap.getDirectory()).mkdirs();

                // The temp path is recorded on the item, while the downloader is told the final
                // file path.
                String tempFilename = currentMap.newTempPath(uri);
                currentMap.setTempPath(uri, tempFilename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.obbevik.christiannodal.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.obbevik.christiannodal.extra.TO_PATH", currentMap.getFilePath(uri));
                downloadIntent.putExtra("com.obbevik.christiannodal.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.obbevik.christiannodal.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.obbevik.christiannodal.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.obbevik.christiannodal.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.obbevik.christiannodal.extra.AUTOPLAY_INTENT", autoplayIntent);
                // OVERWRITE goes to the downloader as false whatever was requested; the overwrite
                // argument only affected the cache check above.
                downloadIntent.putExtra("com.obbevik.christiannodal.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.obbevik.christiannodal.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Tracked only after the downloader is started; from then on the duplicate check
                // at the top of this method returns early for this URI.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: a cached copy is reused and there is no autoplay.
     */
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The downloader is asked to stop, and the
     * count and status are settled when its CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState status = currentMap.getStatus(uri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent downloaderIntent = new Intent("com.obbevik.christiannodal.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                downloaderIntent.putExtra("com.obbevik.christiannodal.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.obbevik.christiannodal.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderIntent.putExtra("com.obbevik.christiannodal.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(downloaderIntent);
            }
        }
    }

    /**
     * This setter and those below edit the current map and do nothing when there is none.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentMap != null)
         currentMap.setStatus(fromUri, status);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentMap != null)
            currentMap.setFlag(fromUri, flag);
    }

    public final void updateItem(String fromUri, int size, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.update(fromUri, size, status);
        }
    }

    public final void setItemSize(String fromUri, int size) {
        if (currentMap != null) {
            currentMap.setSize(fromUri, size);
        }
    }

    /**
     * Stores the playback position of the track with this key (its URI) in this service's
     * preferences, under "position_" plus the key.
     */
    public final void setPosition(String key, int position) {
        SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        preferences.edit().putInt("position_" + key, position).apply();
    }

    /**
     * Strictly newer changes count. Example: a change at 1000 and a save started at 1500 that
     * reports SAVED gives not modified; a change at 1600, made while that save ran, stays
     * modified.
     */
    private boolean isModified() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Asks the loader to read another cache file for merging into the current one. Names marked
     * not found and the current file itself are skipped. The reply is handled under
     * MERGE_AND_DELETE, where the file is deleted after the merge; loadingFilename is not set for
     * this load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.obbevik.christiannodal.extra.FILENAME", filename);
                    intent.putExtra("com.obbevik.christiannodal.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

}
