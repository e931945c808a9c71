/*
 * A callback bound to one Audio572671 and one item. When the metadata lookup finishes, onTrackInfo
 * closes dialog 3, clears pendingTask and pendingTrackItem, copies the item's title and
 * description and any metadata into the trackInfo fields, and opens dialog 2.
 */
package com.elravia.super_music_2pac;

final class Audio572671_TrackInfoCallback implements TrackInfoCallback {

    final Audio572671 outer;
    final AudioItem item;

    Audio572671_TrackInfoCallback(Audio572671 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removed first, so dialog 3 is already gone when dialog 2 opens.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are cleared so the dialog shows only the
        // title and description.
        if(trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Always cleared here, whatever the result.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Zeroed so that no scroll offset from an earlier item is reused.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        // The fields are filled before the dialog is shown so that it displays them.
        this.outer.showDialog(2);
    }
}
