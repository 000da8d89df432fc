/*
 * Serializable record of one cached URI, stored in an AudioCacheMap and saved by Java
 * serialization, so its fields and serialVersionUID must stay compatible with cache files already
 * written.
 */
package com.obbevik.christiannodal;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the download state of a source URI and the file it is cached
 * in. done is set once the file has been downloaded and cleared when it is deleted.
 */
public class CacheItem implements Serializable {

    /**
     * Changing this makes earlier cache files fail to read with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        /**
         * Enum constants are serialized by name, so renaming or removing one breaks saved files.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Name of the cached file inside the cache directory; AudioCacheMap.getFilePath turns it, like
     * the URI itself, into the full path.
     */
    public String fileName = "";
    public boolean done;
    public int size;
    public String tempPath = "";

    /**
     * A fresh item with state NONE, no file name and no flag.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
