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
   public final void onLoaded(ShoutcastInfo info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Only these error codes keep the stream's URL. All other codes are dropped.
      if (code == ShoutcastInfoLoader.ERROR_NOT_STATUS || code == ShoutcastInfoLoader.ERROR_IO) {
         this.this$0.lastBadHtml = url;
      }

   }
}
