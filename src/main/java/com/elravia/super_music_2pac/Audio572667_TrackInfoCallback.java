package com.elravia.super_music_2pac;

/**
 * Fills the track fields and shows dialog 2 once track info arrives for val$item.
 */
final class Audio572667_TrackInfoCallback implements TrackInfoCallback {
   final Audio572667 this$0;
   final AudioItem val$item;

   Audio572667_TrackInfoCallback(Audio572667 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackItem = null;
      // Title and description always come from the item, not from info.
      this.this$0.trackTitle = this.val$item.title;
      if (info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
