package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio572671's own ways of doing the section jobs: its binder casts, cache files and row
 * callbacks, pointed at the shared names, and its stream listener that remembers a failed stream.
 */
@RunWith(RobolectricTestRunner.class)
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
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host.stop();
    }

    private void start() {
        controller = Robolectric.buildActivity(Audio572671.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        host.run();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(position);
    }

    @Test
    public void onConnectTheServicesAreCastAndTheCacheFilesSelectedMergedAndSynced() throws Exception {
        // the shared cache still marks the stream as streaming; the section's own cache file holds a download
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus(LIVE, CacheItem.CacheState.STREAMING);
        AudioCacheService.putCacheMap("audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus(SONG, CacheItem.CacheState.DOWNLOADED);
        own.save(context, "Audio572671_cache.dat", new CancelFlag());

        controller = Robolectric.buildActivity(Audio572671.class, new Intent(Intent.ACTION_MAIN)).setup();
        // the sync runs as the cache service connects, before the merge that the host then delivers
        for (int i = 0; i < 500 && shared.getStatus(LIVE) != CacheItem.CacheState.STOPPED; i++) {
            Thread.sleep(10);
        }
        assertEquals(CacheItem.CacheState.STOPPED, shared.getStatus(LIVE));
        host.await(() -> !context.getFileStreamPath("Audio572671_cache.dat").exists());
        AudioCacheMap selected = AudioCacheService.getCacheMap("audio_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, selected.getStatus(SONG));
        assertEquals(CacheItem.CacheState.STOPPED, selected.getStatus(LIVE));
        assertEquals(Audio572671.class.getName(), host.service(AudioService.class).getPlaylist().id);
    }

    @Test
    public void aTapPlaysTheRowAndALongPressOffersTheSectionsAndTheRowsItems() {
        start();
        row(1).performClick();
        host.run();
        assertEquals("Closing", host.service(AudioService.class).getCurrentItem().title);

        row(2).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter items = menu.getAdapter();
        List<Integer> groups = new ArrayList<>();
        int trackInfo = -1;
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            groups.add(item.getGroupId());
            if (item.getGroupId() == 6) {
                trackInfo = i;
            }
        }
        assertTrue(groups.toString(), groups.containsAll(java.util.Arrays.asList(6, 1, 2, 3, 4, 11, 12, 14)));
        // choosing track info asks for the row's track info
        menu.performItemClick(null, trackInfo, trackInfo);
        assertTrue(shadowOf(activity).getDialogById(3) != null);
        assertEquals(SONG, activity.pendingTrackItem.uri);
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
