/*
 * Listener handed to ShoutcastInfoLoader for one item. The item is captured at construction, so a
 * loaded result is always shown against the item that was asked about. Failures never reach the
 * user.
 */
package com.elravia.super_music_2pac;

/**
 * Passes track info for the captured item to the activity.
 */
final class Audio572673_StreamInfoListener
        implements ShoutcastInfoLoader.ItemListener {
    final Audio572673 activity;
    final AudioItem item;

    Audio572673_StreamInfoListener(Audio572673 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these codes keep the URL in lastFailedUrl. Other errors are ignored.
        switch (code) {
            case ShoutcastInfoLoader.ERROR_NOT_STATUS:
            case ShoutcastInfoLoader.ERROR_IO: {
                // Only the latest failing URL is kept.
                activity.lastFailedUrl = url;
            }
        }
    }
}
