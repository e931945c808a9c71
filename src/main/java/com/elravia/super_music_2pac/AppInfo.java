/*
 * Resolves the app's display name from the application info, preferring the label's string
 * resource and otherwise loading the manifest label through the package manager.
 */
package com.elravia.super_music_2pac;

import android.content.Context;

/**
 * The app's name, for the generic "listening to" share text.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label, 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the given label resource, or the label itself when the id is not one. */
    public static String getAppName(Context context, int nameId) {
        // An id of 0, which labelRes gives for a literal label, or a negative one falls through to
        // the label.
        if (nameId > 0) {
            return context.getString(nameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
