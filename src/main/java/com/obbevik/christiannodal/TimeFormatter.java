/*
 * Turns a count of milliseconds into an m:ss string.
 */
package com.obbevik.christiannodal;

import java.util.Locale;

/**
 * Formats playback times for the player controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Gives minutes and two-digit seconds, e.g. 0 gives "0:00" and 75000 gives "1:15". Minutes are
     * not wrapped into hours.
     */
    public static String format(int millis) {
        // Integer division drops the partial second; for example, 75999 gives 75 seconds and so
        // "1:15".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
