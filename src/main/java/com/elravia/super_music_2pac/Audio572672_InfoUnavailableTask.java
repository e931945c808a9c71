package com.elravia.super_music_2pac;

import android.widget.Toast;

final class Audio572672_InfoUnavailableTask implements Runnable {

    final com.elravia.super_music_2pac.Audio572672 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio572672_InfoUnavailableTask(Audio572672 activity) {
        this$0 = activity;
    }
}
