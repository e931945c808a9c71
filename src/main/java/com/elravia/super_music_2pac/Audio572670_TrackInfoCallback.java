/*
 * A callback tied to one Audio572670 and one item. When the metadata lookup ends, onTrackInfo
 * clears the pending trackInfoTask and pendingItem, copies item and metadata text into the
 * trackInfo fields, and opens dialog 2.
 */
package com.elravia.super_music_2pac;

final class Audio572670_TrackInfoCallback implements TrackInfoCallback {
    final Audio572670 audio;
    final AudioItem item;
    
    Audio572670_TrackInfoCallback(Audio572670 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown. With no track
        // info, the fields are blanked so values from an earlier item never appear.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always emptied here, whether or not track info arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Zeroed so that no scroll offset from an earlier item carries over.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
