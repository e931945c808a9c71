/*
 * Shows track info for an item that has no tag data. It removes dialog 3, clears the activity's
 * pending task and item, and fills the info fields from the item's title and URI, with the other
 * fields empty and the scroll at the top. Then it opens dialog 2.
 */
package com.elravia.super_music_2pac;

final class Audio572675_ItemOnlyInfoTask implements Runnable {
    final Audio572675 outer;
    final AudioItem item;

    Audio572675_ItemOnlyInfoTask(Audio572675 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.infoTitle = item.title;
        outer.infoAlbum = "";
        outer.infoArtist = "";
        outer.infoYear = "";
        outer.infoShoutcast = "";
        outer.infoPath = item.uri;
        outer.infoScrollY = 0;
        // Set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
