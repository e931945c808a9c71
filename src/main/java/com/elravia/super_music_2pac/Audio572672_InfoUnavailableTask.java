/*
 * A Runnable for Audio572672 that, when run, removes dialog 3 and shows a long toast saying the
 * track info is unavailable. No other state changes.
 */
package com.elravia.super_music_2pac;

import android.widget.Toast;

final class Audio572672_InfoUnavailableTask implements Runnable {

    final Audio572672 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio572672_InfoUnavailableTask(Audio572672 activity) {
        this.activity = activity;
    }
}
