/*
 * Checks that a track left QUEUED in the cache is downloaded by the cache sync of Audio572673's
 * next start, and not while the screen is stopped. setUp launches the screen from a launcher
 * intent and lets the host run its start-up work.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** Audio572673's own branches that the section jobs do not reach. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class})
public class Audio572673Test {
    private static final String REMOTE = "http://localhost:8000/song2.mp3";

    private AndroidHost host;
    private ActivityController<Audio572673> controller;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        controller = Robolectric.buildActivity(Audio572673.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        host.run();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** The cache sync of the next start downloads a track that an earlier run left queued. */
    @Test
    public void theNextStartDownloadsAQueuedTrack() throws Exception {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        controller.pause().stop();
        // Running pending work while the screen is stopped must not download the queued track, as
        // the next assertion shows.
        host.run();
        assertFalse(cache.isCached(REMOTE));
        // Only the restart's sync may start the download; the file must then exist at the cache
        // path.
        controller.restart().start().resume();
        host.await(() -> cache.isCached(REMOTE));
        assertTrue(new File(cache.getCachePath(REMOTE)).isFile());
    }
}
