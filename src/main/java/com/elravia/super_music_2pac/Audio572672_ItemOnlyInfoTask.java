package com.elravia.super_music_2pac;

final class Audio572672_ItemOnlyInfoTask implements Runnable {

    final com.elravia.super_music_2pac.Audio572672 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.metadataTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Only title and description come from the item. The other fields are set to empty
        // strings.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio572672_ItemOnlyInfoTask(Audio572672 activity, AudioItem item) {
        this$0 = activity;
        val$item = item;
    }
}
