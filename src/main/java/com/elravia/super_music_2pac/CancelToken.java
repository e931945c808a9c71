/*
 * The cancellation contract shared by download jobs and the code that stops them.
 */
package com.elravia.super_music_2pac;

/**
 * Asks a running job to stop; the job checks isCancelled between its steps.
 */
public interface CancelToken {
    void cancel();

    boolean isCancelled();
}
