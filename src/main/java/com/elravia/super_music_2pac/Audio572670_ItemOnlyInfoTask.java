/*
 * A Runnable bound to an Audio572670 and one item. Running it drops the pending trackInfoTask and
 * pendingItem, fills the trackInfo fields from the item alone, and opens dialog 2.
 */
package com.elravia.super_music_2pac;

final class Audio572670_ItemOnlyInfoTask implements Runnable {
    final Audio572670 audio;
    final AudioItem item;
    
    Audio572670_ItemOnlyInfoTask(Audio572670 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The same display path as Audio572670_TrackInfoCallback without any track info. Every
        // metadata field is blanked, and only the title and description come from the item.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Zeroed so that a scroll offset left from an earlier item is not reused.
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when dialog 2 opens.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
