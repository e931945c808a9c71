/*
 * A Runnable bound to an Audio572672 and one item. Running it closes dialog 3, clears metadataTask
 * and pendingTrackItem, fills the trackInfo fields from the item with no metadata, and opens
 * dialog 2.
 */
package com.elravia.super_music_2pac;

final class Audio572672_ItemOnlyInfoTask implements Runnable {

    final Audio572672 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Only title and description come from the item. The other fields are set to empty
        // strings.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Zeroed so that a scroll offset from an earlier item is not reused.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio572672_ItemOnlyInfoTask(Audio572672 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
