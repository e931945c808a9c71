/*
 * A Runnable that, when run, removes dialog 3 from audio and shows a long toast saying the track
 * info is unavailable. No other state changes.
 */
package com.elravia.super_music_2pac;

import android.widget.Toast;

final class Audio572670_InfoUnavailableTask implements Runnable {
    final Audio572670 audio;
    
    Audio572670_InfoUnavailableTask(Audio572670 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
