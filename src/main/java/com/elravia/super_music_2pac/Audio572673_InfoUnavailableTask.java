/*
 * One-shot Runnable tied to a single activity. It ends a track-info request that produced nothing
 * usable.
 */
package com.elravia.super_music_2pac;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio572673_InfoUnavailableTask
        implements Runnable {
    final Audio572673 activity;

    Audio572673_InfoUnavailableTask(Audio572673 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed dialog entirely, so the next showDialog(3) builds a
        // fresh one.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
