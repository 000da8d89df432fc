/*
 * Declares the callback through which an AudioCacheMap reports each change of an item's state.
 */
package com.obbevik.christiannodal;

/**
 * Control side of the audio cache, implemented by AudioCacheService.
 */
public interface AudioCacheControl {

    /**
     * Told of every change to a cache item; uri is the item's key, its source URI.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
