/*
 * Drives the Audio572669 section against the host's real services. Each test builds a fresh
 * AndroidHost, opens the activity and acts on rows through menu items from
 * AndroidHost.contextItem, then checks the player service, the cache service or the dialogs.
 * playOther first starts a different fixed playlist, so the section's actions meet a service that
 * is already playing. tearDown pauses, stops and destroys every opened activity before the host
 * stops.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The branches of Audio572669 that differ from its siblings' and were mended. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidHost.Binds.class, AndroidHost.Dialogs.class})
public class Audio572669Test {
    // The prefix of the extras used by the service's intents and broadcasts. TRACK_INDEX and
    // ERROR_MESSAGE are appended to it.
    private static final String EXTRA = "com.elravia.super_music_2pac.extra.";
    private static final String FILE = "Audio572669_playlist.json";
    private static final String REMOTE = "http://localhost:8000/song2.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private final List<ActivityController<Audio572669>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio572669> controller : opened) {
            controller.pause().stop().destroy();
        }
        host.stop();
    }

    private Audio572669 open(Intent intent) {
        ActivityController<Audio572669> controller = Robolectric.buildActivity(Audio572669.class, intent).setup();
        opened.add(controller);
        // Runs the host so that service starts made during setup are delivered before the test
        // looks.
        host.run();
        return controller.get();
    }

    private void playOther() {
        // A playlist with the id other, so tests can tell it from the section's own playlist by
        // id.
        service.setPlaylist(PlaylistTest.fixed(context, "other"));
        context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0));
        host.run();
        assertTrue(service.isPlaying());
    }

    /** Opened from the notification (AutoPlayTrack 1) while its manager loads the saved playlist. */
    private void reopenWhileLoading() {
        // The stored status says a load is under way before the load intent and the activity are
        // both delivered in the same host run.
        context.getSharedPreferences("com.elravia.super_music_2pac.Audio572669.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        context.startService(Audio572669_PlaylistManager.createLoadIntent(context, FILE));
        open(new Intent(context, Audio572669.class).putExtra("AutoPlayTrack", 1));
    }

    /** The requested track plays once the loaded playlist is there, unless another one plays. */
    @Test
    public void autoPlayNeverInterruptsAnotherPlaylistAndStartsAStoppedService() throws Exception {
        // Saves a playlist carrying the section's id under FILE, which the load then reads back.
        new Playlist.PlaylistLoader(PlaylistTest.fixed(context, Audio572669.class.getName())).save(context, FILE);
        playOther();
        reopenWhileLoading();
        // First round: the other playlist still plays at its first track, so requested track 1 did
        // not replace it.
        assertTrue(service.isPlaying());
        assertEquals("other", service.getPlaylist().id);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // Second round: with the service stopped, the loaded playlist takes over and plays index
        // 1.
        context.startService(new Intent(service.getStopAction(), null, context, AudioService.class));
        host.run();
        reopenWhileLoading();
        assertTrue(service.isPlaying());
        assertEquals(Audio572669.class.getName(), service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    /** Download and play while another playlist plays: 669's fixed playlist has no file. */
    @Test
    public void downloadAndPlayOfAnUnsavedPlaylistEndsWithNoPlaylist() throws Exception {
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.elravia.super_music_2pac.broadcast.ERROR");
        // A filter matches only intents whose every category it holds, so this lets it receive a
        // broadcast sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        playOther();
        Audio572669 activity = open(new Intent(context, Audio572669.class));
        // Group 11 on row 2. The outcome is read from the error broadcast and from the service
        // state.
        activity.onContextItemSelected(AndroidHost.contextItem(11, 2));
        // the service asks 669's manager for the playlist, hears it has none under 669's prefix, and gives up
        host.await(() -> !errors.isEmpty());
        assertEquals(context.getString(R.string.error_no_playlist), errors.get(0));
        assertTrue(service.isStopped());
    }

    @Test
    public void restartOfARowNotPlayingResetsItsStoredProgress() throws Exception {
        playOther();
        Audio572669 activity = open(new Intent(context, Audio572669.class));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // A stored progress of 5000 ms for the remote track, which the chosen item must set back
        // to 0.
        cache.setProgress(REMOTE, 5000);
        activity.onContextItemSelected(AndroidHost.contextItem(18, 2));
        assertEquals(0, cache.getCacheItem(REMOTE).progress);
        assertTrue(service.isPlaying());
    }

    @Test
    public void assetInfoClearsThePendingFetchAndAMissingAssetStillShowsItsTitle() throws Exception {
        Audio572669 activity = open(new Intent(context, Audio572669.class));
        // A non-zero scroll offset, so that resetting it to 0 can be seen.
        activity.infoScrollY = 40;
        activity.onContextItemSelected(AndroidHost.contextItem(6, 0));
        // await runs the host until the dialog exists, since the tags are read off the main
        // thread.
        host.await(() -> shadowOf(activity).getDialogById(2) != null);
        assertEquals(0, activity.infoScrollY);
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        assertFalse(state.containsKey("GettingTrackInfo"));

        // Removing dialog 2 makes the next show build it afresh for the second row.
        activity.removeDialog(2);
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri = "missing.wav";
        activity.onContextItemSelected(AndroidHost.contextItem(6, 1));
        host.await(() -> shadowOf(activity).getDialogById(2) != null);
        Dialog info = shadowOf(activity).getDialogById(2);
        // The dialog still shows the row's own title and description without any tags.
        assertEquals("Closing", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The third section's closing track", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        activity.onSaveInstanceState(state);
        assertFalse(state.containsKey("GettingTrackInfo"));
    }
}
