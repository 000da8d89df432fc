/*
 * Every setter goes through obtain, which creates a missing item and inserts it through put, where
 * eviction runs. Each setter reports to changeListener only when a value really changes. Readers
 * such as getItem never create items and return CacheItem.empty() for unknown keys. Files live in
 * the CachePrefs directory and are named from the last path segment of the URI.
 */
package com.obbevik.christiannodal;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by source URI. It holds at most cacheSize items;
 * adding one more drops the least recently used item and deletes its downloaded file, which
 * deleteListener is told of. Every change to an item is reported to changeListener. The map is
 * saved and loaded whole by Java serialization (AudioCacheSaver, AudioCacheLoader); the listeners
 * are not saved. All methods are synchronized, because the screens' background tasks and the
 * saver use a map alongside AudioCacheService.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onFileDelete(String uri, String filePath, boolean deleted);
    }

    /**
     * With cacheSize 0, every put drops all other items, so this map never holds more than the one
     * item last added. It has no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * These fields are null after deserialization until set again, and until then changes and
     * deletions go unreported.
     */
    transient AudioCacheControl.StatusListener changeListener;
    transient DeleteListener deleteListener;

    private final int cacheSize;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int cacheSize, DeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies other's items into this map; other is the more recent one, so its items replace
     * those under the same key.
     */
    public void merge(AudioCacheMap other) {
        // The snapshot is taken under other's lock, which is released before this map's lock is
        // taken, so the two locks are never held together.
        Map<String, CacheItem> others = other.snapshot();
        synchronized (this) {
            // Each put may evict. For example, with cacheSize 2 and other holding a, b and c, only
            // b and c are left.
            for (Map.Entry<String, CacheItem> entry : others.entrySet())
                put(entry.getKey(), entry.getValue());
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(items);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Nothing is inserted for an unknown key, so a lookup never causes an eviction.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).done;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        if (item.state != status) {
            item.state = status;
            changed(key, item);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = obtain(key);
        if (item.done != flag) {
            item.done = flag;
            changed(key, item);
        }
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = obtain(key);
        if (item.size != size) {
            item.size = size;
            changed(key, item);
        }
    }

    public synchronized void update(String key, int size, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        if (item.size != size || item.state != status) {
            item.size = size;
            item.state = status;
            changed(key, item);
        }
    }

    public synchronized void setTempPath(String key, String path) {
        CacheItem item = obtain(key);
        // path must not be null, or path.equals throws NullPointerException.
        if (!path.equals(item.tempPath)) {
            item.tempPath = path;
            changed(key, item);
        }
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public String getDirectory() {
        // Not synchronized, since it touches no map state.
        return CachePrefs.getDirectory();
    }

    /**
     * The cached file is named after the last path segment of the URI, so the path is the same
     * whether it is asked for by the URI or by the item's fileName.
     */
    public String getFilePath(String key) {
        return new File(getDirectory(), fileNameOf(key)).getPath();
    }

    public String newTempPath(String key) {
        // The nanoTime suffix gives each call its own name, in the form song.mp3.<n>.tmp.
        return new File(getDirectory(), fileNameOf(key) + "." + System.nanoTime() + ".tmp").getPath();
    }

    /**
     * Example: "a/b/song.mp3?x=1" is cut at '?' to "a/b/song.mp3", then after the last '/' to
     * "song.mp3".
     */
    private static String fileNameOf(String key) {
        String name = key;
        int end = name.indexOf('?');
        if (end >= 0)
            name = name.substring(0, end);
        // With no '/', lastIndexOf gives -1 and the whole name is kept; a key ending in '/' gives
        // an empty name.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameOf(key);
            // Creating an item goes through put, so a setter on a new key can evict another item.
            put(key, item);
        }
        return item;
    }

    /**
     * Beyond cacheSize items the least recently used one goes, and with it its downloaded file.
     */
    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: with cacheSize 2 holding a then b, putting c makes the size 3, so a is removed.
        // The key just put is skipped, so it is never evicted itself, even with cacheSize 0.
        while (items.size() > cacheSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            if (eldest.getKey().equals(key))
                continue;
            iterator.remove();
            // A file is deleted only for items marked done, and the listener is told the path and
            // whether File.delete returned true.
            if (eldest.getValue().done) {
                String path = getFilePath(eldest.getKey());
                boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onFileDelete(eldest.getKey(), path, deleted);
            }
        }
    }

    private void changed(String key, CacheItem item) {
        // Every caller holds the map's lock, so the listener runs while that lock is held.
        if (changeListener != null)
            changeListener.onStatusChanged(key, item.state);
    }

    /**
     * Serialization takes the same lock as the setters, so cacheSize and items are written as they
     * stood at one moment.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
