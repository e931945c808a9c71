package com.elravia.super_music_2pac;

/**
 * Listener bound to one activity and item; each result is passed on together with that item.
 */
final class Audio572675$16 implements ShoutcastInfoLoader.ItemListener {
    final Audio572675 outer;
    final AudioItem item;

    Audio572675$16(Audio572675 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 keep their message
        switch (code) {
            case -3:
            case -1:
                outer.errorMessage = message;
                break;
        }
    }
}
