package com.elravia.super_music_2pac;

import android.widget.Toast;

final class Audio572675$19 implements Runnable {
    final Audio572675 outer;

    Audio572675$19(Audio572675 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
