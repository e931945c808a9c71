/*
 * Calls tick on the main looper every INTERVAL_MS until stop(). The running flag and the handler's
 * pending post together decide whether another tick gets scheduled.
 */
package com.elravia.super_music_2pac;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the sections use it to blink
 * the elapsed time while paused. start() while running changes nothing.
 */
public class BlinkTimer {
    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Checked after the tick runs, so a stop() called from inside tick ends the loop. Each
            // tick is timed from the end of the previous one.
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
