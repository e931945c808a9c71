package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.net.ServerSocket;

/** What Audio572672 does its own way: track info through its helpers, its row menu, its cache sync. */
@RunWith(RobolectricTestRunner.class)
public class Audio572672Test {
    private static final String SONG = "http://localhost:8000/song1.mp3";
    private static final String LIVE = "http://localhost:8000/live";
    private static final String BONUS = "http://localhost:8000/song3.mp3";
    private static final int TRACK_INFO = 6;

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private ActivityController<Audio572672> controller;
    private Audio572672 activity;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        // the section binds the cache service with its START action, the audio service with its own
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.elravia.super_music_2pac.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), host.service(AudioCacheService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                host.service(AudioService.class).onBind(null));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    private void start() throws InterruptedException {
        controller = Robolectric.buildActivity(Audio572672.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, Audio572672.class)).setup();
        activity = controller.get();
        host.await(() -> activity.recycler.getAdapter() != null && activity.recycler.getAdapter().getItemCount() == 6);
    }

    private void trackInfo(int position) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(TRACK_INFO);
        activity.showingTrackInfo = false;
        activity.onContextItemSelected(item);
    }

    private TextView field(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void aRemoteFileShowsItsTagsAndOkClosesTheInfo() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        ShadowMediaMetadataRetriever.addMetadata(SONG, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        start();
        trackInfo(2);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Remote artist", field(R.id.artist_text).getText().toString());
        assertEquals("Remote album", field(R.id.album_text).getText().toString());
        assertEquals("2001", field(R.id.year_text).getText().toString());
        assertEquals(View.GONE, field(R.id.shoutcast_text).getVisibility());
        assertNull(activity.pendingTrackItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        start();
        ServerSocket closed = new ServerSocket(0);
        PlaylistManagersTest.proxyTo(closed.getLocalPort());
        closed.close();
        trackInfo(3);
        host.await(() -> activity.showingTrackInfo);
        assertEquals(LIVE, activity.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();
        trackInfo(3);
        assertNull(activity.metadataTask);
        host.await(() -> activity.showingTrackInfo);
    }

    @Test
    public void aLongPressOpensTheRowMenuWithTheSectionsItems() throws Exception {
        start();
        activity.recycler.layout(0, 0, 400, 2000);
        assertTrue(activity.recycler.findViewHolderForAdapterPosition(2).itemView.performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int share = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == 4) {
                share = i;
            }
        }
        assertEquals(TRACK_INFO, ((MenuItem) items.getItem(0)).getGroupId());
        shadowOf(menu.getListView()).performItemClick(share);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Listening to Remote Song " + SONG,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCacheSyncDropsAFileThatIsGoneAndTakesOneThatIsThere() throws Exception {
        start();
        File there = new File(app.getFilesDir(), "bonus.mp3");
        assertTrue(there.createNewFile());
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        map.setCached(SONG, true);
        map.setPath(SONG, new File(app.getFilesDir(), "gone.mp3").getPath());
        map.setStatus(BONUS, CacheItem.CacheState.DOWNLOADED);
        map.setPath(BONUS, there.getPath());
        controller.pause().stop();
        controller.restart().resume();
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.await(() -> !cache.getCacheItem(SONG).cached && cache.getCacheItem(BONUS).cached);
    }
}
