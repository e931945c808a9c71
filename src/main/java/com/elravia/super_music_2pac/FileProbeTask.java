/*
 * Probes a URL's metadata with MediaMetadataRetriever on an AsyncTask worker and delivers the
 * TrackInfo to the callback on the main thread.
 */
package com.elravia.super_music_2pac;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file (http or https URL); the callback gets null when it has none or
 * cannot be read.
 */
public class FileProbeTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileProbeTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is sent. An unreachable or unreadable URL throws a
            // RuntimeException, which becomes the null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on success and on failure alike, so the retriever is always released before
                // the result is returned.
                retriever.release();
            } catch (IOException ignored) {
                // nothing is left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
