/*
 * Runs SetRingtoneService on one intent at a time through Robolectric's IntentService controller.
 * Each test judges the outcome by three things: the local broadcasts it hears, the default
 * ringtone URIs and the content resolver's insert statements. Before each test, a temporary folder
 * gets a five-byte tone.mp3 and a MediaServer serving that folder on a free loopback port. A
 * receiver records each RINGTONE_SET or ERROR action in heard. tearDown stops the server and puts
 * null under the cache name the first test fills, so its map is not left for later tests.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MediaServer;

/** The service run as the system runs it, against Robolectric's media store. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by every extra key and action name; the receiver strips it, so heard holds
     * only the bare action names.
     */
    private static final String P = "com.elravia.super_music_2pac.SetRingtoneService.";
    private static final byte[] TONE = {1, 2, 3, 4, 5};

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        Files.write(folder.newFile("tone.mp3").toPath(), TONE);
        // Port 0 lets the system pick a free port, which the tests read back through getPort().
        server = new MediaServer(0, folder.getRoot()).start();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().replace(P, ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /**
     * Packs the item, asset folder and ringtone type under the service's extra keys.
     * create().handleIntent().destroy() runs the service's handling of this one intent on the test
     * thread before returning.
     */
    private void run(String uri, AudioItem.Type kind, String assetFolder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone", null, kind));
        intent.putExtra(P + "AUDIO_FOLDER", assetFolder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
    }

    /** A remote file in the audio cache is read from there (its URL answers nothing). */
    @Test
    public void aCachedFileBecomesTheDefaultAlarm() throws Exception {
        String cached = "http://127.0.0.1:9/tone.mp3";
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setCached(cached, true);
        // The cached path is the tone.mp3 written in setUp, so the bytes stored for the alarm can
        // be compared with TONE.
        cacheMap.setPath(cached, new File(folder.getRoot(), "tone.mp3").getPath());
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        run(cached, AudioItem.Type.FILE, null, RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList("RINGTONE_SET"), heard);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The buffer is one byte longer than TONE, so a stored file with extra bytes gives a
            // longer array and fails assertArrayEquals instead of being cut to five.
            byte[] read = new byte[TONE.length + 1];
            int n = 0;
            // A single read may return fewer bytes than asked, so reads repeat until read returns
            // -1 at the end, or 0 once the buffer is full.
            for (int r; (r = in.read(read, n, read.length - n)) > 0; ) n += r;
            assertArrayEquals(TONE, Arrays.copyOf(read, n));
        }
    }

    @Test
    public void aTrackThatCannotBeReadEndsInError() {
        // The first run asks for an asset that does not exist in the tones folder. The second asks
        // the server for a file its folder lacks, which MediaServer answers with 404.
        run("missing.mp3", AudioItem.Type.ASSET, "tones", RingtoneManager.TYPE_RINGTONE);
        run("http://127.0.0.1:" + server.getPort() + "/missing.mp3", AudioItem.Type.FILE, null, RingtoneManager.TYPE_ALARM);

        assertEquals(Arrays.asList("ERROR", "ERROR"), heard);
        // Neither default is set and nothing was inserted into the media store, so a failed read
        // leaves no partial ringtone behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }
}
