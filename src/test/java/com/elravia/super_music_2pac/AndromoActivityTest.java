/*
 * Checks Up navigation of a section activity. TestActivity keeps only the hooks, plus a settable
 * parent list and a reachability switch, and up builds it, presses Home and collects the started
 * intent. up also checks that the press is handled, the activity finishes and the action bar shows
 * Up exactly when a parent was started.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    static final String PARENT = "com.elravia.super_music_2pac.Audio572667";

    /** A section reduced to the hooks, overridden as the sections do. */
    public static class TestActivity extends AndromoActivity {
        /**
         * Static, so every TestActivity built in a test asks the same helper.
         */
        static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
        String[] parents;
        boolean reachable = true;

        @Override protected void setContentView() {
            setContentView(R.layout.audio_main);
        }
        @Override public String[] getParentClassNamesArray() {
            // Null parents fall back to the app's resource array, so a test can see what the real
            // configuration gives.
            return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
        }
        @Override protected boolean isParentReachable() { return reachable && helper.isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void onToolbarSwatchReady(int bgColor, int fgColor) { }
        @Override protected String getActivityTitleForAnalytics() { return "Test"; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
    }

    private static TestActivity create(boolean reachable, String... parents) {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class);
        // These are set on the built but not yet created activity, so the hooks see them during
        // setup.
        controller.get().reachable = reachable;
        controller.get().parents = parents;
        TestActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Presses Up; returns the activity started, after checking the rest agrees. */
    private static Intent up(boolean reachable, String... parents) {
        TestActivity activity = create(reachable, parents);
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A started parent must go with a handled press, a finishing activity and the Up arrow. No
        // parent means none of these.
        assertEquals(started != null, handled);
        assertEquals(started != null, activity.isFinishing());
        int options = activity.getSupportActionBar().getDisplayOptions();
        assertEquals(started != null, (options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        return started;
    }

    @Test
    public void upGoesToTheNamedParentOnlyWhenReachable() {
        // The unknown class name comes first, to show that the entry that resolves is the one
        // used.
        Intent intent = up(true, "com.elravia.super_music_2pac.NoSuchActivity", PARENT);
        assertEquals(PARENT, intent.getComponent().getClassName());
        // CLEAR_TOP brings back an existing parent instead of stacking a new one.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(up(false, PARENT));
        assertNull(up(true, "com.elravia.super_music_2pac.NoSuchActivity"));
        assertNull(up(true, (String[]) null)); // the app's own array names no parent
        // With no parent, the activity also stays open after setup.
        assertFalse(create(true, (String[]) null).isFinishing());
    }
}
