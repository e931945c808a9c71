package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;

/** Audio572673's own branches that the section jobs do not reach. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class})
public class Audio572673Test {
    private static final String REMOTE = "http://localhost:8000/song2.mp3";

    private AndroidHost host;
    private ActivityController<Audio572673> controller;
    private Audio572673 activity;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        controller = Robolectric.buildActivity(Audio572673.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Picks the row's context-menu item of the group, as a long press and a choice would. */
    private void choose(int row, int group) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no group " + group + " in row " + row);
    }

    /** The cache sync of the next start downloads a track that an earlier run left queued. */
    @Test
    public void theNextStartDownloadsAQueuedTrack() throws Exception {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setStatus(REMOTE, CacheItem.CacheState.QUEUED);
        controller.pause().stop();
        host.run();
        assertFalse(cache.isCached(REMOTE));
        controller.restart().start().resume();
        host.await(() -> cache.isCached(REMOTE));
        assertTrue(new File(cache.getCachePath(REMOTE)).isFile());
    }

    /** A stream whose status page failed is not asked again: its info shows at once, without stream fields. */
    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        PlaylistManagersTest.proxyTo(closed.getLocalPort());
        choose(3, 6);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("", activity.infoShoutcast);

        activity.showingTrackInfo = false;
        PlaylistManagersTest.proxyTo(host.server.getPort());
        choose(3, 6);
        host.run();
        assertTrue(activity.showingTrackInfo);
        assertEquals("", activity.infoShoutcast);
        assertEquals("Live Radio", activity.infoTitle);
        assertFalse(activity.pendingItem != null);
    }
}
