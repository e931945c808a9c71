/*
 * A single-method callback that receives the read tags, or null.
 */
package com.elravia.super_music_2pac;

/**
 * Told, on the main thread, the tags that AssetInfoLoader or FileProbeTask read; null when they
 * could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
