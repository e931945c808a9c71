/*
 * A one-way cancel flag: once set, it stays set.
 */
package com.elravia.super_music_2pac;

/**
 * A CancelToken that may be cancelled from another thread than the one that checks it.
 */
public class CancelFlag implements CancelToken {
    /**
     * Volatile, so a cancel() on one thread is seen by isCancelled() on another without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
