package com.elravia.super_music_2pac;

/**
 * Passes track info for the captured item to the activity.
 */
final class Audio572673$16
        implements ShoutcastInfoLoader.ItemListener {
    final Audio572673 this$0;
    final AudioItem item;

    Audio572673$16(Audio572673 this$0, AudioItem paramAudioItem) {
        this.this$0 = this$0;
        this.item = paramAudioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        this$0.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String trackInfoHtml, int errorId) {
        // Only error ids -3 and -1 keep the HTML in lastBadHtml. Other errors are ignored.
        switch (errorId) {
            case -3:
            case -1: {
                this$0.lastBadHtml = trackInfoHtml;
            }
        }
    }
}
