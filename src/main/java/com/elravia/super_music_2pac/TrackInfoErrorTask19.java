package com.elravia.super_music_2pac;

import android.widget.Toast;

final class TrackInfoErrorTask19 implements Runnable {
    final Audio572670 audio;
    
    TrackInfoErrorTask19(Audio572670 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
