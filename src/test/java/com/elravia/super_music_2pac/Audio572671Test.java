package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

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

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio572671's own branches that SectionJobsTest does not reach: the merge of its cache file into
 * the selected one, its stream listener that remembers a failed stream, and its read-error toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class})
public class Audio572671Test {
    private static final String SONG = "http://localhost:8000/song2.mp3";
    private static final String LIVE = "http://localhost:8000/live";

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
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(SONG, CacheItem.CacheState.DOWNLOADED);
        own.save(context, "Audio572671_cache.dat", new CancelFlag());
        start();
        host.await(() -> !context.getFileStreamPath("Audio572671_cache.dat").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCacheMap("audio_cache.dat").getStatus(SONG));
    }

    @Test
    public void aFailedStreamIsNotAskedAgainAndUnreadableTagsGiveTheReadError() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread answering = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    requests.incrementAndGet();
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    socket.close();
                }
            } catch (Exception closed) {
                // the test is over
            }
        });
        answering.start();
        start();
        PlaylistManagersTest.proxyTo(server.getLocalPort());
        try {
            for (int asked = 0; asked < 2; asked++) {
                activity.showingTrackInfo = false;
                activity.onContextItemSelected(contextItem(6, 3));
                host.await(() -> activity.showingTrackInfo);
                assertEquals("Live Radio", activity.trackInfoTitle);
                assertNull(shadowOf(activity).getDialogById(3));
            }
            assertEquals(1, requests.get());
            assertEquals(LIVE, activity.lastFailedUrl);

            // a file whose tags cannot be read
            activity.showingTrackInfo = false;
            activity.onContextItemSelected(contextItem(6, 2));
            host.await(() -> ShadowToast.getLatestToast() != null);
            assertEquals(context.getString(R.string.error_read_error_message, SONG), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getDialogById(3));
            assertFalse(activity.showingTrackInfo);
        } finally {
            server.close();
        }
    }

    private static MenuItem contextItem(int group, int position) {
        org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }
}
