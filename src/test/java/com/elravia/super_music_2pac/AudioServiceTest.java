package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        if (index != -2) {
            intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    @Test
    public void playPauseResumeStopAndSeek() {
        play(1);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Closing", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), heard);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        // The notification opens the playing section on its track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));

        heard.clear();
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 400"), heard);

        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        // PLAY on the paused track resumes it where it stood.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // not exact: threads left by other tests may move the sandbox's clock on while it plays
        assertTrue(service.getPosition() >= 400 && service.getPosition() < 1000);

        heard.clear();
        send(service.getStopAction(), -2);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), heard);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextPreviousAndCompletionFollowTheRepeatMode() {
        play(3);
        assertTrue(service.isStreaming());
        send(service.getNextAction(), -2);
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -2);
        assertEquals(3, playlist.getCurrentIndex());

        // A track that ends repeats under ONE_TRACK, and gives way to the next one under OFF.
        play(0);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        heard.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(heard.contains("TRACK_CHANGED"));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -2);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aRemoteFileInTheAudioCachePlaysFromThere() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        java.io.File file = new java.io.File(context.getFilesDir(), "song2.mp3");
        assertTrue(file.createNewFile());
        map.setPath(playlist.getUri(2), file.getAbsolutePath());
        map.setCached(playlist.getUri(2), true);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        try {
            play(2);
            assertFalse(service.isStreaming());
            assertTrue(service.isPlaying());
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void playerErrorIsBroadcast() {
        play(2);
        heard.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to read Remote Song"), heard);
        assertEquals(1, service.errorCount);
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistFirst() throws Exception {
        playlist.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio572667_playlist.json");
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(PKG + "extra.TRACK_INDEX", 1);
        play.putExtra(PKG + "extra.PLAYLIST_ID", ID);
        play.putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio572667_PlaylistManager.getActionPrefix());
        play.putExtra(PKG + "extra.TITLE", "Closing");
        play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                Audio572667_PlaylistManager.createLoadIntent(context, "Audio572667_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals("Closing", service.getNowPlayingText());

        // The load intent reaches the section's manager, which hands the playlist over.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Audio572667_PlaylistManager manager = Robolectric.buildService(Audio572667_PlaylistManager.class).create().get();
        PlaylistManagersTest.work(manager, load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ID, service.getPlaylist().id);
        assertSame(Audio572667_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
