/*
 * A listener tied to one Audio572670 and one item. ShoutcastInfoLoader either delivers a loaded
 * result, which goes to showTrackInfo, or reports a failing URL with an error code.
 */
package com.elravia.super_music_2pac;

final class Audio572670_StreamInfoListener implements ShoutcastInfoLoader.ItemListener {
    final Audio572670 audio;
    final AudioItem item;
    
    Audio572670_StreamInfoListener(Audio572670 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo info) {
        // Passes on the item captured at construction, so each result is paired with the entry
        // that requested it.
        audio.showTrackInfo(item, info);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only these error codes keep the URL
        if (code == ShoutcastInfoLoader.ERROR_NOT_STATUS || code == ShoutcastInfoLoader.ERROR_IO) {
            // A later failure overwrites any URL kept from an earlier one.
            audio.lastFailedUrl = url;
        }
    }
}
