/*
 * A single loop Runnable calls the tick and then reposts itself while running is set; stop clears
 * the flag and removes any pending post, so the loop ends.
 */
package com.obbevik.christiannodal;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). The screens use
 * it to flash the current time while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                // The tick runs before the next post, so a tick that throws ends the loop.
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * The first tick comes one interval after the call. Starting a running timer changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending post lets start be called again right away without two loops
        // running.
        handler.removeCallbacks(loop);
    }
}
