/*
 * A listener fixed to one Audio572672 and one item. ShoutcastInfoLoader calls onLoaded with a
 * result, or onError with the failing URL and an error code.
 */
package com.elravia.super_music_2pac;

final class Audio572672_StreamInfoListener implements ShoutcastInfoLoader.ItemListener {

    final Audio572672 activity;
    final AudioItem item;

    /**
     * Hands the loaded data for this item back to Audio572672.
     */
    @Override
    public final void onLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these codes record the URL as lastFailedUrl. Every other code is ignored.
        switch (code) {
            default:
                // The default case comes first, but a switch jumps by value, so the two codes
                // below still reach the assignment.
                return;

            case ShoutcastInfoLoader.ERROR_NOT_STATUS:
                // fall through
            case ShoutcastInfoLoader.ERROR_IO:
                activity.lastFailedUrl = url;
                break;
        }
    }

    Audio572672_StreamInfoListener(Audio572672 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
