/*
 * Main-thread runnable posted when an info request has no item: it removes progress dialog 3 and
 * shows a long toast saying the info could not be fetched.
 */
package com.elravia.super_music_2pac;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audio572667_InfoUnavailableTask implements Runnable {
   final Audio572667 activity;

   Audio572667_InfoUnavailableTask(Audio572667 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
