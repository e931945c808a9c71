package com.elravia.super_music_2pac;

final class Audio572672$16 implements com.elravia.super_music_2pac.ShoutcastInfoLoader.ItemListener {

    final com.elravia.super_music_2pac.Audio572672 this$0;
    final AudioItem val$item;

    /**
     * Hands the loaded data for this item back to Audio572672.
     */
    @Override
    public final void onLoaded(ShoutcastInfo trackdata) {
        this$0.showTrackInfo(val$item, trackdata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these codes record the URL as lastBadHtml. Every other code is ignored.
        switch (code) {
            default:
                return;

            case ShoutcastInfoLoader.ERROR_NOT_STATUS:
                // fall through
            case ShoutcastInfoLoader.ERROR_IO:
                this$0.lastBadHtml = url;
                break;
        }
    }

    Audio572672$16(com.elravia.super_music_2pac.Audio572672 audio572672_, AudioItem audioitem) {
        this$0 = audio572672_;
        val$item = audioitem;
    }
}
