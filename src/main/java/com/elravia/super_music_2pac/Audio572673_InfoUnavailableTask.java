package com.elravia.super_music_2pac;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio572673_InfoUnavailableTask
        implements Runnable {
    final Audio572673 this$0;

    Audio572673_InfoUnavailableTask(Audio572673 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
