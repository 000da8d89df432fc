/*
 * Hands out int request codes from one process-wide atomic counter, so concurrent callers in one
 * run never get the same code.
 */
package com.obbevik.christiannodal;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call.
 */
public final class IdGenerator {

    /**
     * Starts from the time since boot, so codes from an earlier run of the process, whose
     * PendingIntents may still exist, are not handed out again.
     */
    private static final AtomicInteger nextId = new AtomicInteger((int) SystemClock.elapsedRealtime());

    private IdGenerator() {
    }

    public static int nextId() {
        // Returns the current value and adds one in a single atomic step.
        return nextId.getAndIncrement();
    }
}
