package com.elravia.super_music_2pac;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio572667$19 implements Runnable {
   final Audio572667 this$0;

   Audio572667$19(Audio572667 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
