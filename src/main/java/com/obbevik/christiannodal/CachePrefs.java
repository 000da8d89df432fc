/*
 * Static, process-wide holder of the cache folder's absolute path; null means caching is off, and
 * both checks below read only that.
 */
package com.obbevik.christiannodal;

import java.io.File;

/**
 * Where and whether audio files are cached. AudioCacheService hands over the folder when it is
 * created (the app's external files folder); until then, or when external storage was not
 * available, caching is off.
 */
public final class CachePrefs {

    private static String directory;

    private CachePrefs() {
    }

    static void setDirectory(File dir) {
        // A null folder, as when external storage is missing, turns caching off again.
        directory = dir != null ? dir.getAbsolutePath() : null;
    }

    static String getDirectory() {
        return directory;
    }

    public static boolean isEnabled() {
        return directory != null;
    }

    /**
     * Whether downloads left QUEUED are requested again; they are whenever caching is on.
     */
    public static boolean isAutoDownloadEnabled() {
        return isEnabled();
    }
}
