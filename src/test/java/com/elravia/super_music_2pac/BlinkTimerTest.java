/*
 * Checks, on Robolectric's paused main looper, that a BlinkTimer runs its Runnable once per
 * INTERVAL_MS however many times start is called, that stop ends the ticks, and that a later start
 * brings them back.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {

    @Test
    public void ticksEveryIntervalOnceHoweverOftenStartedAndStops() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        timer.start();
        // A second start must not add a second chain of ticks: with two chains, three intervals
        // would count 6, not 3.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
        assertEquals(3, ticks.get());
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * BlinkTimer.INTERVAL_MS));
        assertEquals(3, ticks.get());
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkTimer.INTERVAL_MS));
        assertEquals(4, ticks.get());
    }
}
