/*
 * A callback bound to one Audio572672 and one item. onTrackInfo closes dialog 3, clears
 * metadataTask, copies the item's title and description plus any metadata into the trackInfo
 * fields, clears pendingTrackItem, and opens dialog 2.
 */
package com.elravia.super_music_2pac;

final class Audio572672_TrackInfoCallback implements TrackInfoCallback {

    final Audio572672 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }

    Audio572672_TrackInfoCallback(Audio572672 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
