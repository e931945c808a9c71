/*
 * Resolves theme attributes into resource ids and colours, and wraps a context in an overlay theme
 * so that later look-ups see it. Every colour method goes through getColor, which reads one
 * attribute into a TypedArray and returns the given fallback when the attribute gives no colour.
 */
package com.elravia.super_music_2pac;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the music controls' colours, which follow the toolbar theme.
 */
public final class ThemeUtils {

    /**
     * Static helpers only, so the private constructor keeps the class from being instantiated.
     */
    private ThemeUtils() {
    }

    /** The resource id a theme attribute refers to, e.g. a style; 0 when the theme lacks it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute ends
        // at the final resource. A false return means the theme does not define the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of a theme attribute (a colour state list gives its default colour); 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
