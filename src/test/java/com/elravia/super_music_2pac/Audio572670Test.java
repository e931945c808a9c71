/*
 * Drives the Audio572670 screen under Robolectric with an AndroidHost that runs its services and
 * stands in for dialogs. It checks the saved play modes, the download route taken through the
 * started cache service, and the track-info screen. Each test builds a new host, then calls open()
 * to launch the activity and wait for six playlist rows. It then works the screen through clicks
 * or chosen menu items and polls with host.await until background work settles.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** Section 670's mends that the jobs do not reach: its strings under this app's package, and its helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class})
public class Audio572670Test {
    // The remote track that the download test caches and plays; its cache item and cache path are
    // looked up by this exact string.
    private static final String SONG = "http://localhost:8000/song1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private ActivityController<Audio572670> controller;
    private Audio572670 activity;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        // Null when a test failed before open(), so only a launched activity is taken through
        // pause, stop and destroy before the host stops.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    /** Launches the section and waits for its expanded playlist. */
    private void open() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, Audio572670.class);
        controller = Robolectric.buildActivity(Audio572670.class, launch).setup();
        activity = controller.get();
        // The adapter is set and filled asynchronously, so the test polls until it holds six rows
        // rather than checking once after setup.
        host.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @Test
    public void shuffleAndRepeatAreKeptInTheFileAllSectionsShare() throws Exception {
        open();
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // The modes are read from the preferences named after AudioActivity, not after this
        // section; one click each must leave repeat at ONE_TRACK and the playlist mode at SHUFFLE.
        SharedPreferences modes =
                app.getSharedPreferences("com.elravia.super_music_2pac.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void withoutTheCacheServiceBoundDownloadsGoThroughItsStartedService() throws Exception {
        // Binding to the cache service now fails, which forces the screen onto its started-service
        // route for downloads.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        host.choose(activity, 2, 11);
        // Choosing item 11 on row 2 must end with the song both cached and playing.
        host.await(() -> cache.getCacheItem(SONG).cached && player.isPlaying());
        assertEquals("Remote Song", player.getNowPlayingText());

        activity.onContextItemSelected(AndroidHost.contextItem(19, 2));
        // The path is taken while the item is still cached, so the file's removal can be checked
        // after item 19 is chosen.
        File file = new File(cache.getCachePath(SONG));
        host.await(() -> !cache.getCacheItem(SONG).cached && !file.exists());
    }

    @Test
    public void fileTrackInfoLeavesNoLookupPendingAndOpensAtTheTop() throws Exception {
        open();
        // A nonzero scroll set before the choice shows that opening track info resets it to 0.
        activity.trackInfoScrollY = 40;
        host.choose(activity, 2, 6);
        host.await(() -> activity.showingTrackInfo);
        assertNull(activity.pendingItem);
        assertNull(activity.trackInfoTask);
        assertEquals(0, activity.trackInfoScrollY);

        // An asset that cannot be opened shows what the item itself says.
        activity.showingTrackInfo = false;
        activity.trackInfoScrollY = 40;
        ((PlaylistAdapter) list().getAdapter()).getItem(0).uri = "missing.wav";
        host.choose(activity, 0, 6);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Opening", activity.trackInfoTitle);
        assertEquals("", activity.trackInfoArtist);
        assertEquals("The fourth section's opening track", activity.trackInfoDescription);
        assertNull(activity.pendingItem);
        assertEquals(0, activity.trackInfoScrollY);
    }
}
