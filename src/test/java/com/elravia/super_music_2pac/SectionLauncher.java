/*
 * Opens one activity of this package, named by the section property, with the launcher intent
 * through Robolectric's full start-up, then lets AndroidHost run before anything is read. It
 * prints the toolbar title, the title and description of each laid-out list row, the player bar's
 * track, times and play or pause state, and the toolbar's menu titles. Last it draws the whole
 * window into a PNG. host.stop() sits in finally, so the host is stopped even when the class
 * lookup, a view cast or the file write throws.
 */
package com.elravia.super_music_2pac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric: the section named by -Dsection (default Audio572667)
 * opens from the launcher as Android opens it, with AndroidHost doing the host's part; prints what
 * the screen shows and saves a PNG of the window to target/SECTION.png.
 * Run: mvn -B -q test -Dtest=SectionLauncher -Dsection=Audio572667
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class}, qualifiers = "w360dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SectionLauncher {

    @Test
    public void start() throws Exception {
        String section = System.getProperty("section", "Audio572667");
        AndroidHost host = new AndroidHost();
        try {
            // The section is a simple class name in this package. An unknown name throws
            // ClassNotFoundException, and a class that is not an Activity throws
            // ClassCastException from asSubclass; either one fails the test.
            Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + section)
                    .asSubclass(Activity.class);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // the window is attached and laid out before any view is read.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher).setup();
            host.run();
            Activity activity = controller.get();
            System.out.println(section + ": " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // getChildCount counts the row views the RecyclerView has attached, not adapter items,
            // so rows below the 800dp-high window are not printed.
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.description));
            }
            // The player bar's views are looked up from the decor view, so they are found wherever
            // they sit in the window.
            View root = activity.getWindow().getDecorView();
            System.out.println("  [" + text(root, R.id.track_title) + "] " + text(root, R.id.time_current) + " / "
                    + text(root, R.id.time_total) + "  "
                    + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause"));
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            StringBuilder items = new StringBuilder("  menu:");
            for (int i = 0; i < menu.size(); i++) {
                items.append(' ').append(menu.getItem(i).getTitle()).append(';');
            }
            System.out.println(items);

            // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw
            // produce real pixels, and createBitmap throws if layout left a zero width or height.
            Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(window));
            // FileOutputStream does not create folders, so target must already exist.
            try (OutputStream out = new FileOutputStream("target/" + section + ".png")) {
                window.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            controller.pause().stop().destroy();
        } finally {
            host.stop();
        }
    }

    // Throws NullPointerException when the id is absent under parent, and ClassCastException when
    // that view is not a TextView.
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
