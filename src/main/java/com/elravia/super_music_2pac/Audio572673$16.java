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
    public final void onLoaded(ShoutcastInfo trackInfo) {
        this$0.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these codes keep the URL in lastBadHtml. Other errors are ignored.
        switch (code) {
            case ShoutcastInfoLoader.ERROR_NOT_STATUS:
            case ShoutcastInfoLoader.ERROR_IO: {
                this$0.lastBadHtml = url;
            }
        }
    }
}
