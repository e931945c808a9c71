/*
 * Fills the activity's track-info fields when tag data for an item arrives, then opens dialog 2.
 * Title and path come from the item, and artist, album and year come from the info. The pending
 * task and item are cleared, so the lookup counts as finished.
 */
package com.elravia.super_music_2pac;

final class Audio572675_TrackInfoCallback implements TrackInfoCallback {
    final Audio572675 outer;
    final AudioItem item;

    Audio572675_TrackInfoCallback(Audio572675 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.infoTitle = item.title;
        // A null info leaves artist, album and year empty, not null; shoutcast is always empty.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            outer.infoAlbum = "";
            outer.infoArtist = "";
            outer.infoYear = "";
        }
        outer.infoShoutcast = "";
        outer.infoPath = item.uri;
        // Every newly shown info starts scrolled to the top, not at the position of the track
        // shown before.
        outer.infoScrollY = 0;
        // Set before showDialog(2), so the dialog sees the fields already filled.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
