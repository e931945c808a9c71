/*
 * A Runnable that holds its Audio572671 as outer. When run, it reports that the track info could
 * not be loaded and leaves pendingTask and pendingTrackItem unchanged.
 */
package com.elravia.super_music_2pac;

import android.widget.Toast;

final class Audio572671_InfoUnavailableTask implements Runnable {

    final Audio572671 outer;

    Audio572671_InfoUnavailableTask(Audio572671 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        // Closes the dialog and shows a toast; the track info fields are left as they were.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
