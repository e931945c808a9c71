package com.elravia.super_music_2pac;

import android.widget.Toast;

final class Audio572672$19 implements java.lang.Runnable {

    final com.elravia.super_music_2pac.Audio572672 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio572672$19(com.elravia.super_music_2pac.Audio572672 audio572672) {
        this$0 = audio572672;
    }
}
