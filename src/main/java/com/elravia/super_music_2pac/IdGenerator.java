/*
 * Hands out increasing int request codes from one shared atomic counter, usable from any thread.
 */
package com.elravia.super_music_2pac;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes, none repeated in a run. PendingIntents outlive the process,
 * so the count starts from the clock (seconds) rather than from 0, away from an earlier run's codes.
 */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int nextId() {
        // The first call returns the starting seconds plus 1, and concurrent callers never receive
        // the same value.
        return NEXT.incrementAndGet();
    }
}
