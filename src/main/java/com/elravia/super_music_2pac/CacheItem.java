/*
 * A mutable cache record for one track; callers read and set its public fields directly.
 */
package com.elravia.super_music_2pac;

/**
 * The cache entry of one track: whether its file is downloaded, the download or play state, the
 * file's path (a name in the cache folder, or absolute) and the download progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    /** A fresh entry that is in no map, for keys that are not there. */
    public static CacheItem empty() {
        // Returns a new object on every call, so a caller that changes it affects no other entry.
        return new CacheItem();
    }
}
