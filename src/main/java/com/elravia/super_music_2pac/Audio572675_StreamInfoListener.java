/*
 * Passes the result of one item's stream-info lookup back to the activity. A loaded result goes to
 * showTrackInfo together with the item; a failure only records its URL in lastFailedUrl, and
 * nothing is shown.
 */
package com.elravia.super_music_2pac;

/**
 * Listener bound to one activity and item; each result is passed on together with that item.
 */
final class Audio572675_StreamInfoListener implements ShoutcastInfoLoader.ItemListener {
    final Audio572675 outer;
    final AudioItem item;

    Audio572675_StreamInfoListener(Audio572675 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    /**
     * For any other error code nothing happens, and lastFailedUrl keeps whatever it held before.
     */
    @Override
    public final void onError(String url, int code) {
        // Only these error codes keep the URL
        switch (code) {
            case ShoutcastInfoLoader.ERROR_NOT_STATUS:
            case ShoutcastInfoLoader.ERROR_IO:
                outer.lastFailedUrl = url;
                break;
        }
    }
}
