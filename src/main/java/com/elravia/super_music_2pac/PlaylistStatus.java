/*
 * Names the stages a playlist passes through (loading, expanding and saving), each with an
 * in-progress value and its outcomes, plus UNKNOWN. Saving has no cancelled outcome.
 */
package com.elravia.super_music_2pac;

/**
 * Where a PlaylistManager stands. The names are stored in its preferences and sent in its
 * broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded within the maximum age. */
    FRESH,
    /** Older than the maximum age, or dated in the future. */
    STALE,
    /** No playlist file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
