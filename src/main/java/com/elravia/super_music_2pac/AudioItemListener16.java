package com.elravia.super_music_2pac;

final class AudioItemListener16 implements ShoutcastInfoLoader.ItemListener {
    final Audio572670 audio;
    final AudioItem item;
    
    AudioItemListener16(Audio572670 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }
    
    @Override
    public final void onLoaded(TrackInfo2 trackInfo2) {
        // Passes on the item captured at construction, so each result is paired with the entry
        // that requested it.
        audio.showTrackInfo(item, trackInfo2);
    }
    
    @Override
    public final void onError(String s, int i) {
        // Only these error codes keep the returned text
        if (i == -3 || i == -1) {
            audio.lastBadHtml = s;
        }
    }
}
