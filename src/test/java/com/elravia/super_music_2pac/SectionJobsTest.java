package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of each section, done as a user does them on the real screen, with the app's services
 * and managers run by the host. A section joins with one row in sections().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = AndroidHost.Binds.class, qualifiers = "w360dp-h800dp")
public class SectionJobsTest {

    /** What the jobs need to know of a section. */
    static final class Section {
        final Class<? extends Activity> type;
        final int title;
        final String playlistFile;
        /** The rows once the playlist is expanded, and which of them is an asset, a remote file and a live stream. */
        final List<String> rows;
        final String asset;
        final String file;
        final String stream;

        Section(Class<? extends Activity> type, int title, String playlistFile, int asset, int file, int stream,
                String... rows) {
            this.type = type;
            this.title = title;
            this.playlistFile = playlistFile;
            this.rows = Arrays.asList(rows);
            this.asset = rows[asset];
            this.file = rows[file];
            this.stream = rows[stream];
        }

        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() {
        return Arrays.asList(new Object[][] {
                {new Section(Audio572667.class, R.string.Audio572667_activity_title, "Audio572667_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio", "Bonus Song", "Encore")},
        });
    }

    private final Section section;
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public SectionJobsTest(Section section) {
        this.section = section;
    }

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /** Starts the section from the launcher. */
    private void open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(section.type, launcher).setup();
        activity = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private View row(String title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return list.getChildAt(rows().indexOf(title));
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
        host.run();
    }

    private void tap(String row) {
        assertTrue(row(row).performClick());
        host.run();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
        host.run();
    }

    /** The row's context menu, as a long press opens it. */
    private ListView contextMenu(String row) {
        assertTrue(row(row).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> entries(String row) {
        ListView list = contextMenu(row);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    /** Long-presses the row and picks the entry; the host is not run yet. */
    private void choose(String row, int entry) {
        ListView list = contextMenu(row);
        String title = activity.getString(entry);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                assertTrue(shadowOf(list).performItemClick(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu of " + row);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void opensWithItsPlaylist() {
        open();
        assertEquals(activity.getString(section.title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(section.rows, rows());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00 0:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertNotNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void aRowTapPlaysThatTrack() {
        open();
        tap(section.asset);
        assertEquals(section.asset, text(R.id.track_title));
        assertEquals(TimeFormat.format(AndroidHost.DURATION), text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        idleFor(61000);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(AndroidHost.DURATION, bar.getMax());
        // the bar and the time follow the player each second
        assertTrue(bar.getProgress() > 60000 && bar.getProgress() <= player().getPosition());
        assertEquals("1:00", text(R.id.time_current));
    }
}
