package com.elravia.super_music_2pac;

/**
 * Shows dialog 2 with only the item's title and description, leaving every other track field
 * blank.
 */
final class Audio572667_ItemOnlyInfoTask implements Runnable {
   final Audio572667 this$0;
   final AudioItem val$item;

   Audio572667_ItemOnlyInfoTask(Audio572667 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
