/*
 * Answers player settings with fixed values. The Context is accepted but never read.
 */
package com.elravia.super_music_2pac;

import android.content.Context;

/**
 * The sections' player settings.
 */
public class PodcastPreferences {
    /** Every section plays through AudioService's stream player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
