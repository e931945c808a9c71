/*
 * Applies AppTheme to the application context and checks how ThemeUtils reads it.
 * resolveResourceId yields the toolbar's dark overlay, and the context themed with that overlay
 * gives white primary text and a muted white secondary. The app theme itself gives dark text and
 * its primary colour. An attribute the theme gives no value resolves to 0, both as a resource id
 * and as a colour.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    @Test
    public void readsTheToolbarThemeAndColoursAsTheSectionsDo() {
        Context context = RuntimeEnvironment.getApplication();
        // Every lookup below reads this context's theme, so the theme must be set first.
        context.setTheme(R.style.AppTheme);
        int toolbarTheme = ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark_ActionBar, toolbarTheme);
        assertEquals(0, ThemeUtils.resolveResourceId(context, R.attr.arv_targetView));
        // the dark toolbar overlay: white text, muted white secondary, over the light app theme
        Context toolbar = ThemeUtils.getThemedContext(context, toolbarTheme);
        assertEquals(0xffffffff, ThemeUtils.getTextColor(toolbar));
        assertEquals(0xb3ffffff, ThemeUtils.getSecondaryTextColor(toolbar, 1));
        assertEquals(0xde000000, ThemeUtils.getTextColor(context));
        assertEquals(0xff37474f, ThemeUtils.resolveColor(context, R.attr.colorPrimary));
        assertEquals(0, ThemeUtils.resolveColor(context, R.attr.arv_widthRatio));
    }
}
