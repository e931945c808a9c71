/*
 * Declares the listener through which cache clients hear of each item's change: the track key
 * together with the state the item has after the change.
 */
package com.elravia.super_music_2pac;

/**
 * What the audio cache offers its clients; AudioCacheService implements it.
 */
public interface AudioCacheController {

    /**
     * Told of every change of a cache item, with the item's state after the change.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
