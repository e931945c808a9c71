/*
 * Checks TimeFormat.format on milliseconds: partial seconds are dropped (59999 gives 0:59),
 * minutes are unpadded below an hour, hours add a zero-padded minutes field (36125000 is 10h 2m
 * 5s, "10:02:05"), and negatives give 0:00.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void formatsMinutesThenHoursAndNegativeAsZero() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599999));
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:02:05", TimeFormat.format(36125000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
