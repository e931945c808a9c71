package com.elravia.super_music_2pac;

/**
 * Shows the track-info dialog for the captured item once loading finishes.
 */
final class Audio572673_TrackInfoCallback
        implements TrackInfoCallback {
    final Audio572673 this$0;
    final AudioItem item;

    Audio572673_TrackInfoCallback(Audio572673 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.infoTitle = item.title;
        if (result != null) {
            this$0.infoArtist = result.artist;
            this$0.infoAlbum = result.album;
            this$0.infoYear = result.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        // The scroll is reset only after every field is set, and the item cleared before the dialog
        // is shown.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
