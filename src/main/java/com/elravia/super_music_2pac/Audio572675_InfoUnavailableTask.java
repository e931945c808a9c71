/*
 * Runs when track info can't be fetched: it removes dialog 3 from the activity and shows a long
 * toast saying the info is unavailable.
 */
package com.elravia.super_music_2pac;

import android.widget.Toast;

final class Audio572675_InfoUnavailableTask implements Runnable {
    final Audio572675 outer;

    Audio572675_InfoUnavailableTask(Audio572675 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
