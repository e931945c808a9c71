package com.elravia.super_music_2pac;

/**
 * Relays loader results for one item to the activity.
 */
final class Audio572671$16 implements ShoutcastInfoLoader.ItemListener {

    final Audio572671 outer;
    final AudioItem item;

    Audio572671$16(Audio572671 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String name, int code) {
        // Only codes -3 and -1 record the name; any other code leaves lastFailedUrl unchanged.
        if(code == -3) {
            this.outer.lastFailedUrl = name;
        }

        if(code == -1) {
            this.outer.lastFailedUrl = name;
        }

    }
}
