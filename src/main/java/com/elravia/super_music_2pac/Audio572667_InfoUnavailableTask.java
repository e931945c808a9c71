package com.elravia.super_music_2pac;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio572667_InfoUnavailableTask implements Runnable {
   final Audio572667 this$0;

   Audio572667_InfoUnavailableTask(Audio572667 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
