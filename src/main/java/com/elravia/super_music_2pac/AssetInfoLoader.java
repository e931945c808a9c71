/*
 * Runs MediaMetadataRetriever over one asset descriptor in the background and hands the parsed
 * TrackInfo, or null, to the callback when done. The task owns the descriptor and closes it
 * whatever happens.
 */
package com.elravia.super_music_2pac;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, opened with AssetManager.openFd, and closes it; the callback gets
 * null when it has none or cannot be read.
 */
public class AssetInfoLoader extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's own bytes, because the descriptor
            // from openFd points into the larger package file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                asset.close();
            } catch (IOException ignored) {
                // nothing is left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // onPostExecute runs on the main thread, so the callback may remove and show dialogs
        // directly.
        callback.onTrackInfo(info);
    }
}
