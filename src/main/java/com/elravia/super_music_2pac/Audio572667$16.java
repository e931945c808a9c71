package com.elravia.super_music_2pac;

/**
 * Listener for a track-info request made for one AudioItem.
 */
final class Audio572667$16 implements ShoutcastInfoLoader.ItemListener {
   final Audio572667 this$0;
   final AudioItem val$item;

   Audio572667$16(Audio572667 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onLoaded(TrackInfo2 info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }

   @Override
   public final void onError(String html, int code) {
      // Only error codes -3 and -1 keep the returned HTML. All other codes are dropped.
      if (code == -3 || code == -1) {
         this.this$0.lastBadHtml = html;
      }

   }
}
