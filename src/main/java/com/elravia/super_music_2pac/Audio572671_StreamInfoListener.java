/*
 * A listener fixed to one Audio572671 and one item. ShoutcastInfoLoader calls onLoaded with a
 * result, or onError with the failing URL and an error code.
 */
package com.elravia.super_music_2pac;

/**
 * Relays loader results for one item to the activity.
 */
final class Audio572671_StreamInfoListener implements ShoutcastInfoLoader.ItemListener {

    final Audio572671 outer;
    final AudioItem item;

    Audio572671_StreamInfoListener(Audio572671 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        // The stored item travels with the result, so each result pairs with the entry that asked
        // for it.
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these codes record the URL; any other code leaves lastFailedUrl unchanged.
        if(code == ShoutcastInfoLoader.ERROR_NOT_STATUS) {
            this.outer.lastFailedUrl = url;
        }

        if(code == ShoutcastInfoLoader.ERROR_IO) {
            this.outer.lastFailedUrl = url;
        }

    }
}
