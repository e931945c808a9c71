/*
 * Launches Audio572671 under Robolectric with an AndroidHost and checks two paths. A cache file
 * saved under the section's own name must be merged into the shared audio_cache.dat and then
 * removed. Asking for track info on a file whose tags cannot be read must show the read-error
 * toast. start() launches the activity and lets the host run pending work; tearDown always
 * destroys the activity, so every test must call start().
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio572671's own branches that SectionJobsTest does not reach: the merge of its cache file into
 * the selected one, and its read-error toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class})
public class Audio572671Test {
    private static final String SONG = "http://localhost:8000/song2.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private ActivityController<Audio572671> controller;
    private Audio572671 activity;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    /** Stopping unregisters the screen's receivers from the LocalBroadcastManager, which outlives the test. */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio572671.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        host.run();
    }

    @Test
    public void theSectionsCacheFileIsMergedIntoTheSelectedOne() throws Exception {
        // The section's file is written before start() so the screen finds it on launch; after the
        // merge, the shared map must report DOWNLOADED for the same URL.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(SONG, CacheItem.CacheState.DOWNLOADED);
        own.save(context, "Audio572671_cache.dat", new CancelFlag());
        start();
        host.await(() -> !context.getFileStreamPath("Audio572671_cache.dat").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCacheMap("audio_cache.dat").getStatus(SONG));
    }

    /** A file whose tags cannot be read gives the read-error toast and no track info. */
    @Test
    public void unreadableTagsGiveTheReadError() throws Exception {
        start();
        // Item 6 on row 2 asks for track info on SONG; the expected toast is the read-error string
        // formatted with that URL, and dialog 3 must not have been shown.
        activity.onContextItemSelected(AndroidHost.contextItem(6, 2));
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.error_read_error_message, SONG), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingTrackInfo);
    }
}
