package com.elravia.super_music_2pac;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio572673_ItemOnlyInfoTask
        implements Runnable {
    final Audio572673 this$0;
    final AudioItem item;

    Audio572673_ItemOnlyInfoTask(Audio572673 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        // The item is cleared here before the fields are filled. The scroll is reset after all
        // fields are set.
        this$0.pendingItem = null;
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoShoutcast = "";
        this$0.infoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
