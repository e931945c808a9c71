/*
 * Main-thread runnable that ends an info request without tags: it removes dialog 3, clears the
 * pending task and item, fills the activity's track fields from the item alone, and shows dialog
 * 2.
 */
package com.elravia.super_music_2pac;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other track field
 * blank.
 */
final class Audio572667_ItemOnlyInfoTask implements Runnable {
   final Audio572667 activity;
   final AudioItem item;

   Audio572667_ItemOnlyInfoTask(Audio572667 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingTrackItem = null;
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      // Offset 0 makes the dialog text start at the top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
