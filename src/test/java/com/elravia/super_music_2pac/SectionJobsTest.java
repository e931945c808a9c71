/*
 * Runs every section activity through its user jobs on Robolectric. The parameterized runner makes
 * one test instance per Section from sections(). Each test launches the activity, clicks, taps or
 * long-presses views, and then calls host.run so the app's services and managers finish their work
 * before any view is read. AndroidHost, made fresh in setUp, supplies the media server
 * (host.server), the running services (host.service), and run and await for pending work. tearDown
 * destroys the activity, resets the DataSource shadows, and stops the host. Section records which
 * row titles are the asset, the remote file and the live stream, plus the flags on which sections
 * differ.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of each section, done as a user does them on the real screen, with the app's services
 * and managers run by the host. A section joins with one row in sections().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class}, qualifiers = "w360dp-h800dp")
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
        /** Whether the menu's share names a playing asset's location (667), or remote ones only. */
        boolean sharesAssetLocation = true;
        /** Track info of a file shows its MIME type and tag lines as the description (671). */
        boolean tagsInDescription;
        /** Whether the arrays hold an entry that expands, so that the playlist has a refresh. */
        boolean expandable = true;

        /**
         * asset, file and stream are indexes into rows, turned into titles once here; with the
         * rows below, 0, 2 and 3 give Opening, Remote Song and Live Radio.
         */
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

        /**
         * These setters return this so a row in sections() can chain them.
         */
        Section sharingRemoteLocationsOnly() {
            sharesAssetLocation = false;
            return this;
        }

        Section tagsInDescription() {
            tagsInDescription = true;
            return this;
        }

        Section fixed() {
            expandable = false;
            return this;
        }

        @Override
        public String toString() {
            // Supplies the {0} in the parameter name, so each run is reported by the activity's
            // simple name.
            return type.getSimpleName();
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() {
        // Every section shares the first four rows, and the expandable ones add two more; the
        // section marked fixed() lists only the four.
        return Arrays.asList(new Object[][] {
                {new Section(Audio572667.class, R.string.Audio572667_activity_title, "Audio572667_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio", "Bonus Song", "Encore")},
                {new Section(Audio572668.class, R.string.Audio572668_activity_title, "Audio572668_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio", "Hidden Track", "Remote Bonus")
                        .sharingRemoteLocationsOnly()},
                {new Section(Audio572669.class, R.string.Audio572669_activity_title, "Audio572669_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio").sharingRemoteLocationsOnly().fixed()},
                {new Section(Audio572670.class, R.string.Audio572670_activity_title, "Audio572670_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio", "Bonus One", "Bonus Two").sharingRemoteLocationsOnly()},
                {new Section(Audio572671.class, R.string.Audio572671_activity_title, "Audio572671_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio", "Bonus Song", "Encore")
                        .sharingRemoteLocationsOnly().tagsInDescription()},
                {new Section(Audio572672.class, R.string.Audio572672_activity_title, "Audio572672_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio", "Hidden Track", "Remote Bonus")
                        .sharingRemoteLocationsOnly()},
                {new Section(Audio572673.class, R.string.Audio572673_activity_title, "Audio572673_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio", "Bonus Song", "Encore").sharingRemoteLocationsOnly()},
                {new Section(Audio572674.class, R.string.Audio572674_activity_title, "Audio572674_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio", "Bonus One", "Bonus Two").sharingRemoteLocationsOnly()},
                {new Section(Audio572675.class, R.string.Audio572675_activity_title, "Audio572675_playlist.json", 0, 2, 3,
                        "Opening", "Closing", "Remote Song", "Live Radio", "Bonus Song", "Encore").sharingRemoteLocationsOnly()},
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
        // controller is null when the test failed before open, so there is no activity to take
        // down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Clears the file-descriptor transform and metadata the track info test installs, so they
        // cannot leak into the next section's run.
        DataSource.reset();
        host.stop();
    }

    /** Starts the section from the launcher. */
    private void open() {
        // Launched with MAIN and LAUNCHER as from the home screen; setup() takes the activity
        // through create, start, postCreate, resume and visible, and host.run lets the playlist
        // load finish before rows are read.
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
        // Only laid-out children are read, so this lists the rows the RecyclerView shows, not the
        // adapter's whole data.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    private View row(String title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // indexOf gives -1 for an unknown title, and getChildAt(-1) returns null, so a tap on a
        // missing row fails with a NullPointerException.
        return list.getChildAt(rows().indexOf(title));
    }

    private void click(int id) {
        // performClick returns true only if a click listener ran, so the assertion catches a view
        // with no handler.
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
        // The item is handed to onOptionsItemSelected directly rather than clicked in the
        // toolbar's overflow.
        activity.onOptionsItemSelected(menu().findItem(id));
        host.run();
    }

    /** The row's context menu, as a long press opens it. */
    private ListView contextMenu(String row) {
        assertTrue(row(row).performLongClick());
        // The long press's dialog is read once the main looper is idle; its list holds MenuItems.
        shadowOf(Looper.getMainLooper()).idle();
        return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> entries(String row) {
        ListView list = contextMenu(row);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        // Dismissing keeps this menu from being taken later as the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return entries;
    }

    /** Long-presses the row and picks the entry; the host is not run yet. */
    private void choose(String row, int entry) {
        ListView list = contextMenu(row);
        String title = activity.getString(entry);
        // Entries are matched by title, not position, so a change in menu order does not break the
        // test; a missing entry throws an AssertionError naming the entry and the row.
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
        // Moving the main looper's clock runs the app's timed callbacks; host.run then lets the
        // work they started finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void opensWithItsPlaylist() {
        open();
        assertEquals(activity.getString(section.title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(section.rows, rows());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        // Nothing has been loaded into the player yet, so both labels read 0:00.
        assertEquals("0:00 0:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // Only expandable sections have a refresh item; for a fixed one findItem returns null.
        assertEquals(section.expandable, menu().findItem(R.id.refresh) != null);
    }

    @Test
    public void aRowTapPlaysThatTrack() {
        open();
        tap(section.asset);
        assertEquals(section.asset, text(R.id.track_title));
        // The total label must equal TimeFormat.format of the one length AndroidHost.DURATION that
        // the host gives every track.
        assertEquals(TimeFormat.format(AndroidHost.DURATION), text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // After 61 s the position is past a minute, so the bar is above 60000, yet never ahead of
        // the player, and the label shows 1:00.
        idleFor(61000);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(AndroidHost.DURATION, bar.getMax());
        // the bar and the time follow the player each second
        assertTrue(bar.getProgress() > 60000 && bar.getProgress() <= player().getPosition());
        assertEquals("1:00", text(R.id.time_current));
    }

    /** Another row tapped while a track plays, or while one is paused, plays from 0:00. */
    @Test
    public void anotherRowTappedWhilePlayingOrPausedPlaysFromTheStart() {
        open();
        tap(section.rows.get(0));
        idleFor(5000);
        tap(section.rows.get(1));
        assertEquals(section.rows.get(1), text(R.id.track_title));
        // Under 1000 ms shows the new track started at 0:00 instead of keeping the previous
        // track's 5 s position.
        assertTrue(player().isPlaying() && player().getPosition() < 1000);
        idleFor(5000);
        click(R.id.pause);
        // The same holds when the player is paused: the tapped file plays from the start rather
        // than resuming.
        tap(section.file);
        assertEquals(section.file, text(R.id.track_title));
        assertTrue(player().isPlaying() && player().getPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pauseResumeStopPreviousAndNext() {
        open();
        tap(section.rows.get(0));
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(section.rows.get(0), text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals(section.rows.get(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(section.rows.get(0), text(R.id.track_title));
        option(R.id.stop);
        // Stop comes from the options menu; afterwards the title is empty, not the no_track text
        // shown before anything played.
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seeking() {
        open();
        tap(section.asset);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        bar.setProgress(90000);
        // setProgress reports fromUser false to the listener; calling it by hand with true stands
        // for the user's drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
        host.run();
        assertEquals(90000, bar.getProgress());
        // 90000 ms is 1:30; the player may have moved on by less than a second by the time it is
        // read.
        assertTrue(player().getPosition() >= 90000 && player().getPosition() < 91000);
        assertEquals("1:30", text(R.id.time_current));
    }

    /** The shuffled list keeps the playing track first, and next plays the row after it. */
    @Test
    public void shuffleButtonAndMenu() {
        open();
        tap(section.rows.get(1));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The shuffle shows after next: the playing row is now first and the new title is the
        // second shuffled row.
        click(R.id.next);
        List<String> shuffled = rows();
        assertEquals(section.rows.get(1), shuffled.get(0));
        assertEquals(shuffled.get(1), text(R.id.track_title));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Turning shuffle off keeps the shuffled order, so next goes on to the third shuffled row.
        click(R.id.next);
        assertEquals(shuffled.get(2), text(R.id.track_title));

        // the menu sets the mode silently and shows it checked
        int toasts = ShadowToast.shownToastCount();
        option(R.id.shuffle_mode_on);
        // Invalidating and running the host rebuilds the menu so the checked state can be read.
        activity.invalidateOptionsMenu();
        host.run();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(toasts, ShadowToast.shownToastCount());
        click(R.id.next);
        assertEquals(text(R.id.track_title), rows().get(1));
    }

    @Test
    public void repeatButtonAndMenu() {
        open();
        String first = section.rows.get(0);
        String last = section.rows.get(section.rows.size() - 1);
        tap(last);
        // The first press of the repeat indicator gives one-track repeat: a track length plus a
        // second later, the same last row is still playing.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        idleFor(AndroidHost.DURATION + 1000);
        assertEquals(last, text(R.id.track_title));
        assertTrue(player().isPlaying());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // In all-tracks repeat, next from the last row wraps to the first.
        click(R.id.next);
        assertEquals(first, text(R.id.track_title));
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // With repeat off, previous from the first row stays on it.
        click(R.id.prev);
        assertEquals(first, text(R.id.track_title));

        int toasts = ShadowToast.shownToastCount();
        option(R.id.repeat_mode_all);
        activity.invalidateOptionsMenu();
        host.run();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        // With all-tracks repeat set from the menu, previous from the first row wraps to the last.
        click(R.id.prev);
        assertEquals(last, text(R.id.track_title));
        option(R.id.repeat_mode_off);
        // Repeat off from the menu: when the last track ends, the player stops instead of
        // wrapping.
        idleFor(AndroidHost.DURATION + 1000);
        assertTrue(player().isStopped());
        // Menu changes show no toast, so the count is unchanged.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private Dialog trackInfo(String row) throws InterruptedException {
        choose(row, R.string.audio_context_menu_track_info);
        // Track info is read off the main thread, so the test waits until the dialog has its title
        // view and is showing.
        host.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as null, so a check can tell a field that is not shown from one
        // shown empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void close(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** Dialog 2 shows each kind of track's fields: the tags of files, the status of a live stream. */
    @Test
    public void trackInfoOfAnAssetARemoteFileAndALiveStream() throws Exception {
        open();
        // The dialog joins its multi-line texts with line.separator, so the expected strings use
        // it too.
        String eol = System.getProperty("line.separator");
        // the asset, opened as a file descriptor, has no tags but its type
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
        Dialog info = trackInfo(section.asset);
        assertEquals(section.asset, field(info, R.id.title_text));
        assertNotNull(field(info, R.id.description_text));
        if (section.tagsInDescription) {
            assertEquals("audio/x-wav", field(info, R.id.description_text));
        }
        assertEquals(null, field(info, R.id.artist_text));
        close(info);

        // Remote metadata is registered under the row's uri, taken from the adapter.
        String url = uri(section.file);
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1996");
        info = trackInfo(section.file);
        assertEquals(section.file, field(info, R.id.title_text));
        String tags = field(info, R.id.artist_text) + "/" + field(info, R.id.album_text) + "/" + field(info, R.id.year_text);
        // With tagsInDescription the tag fields stay hidden and the description lists the MIME
        // type and each tag on its own line, e.g. audio/mpeg, artist Some Artist, album Some
        // Album, year 1996.
        if (section.tagsInDescription) {
            assertEquals("null/null/null", tags);
            assertEquals("audio/mpeg" + eol + "artist Some Artist" + eol + "album Some Album" + eol + "year 1996",
                    field(info, R.id.description_text));
        } else {
            assertEquals("Some Artist/Some Album/1996", tags);
        }
        close(info);

        // one listener, who is also the one unique listener of the stream's 32
        java.io.InputStream listener = new java.net.URL("http://127.0.0.1:" + host.server.getPort()
                + stubs.MediaServer.LIVE_PATH).openStream();
        try {
            listener.read();
            info = trackInfo(section.stream);
        } finally {
            // The listener is closed whether or not the dialog opens, so the count does not carry
            // into later work.
            listener.close();
        }
        // A live stream's title is its row, a blank line, then the stream title the host's server
        // announces.
        assertEquals(section.stream + eol + eol + host.server.streamTitle, field(info, R.id.title_text));
        // The status lines, in order: online, current listeners formatted with 1 and 1, peak 1,
        // maximum 32, and bitrate 128.
        assertEquals(activity.getString(R.string.metadata_status_online) + eol
                + activity.getString(R.string.metadata_current_listeners, 1, 1) + eol
                + activity.getString(R.string.metadata_peak_listeners, 1) + eol
                + activity.getString(R.string.metadata_max_listeners, 32) + eol
                + activity.getString(R.string.metadata_bitrate, 128), field(info, R.id.shoutcast_text));
        close(info);
    }

    /**
     * A status page that cannot be read still closes the progress for the title and description,
     * and is not asked again: of two asks, one request reaches the server.
     */
    @Test
    public void trackInfoOfALiveStreamWhoseStatusPageFails() throws Exception {
        open();
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free port; every request is counted and answered 404 with no body, length
        // -1.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        // Routing the app's HTTP here makes the status page request reach this failing server.
        AndroidHost.proxyTo(failing.getAddress().getPort());
        try {
            for (int i = 0; i < 2; i++) {
                Dialog info = trackInfo(section.stream);
                // Both times the dialog shows only the row's title and no status text.
                assertEquals(section.stream, field(info, R.id.title_text));
                assertEquals(null, field(info, R.id.shoutcast_text));
                close(info);
            }
            // One request in all: after the first failure the status page is not fetched again.
            assertEquals(1, requests.get());
        } finally {
            failing.stop(0);
        }
    }

    /**
     * A rotation does not play again the track that the launching intent named (as the notification
     * names the playing one); the progress of the asset's track info that was being fetched comes
     * back and ends, with what can be read before the playlist is loaded again.
     */
    @Test
    public void rotationKeepsTheTrackAndTheTrackInfoBeingFetched() throws Exception {
        // The extra names index 0, so the first row plays as the activity launches.
        controller = Robolectric.buildActivity(section.type, new Intent(app, section.type).putExtra("AutoPlayTrack", 0)).setup();
        activity = controller.get();
        host.run();
        assertEquals(section.rows.get(0), text(R.id.track_title));
        // Next moves to row 1; after the rotation the title must still be row 1, not the launching
        // intent's row 0 played again.
        click(R.id.next);
        // the rotation comes while the asset is still being read
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        choose(section.asset, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals(section.rows.get(1), text(R.id.track_title));
        // The wait ends once dialog id 3 is no longer among the recreated activity's dialogs.
        host.await(() -> shadowOf(activity).getDialogById(3) == null);
    }

    /**
     * The ringtone waits for the WRITE_SETTINGS grant, then for the storage permission; with both,
     * the notification sound is set at once; a live stream is refused.
     */
    @Test
    public void setAsRingtoneNotificationAndAlarm() {
        open();
        // MODE_ERRORED denies WRITE_SETTINGS, so the ringtone request first shows the explanation
        // dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(section.asset, R.string.audio_context_menu_ringtone);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens the manage-write-settings screen for this package, started for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // The grant is in place before the result arrives, so the check on return finds it allowed
        // and goes on to ask for storage.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Granting in the shadow and then calling onRequestPermissionsResult stands for the user's
        // answer to the system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the notification sound is set with no dialog.
        choose(section.file, R.string.audio_context_menu_notification_sound);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // A live stream cannot be a sound: a toast names the kind of sound, and the alarm stays
        // unset.
        choose(section.stream, R.string.audio_context_menu_alarm_sound);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    private void writeSettings(int mode) {
        // Sets the app-op for this process's uid and package, which is what the activity consults
        // before asking for WRITE_SETTINGS.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** The options menu shares what plays (or the app when nothing does), a row its own track. */
    @Test
    public void shareFromTheMenuAndFromARow() {
        open();
        option(R.id.share);
        // With nothing playing, the share text names the app.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), shared());
        tap(section.asset);
        option(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, section.asset)
                + (section.sharesAssetLocation ? " " + player().getCurrentItem().uri : ""), shared());
        choose(section.file, R.string.audio_context_menu_share);
        // A row's share always adds its uri, here a remote file's.
        assertEquals(activity.getString(R.string.listening_to, section.file + " " + uri(section.file)), shared());
    }

    private String shared() {
        // Each call consumes the next started activity, so successive shares are read in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String uri(String row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The uri comes from the adapter item at the row's shown index, which matches the adapter
        // position only while the list is laid out from the top.
        return ((PlaylistAdapter) list.getAdapter()).getItem(rows().indexOf(row)).uri;
    }
    private boolean offers(String row, int entry) {
        return entries(row).contains(activity.getString(entry));
    }

    private File cached(String row) {
        // The path comes from the running AudioCacheService, so the file checked is where the app
        // itself puts the download.
        return new File(host.service(AudioCacheService.class).getCachePath(uri(row)));
    }

    /** A download cancelled while queued leaves nothing; a finished one can be removed. */
    @Test
    public void downloadCancelAndRemove() throws Exception {
        open();
        // choose does not run the host, so the download is still queued when the cancel comes.
        choose(section.file, R.string.audio_context_menu_download);
        assertTrue(offers(section.file, R.string.audio_context_menu_cancel_download));
        choose(section.file, R.string.audio_context_menu_cancel_download);
        host.run();
        assertTrue(offers(section.file, R.string.audio_context_menu_download));
        assertFalse(cached(section.file).exists());

        choose(section.file, R.string.audio_context_menu_download);
        host.run();
        // Once the host has run, the file exists and Download is no longer offered for that row.
        assertTrue(cached(section.file).isFile());
        assertFalse(offers(section.file, R.string.audio_context_menu_download));
        File file = cached(section.file);
        choose(section.file, R.string.audio_context_menu_remove_download);
        // the file goes on the delete task's thread, the row's state once its result is posted
        host.await(() -> !file.exists() && offers(section.file, R.string.audio_context_menu_download));
    }

    /** The downloaded track plays from the cache; restart takes it back to 0:00. */
    @Test
    public void downloadAndPlayThenRestart() {
        open();
        // Download-and-play plays from the cache, so the player is not streaming.
        choose(section.file, R.string.audio_context_menu_download_and_play);
        host.run();
        assertEquals(section.file, text(R.id.track_title));
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
        idleFor(30000);
        assertTrue(player().getPosition() >= 30000);
        // Restart from the row's menu takes the position back under a second while the track keeps
        // playing.
        choose(section.file, R.string.audio_context_menu_restart);
        host.run();
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(player().getPosition() < 1000);
    }
    /** Saves a playlist of one track, as an earlier run would have left it. */
    private void saveEarlierPlaylist() throws IOException {
        // Given the section's class name, this playlist is the one the section takes as its own
        // when it loads at start, as the first rows check shows.
        Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(section.type.getName(), null);
        saved.addTracks(new String[] {"http://localhost:8000/song1.mp3"}, new String[] {"Saved Song"},
                new String[] {""}, new String[] {"file"});
        // Written under the same file name the section loads from.
        new Playlist.PlaylistLoader(saved.build()).save(app, section.playlistFile);
    }

    /**
     * A start loads the playlist that was saved; refresh expands the arrays again, with the spinner
     * in the refresh item meanwhile, and saves them; a restart loads the saved playlist again.
     */
    @Test
    public void refreshAndReloadOnTheNextStart() throws IOException {
        saveEarlierPlaylist();
        open();
        if (!section.expandable) {
            // a fixed playlist is built from its arrays on each start, and has nothing to refresh
            assertEquals(section.rows, rows());
            return;
        }
        assertEquals(Arrays.asList("Saved Song"), rows());

        MenuItem refresh = menu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the expansion runs and collapses
        // once it ends, so it is checked before and after host.run.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(section.rows, rows());

        controller.pause().stop();
        host.run();
        // The file is rewritten after the stop, so the single row shown after the restart proves
        // the playlist was read from the file again.
        saveEarlierPlaylist();
        controller.restart().resume();
        host.run();
        assertEquals(Arrays.asList("Saved Song"), rows());
    }
    /** Each start brings the rows in line with the cache: a download whose file is gone is offered again. */
    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgain() throws Exception {
        open();
        choose(section.file, R.string.audio_context_menu_download);
        host.run();
        controller.pause().stop();
        host.run();
        // The cached file is deleted while the activity is stopped, out of the app's sight.
        assertTrue(cached(section.file).delete());
        controller.restart().resume();
        // After the restart the row must offer Download again; the wait covers the check the start
        // runs against the cache.
        host.await(() -> offers(section.file, R.string.audio_context_menu_download));
        // The remove entry goes along with the missing file.
        assertFalse(offers(section.file, R.string.audio_context_menu_remove_download));
    }
}
