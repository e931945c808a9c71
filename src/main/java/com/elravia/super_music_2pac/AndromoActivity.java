/*
 * Gives every section screen a shared frame. onCreate lets the subclass set its layout, installs
 * the layout's toolbar as the action bar, and posts onDelayedAdLoad to run after the current
 * main-thread work. Up navigation is decided in two places that must agree: isParentReachable
 * turns the home arrow on, and onOptionsItemSelected resolves the target again with findParent.
 * findParent walks the names from getParentClassNamesArray and keeps the first one the package
 * manager knows as an activity of this app. The remaining abstract methods are hooks each section
 * fills in.
 */
package com.elravia.super_music_2pac;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every section screen. onCreate shows the section's layout through the setContentView()
 * hook, then makes the layout's toolbar the action bar, with Up when the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent screen can be reached. Static, so one helper serves
     * every section.
     */
    public static class ActivityHelper {

        /**
         * True when getParentClassNamesArray() names an activity of this app. The sections pass
         * "material", the one navigation style, where Up leads to that parent.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            // The answer rests only on findParent, so the arrow is shown exactly when
            // onOptionsItemSelected will later find a target to open.
            return findParent(activity) != null;
        }
    }

    /** The first class named by getParentClassNamesArray() that is an activity of this app. */
    static ComponentName findParent(AndromoActivity activity) {
        // Each name is paired with this activity's own package in the ComponentName below, so only
        // classes of this app can match.
        String[] names = activity.getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            ComponentName parent = new ComponentName(activity, name);
            try {
                // getActivityInfo throws NameNotFoundException for a class the manifest does not
                // declare, so the first declared name wins; with names {"A", "B"} where only B is
                // declared, B is returned.
                activity.getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app: try the next name
            }
        }
        // A null array, an empty one, or no declared name all end here, which makes isReachable
        // false and leaves the Up arrow hidden.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be in place before the toolbar lookup below, or findViewById
        // would return null.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a section that turns the toolbar off, gets no action
        // bar from here, and no Up arrow.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns
            // it and the call cannot hit null here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The ad is loaded once the window shows.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Up goes back to the parent activity, and only where the section says it is reachable. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The parent is resolved again rather than remembered; if no declared class is found
            // now, the item falls through to the superclass.
            ComponentName parent = findParent(this);
            if (parent != null) {
                Intent up = new Intent().setComponent(parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing parent instance to the front and
                // closes the activities above it, instead of stacking a new copy.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                // finish also removes this screen when the parent was not already in the task, a
                // case where CLEAR_TOP has nothing to clear.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a section's onCreateOptionsMenu, after it has inflated its own items. The sections pass
     * false for withBaseItems, and the base has no items of its own; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        // Activity.onCreateOptionsMenu returns true, which is what keeps the menu visible.
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the title shown in the toolbar (the activity title). */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the window shows; sections load their content ad here. */
    public void onDelayedAdLoad() {
    }

    /** Sets the section's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    /**
     * false leaves the action bar unset even when the layout has a toolbar, which also means no Up
     * arrow.
     */
    protected abstract boolean isToolbarEnabled();

    /** Whether Up is offered; the sections ask ActivityHelper. */
    protected abstract boolean isParentReachable();

    /** Class names of the parent screens (R.array.activity_000_classes). */
    public abstract String[] getParentClassNamesArray();

    /** Colours from a toolbar swatch, -1 for none. This base has no palette and never calls it. */
    protected abstract void onToolbarSwatchReady(int bgColor, int fgColor);

    /* Declared for the sections; this base has no analytics and no custom window colour. */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();
}
