/*
 * A Runnable bound to an Audio572671 and one item. Running it closes dialog 3, clears pendingTask
 * and pendingTrackItem, fills the trackInfo fields from the item alone, and opens dialog 2.
 */
package com.elravia.super_music_2pac;

final class Audio572671_ItemOnlyInfoTask implements Runnable {
    final Audio572671 outer;

    final AudioItem item;

    Audio572671_ItemOnlyInfoTask(Audio572671 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the same dialog without track info: every field except the title and description
        // is emptied.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Zeroed so that a scroll offset kept for an earlier item is not reused.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
