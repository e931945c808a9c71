/*
 * Plays a fixed playlist through AudioService, with Robolectric's shadow media player in place of
 * real decoding. setUp gives every source a set length, creates the service and records its local
 * broadcasts as short strings. play() hands the playlist over and sends the play action, then
 * idles the main looper so prepare and start run. The last test starts playback with no playlist
 * and checks that the section's manager loads one and playback then runs on it.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through AudioService; Robolectric's media player stands in for decoding. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PKG = "com.elravia.super_music_2pac.";
    /**
     * The playlist id, and also the class name of the screen the notification must open.
     */
    private static final String ID = PKG + "Audio572667";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source lasts a second; the song on the server fails half-way.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // MediaInfo takes the duration and the preparation delay, here 1000 ms and 0.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
                if (source.equals(DataSource.toDataSource("http://localhost:8000/song2.mp3"))) {
                    info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                return info;
            }
        });
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(PKG + "extra." + extra)) {
                        // The name is the action's last segment plus the value of each extra
                        // present, so a stop is heard as "STATE_CHANGED Stopped".
                        name += " " + intent.getExtras().get(PKG + "extra." + extra);
                    }
                }
                heard.add(name);
            }
        }, filter);
        playlist = PlaylistTest.fixed(context, ID);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void play(int index) {
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PKG + "extra.TRACK_INDEX", index), 0, 1);
        // The shadow player's prepare and start callbacks run on the main looper, so it is idled
        // before the test looks at the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification opens the playing section on its track. */
    @Test
    public void theNotificationOpensThePlayingSection() {
        play(1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The content intent must name the section's screen, carry the track index as
        // AutoPlayTrack and mark itself fromNotification.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    /** A track that ends gives way to the next one, under no repeat. */
    @Test
    public void aTrackThatEndsGivesWayToTheNext() {
        play(0);
        // 1100 ms runs past the 1000 ms end of track 0, so completion moves the playlist to index
        // 1, which must be playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorIsBroadcast() {
        play(2);
        // Broadcasts from starting are dropped, so after 600 ms, past the error at 500, only the
        // stop and the error remain, and errorCount is 1.
        heard.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to read Remote Song"), heard);
        assertEquals(1, service.errorCount);
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistFirst() throws Exception {
        playlist.timestamp = System.currentTimeMillis();
        // The playlist is saved, stamped with the current time, under the file name that the load
        // intent asks the manager to read.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio572667_playlist.json");
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYLIST_ID", ID);
        play.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio572667_PlaylistManager.getActionPrefix());
        play.putExtra(PKG + "extra.TITLE", "Closing");
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio572667_PlaylistManager.createLoadIntent(context, "Audio572667_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // With no playlist set, the service stays stopped but shows the TITLE extra.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals("Closing", service.getNowPlayingText());

        // The load intent reaches the section's manager, which hands the playlist over.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The queued load intent is run on a newly created manager, as the system would deliver
        // it.
        Audio572667_PlaylistManager manager = Robolectric.buildService(Audio572667_PlaylistManager.class).create().get();
        PlaylistManagersTest.work(manager, load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ID, service.getPlaylist().id);
        // The service holds the manager's current playlist instance itself and plays the index
        // given by TRACK_INDEX.
        assertSame(Audio572667_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
