package com.elravia.super_music_2pac;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a remote file (http or https URL) or of a file path; the callback gets null
 * when it has none or cannot be read.
 */
public class FileProbeTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileProbeTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", USER_AGENT);
                retriever.setDataSource(url, headers);
            } else {
                retriever.setDataSource(url);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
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
