/*
 * Fallback for an item whose details could not be looked up. run overwrites every info field the
 * activity keeps, so nothing from an earlier track survives, and then opens dialog 2 to show them.
 */
package com.elravia.super_music_2pac;

/**
 * Shows the track-info dialog with only the item's title and description.
 */
final class Audio572673_ItemOnlyInfoTask
        implements Runnable {
    final Audio572673 activity;
    final AudioItem item;

    Audio572673_ItemOnlyInfoTask(Audio572673 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Both references are dropped first, so the activity no longer holds the finished fetch.
        activity.infoTask = null;
        // The item is cleared here before the fields are filled. The scroll is reset after all
        // fields are set.
        activity.pendingItem = null;
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
