/*
 * Truncates milliseconds to whole seconds, then splits them into hours, minutes and seconds. For
 * example, 3723000 gives 3723 s, which formats as 1:02:03.
 */
package com.elravia.super_music_2pac;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the sections' time labels show it: m:ss, or h:mm:ss from
 * one hour up. A negative time shows as 0:00.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
