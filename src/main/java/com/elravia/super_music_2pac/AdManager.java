/*
 * Offers static ad hooks that the sections call when a screen is created, once its window shows
 * and on restart. Both bodies are empty, so no argument is read and a null layout is accepted.
 */
package com.elravia.super_music_2pac;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad network, no ad is ever shown, and the ad layout
 * stays empty. It only lets the sections' ad calls run.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout (which may be null); leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads; there are none. */
    public static void refresh() {
    }
}
