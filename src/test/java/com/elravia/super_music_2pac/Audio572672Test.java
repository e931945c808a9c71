/*
 * Checks that Audio572672's cache sync, run when the screen comes back, marks a downloaded entry
 * as cached when its file exists. setUp launches the activity and lets the host run its start-up
 * work before each test; tearDown destroys it and stops the host.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertTrue;

import android.app.Application;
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

import java.io.File;

/** What Audio572672 does through its own helpers and cache names, beyond SectionJobsTest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class})
public class Audio572672Test {
    private static final String BONUS = "http://localhost:8000/song3.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private ActivityController<Audio572672> controller;
    private Audio572672 activity;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        controller = Robolectric.buildActivity(Audio572672.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, Audio572672.class)).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.stop();
    }

    /** The cache sync marks a finished download whose file is there as cached (setCached). */
    @Test
    public void theCacheSyncTakesADownloadedFileThatIsThere() throws Exception {
        // An empty file stands for the download; only its existence matters to the sync.
        File there = new File(app.getFilesDir(), "bonus.mp3");
        assertTrue(there.createNewFile());
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setStatus(BONUS, CacheItem.CacheState.DOWNLOADED);
        map.setPath(BONUS, there.getPath());
        // Stopping and restarting the screen triggers a new sync, which must pick up the
        // DOWNLOADED entry with its recorded path and mark it cached.
        controller.pause().stop();
        controller.restart().resume();
        host.await(() -> host.service(AudioCacheService.class).getCacheItem(BONUS).cached);
    }
}
