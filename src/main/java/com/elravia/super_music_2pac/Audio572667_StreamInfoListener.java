/*
 * Forwards the stream-info result for one item to the activity's showTrackInfo, and on failure
 * records the URL only for the two listed error codes.
 */
package com.elravia.super_music_2pac;

/**
 * Listener for a track-info request made for one AudioItem.
 */
final class Audio572667_StreamInfoListener implements ShoutcastInfoLoader.ItemListener {
   final Audio572667 activity;
   final AudioItem item;

   Audio572667_StreamInfoListener(Audio572667 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastInfo info) {
      // The item captured at construction goes back with the info, so the result is matched to the
      // row that asked for it.
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Only these error codes keep the stream's URL. All other codes are dropped.
      if (code == ShoutcastInfoLoader.ERROR_NOT_STATUS || code == ShoutcastInfoLoader.ERROR_IO) {
         this.activity.lastFailedUrl = url;
      }

   }
}
