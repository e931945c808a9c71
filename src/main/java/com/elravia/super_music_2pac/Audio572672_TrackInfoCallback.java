package com.elravia.super_music_2pac;

final class Audio572672_TrackInfoCallback implements TrackInfoCallback {

    final com.elravia.super_music_2pac.Audio572672 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not track info arrived.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }

    Audio572672_TrackInfoCallback(Audio572672 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
}
