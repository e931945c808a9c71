/*
 * Runs AudioCacheService with its IntentServices as the system would. The service queues its
 * IntentServices through startService, and runStarted() takes each queued intent, builds the named
 * IntentService and handles it. idle() then delivers the local broadcasts they send. A recorder
 * keeps every cache broadcast as a short string so assertHeard can check their order, and a local
 * MediaServer serves files written to a temporary folder. Some tests drive a downloader or loader
 * on its own thread and deliver a cancel through onStartCommand, as a second start would arrive.
 */
package com.elravia.super_music_2pac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.MediaServer;

/** The cache service with its IntentServices, run here as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name used here.
     */
    private static final String P = "com.elravia.super_music_2pac.";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(P + "extra.STATUS");
            // The prefix and ".broadcast" are removed and any status is appended, so
            // com.elravia.super_music_2pac.AudioCache.broadcast.STATUS_CHANGE with status ERROR is
            // heard as "AudioCache.STATUS_CHANGE ERROR".
            heard.add(intent.getAction().replace(P, "").replace(".broadcast", "") + (status != null ? " " + status : ""));
        }
    };
    private MediaServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Three served files: a 50000-byte and a 2000-byte track of zeros, and an HTML page that a
        // download must reject.
        Files.write(folder.newFile("song.mp3").toPath(), new byte[50000]);
        Files.write(folder.newFile("live.mp3").toPath(), new byte[2000]);
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        server = new MediaServer(0, folder.getRoot()).start();
        // External storage is reported mounted so the cache can be written; one test unmounts it
        // to reach the unwritable case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // A filter matches only intents whose categories it lists, so DEFAULT is added for
        // broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created but never given a start command; tests call its methods directly or pass intents
        // to onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getPort() + "/" + name;
    }

    private Intent download(String uri) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each IntentService that was started, in order, and delivers the broadcasts. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    (Class<? extends IntentService>) Class.forName(next.getComponent().getClassName());
            // Each IntentService is created, handles its one intent and is destroyed; anything it
            // starts joins the queue, which the loop reads again.
            Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            // Local broadcasts are delivered through the main looper, so idling here hands them to
            // the recorder before the next service runs.
            idle();
        }
    }

    /** Each broadcast was heard, in this order. */
    private void assertHeard(String... expected) {
        int at = 0;
        for (String e : expected) {
            // The search starts just after the last match, so order counts. With heard [A, B, A]
            // and expected (A, A), the first A gives at = 1. The second A is at index 1 of [B, A],
            // so at = 1 + 1 + 1 = 3, and heard.get(2) is A.
            at = heard.subList(at, heard.size()).indexOf(e) + at + 1;
            assertTrue(e + " in " + heard, at > 0 && heard.get(at - 1).equals(e));
        }
    }

    /**
     * A track already in the cache is not downloaded again. Neither it, nor a request without a
     * track, nor one while the cache cannot be written, leaves the download notification up.
     */
    @Test
    public void aTrackAlreadyInTheCacheIsNotDownloadedAgain() throws Exception {
        String uri = url("song.mp3");
        service.downloadFile(uri);
        runStarted();
        // A second request for the same cached URI must start no downloader and be answered with
        // ALREADY_IN_CACHE after the first DOWNLOADED.
        service.onStartCommand(download(uri), 0, 2);
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertHeard("AudioCache.DOWNLOADED", "AudioCache.ALREADY_IN_CACHE");
        // A request without a URI, then a download while storage is unmounted; after both, the
        // foreground notification must be down.
        service.onStartCommand(download(null), 0, 3);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        service.downloadFile(url("live.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = url("live");
        service.downloadFile(uri);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The download runs on its own thread so the test can cancel it once the item reaches
        // DOWNLOADING.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        AndroidHost.await(AudioCacheServiceTest::idle, () -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // cancelDownload queued a cancel intent; handing it to onStartCommand while onHandleIntent
        // still runs mirrors a second start reaching a busy IntentService.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        worker.join(5000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        String path = service.getCachePath(uri);
        // Neither the finished file nor its .part file may be left after the cancel.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    /** A cancel that stops the loader while it reads a cache file ends the load, not the app. */
    @Test
    public void cancelsARunningLoad() throws Exception {
        File slow = app.getFileStreamPath("slow.dat");
        slow.getParentFile().mkdirs();
        // A named pipe made with mkfifo blocks its reader until a writer opens it and then until
        // data arrives, holding the loader mid-read.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        Intent request = new Intent().putExtra(P + "extra.FILENAME", "slow.dat");
        AudioCacheLoader loader = Robolectric.buildIntentService(AudioCacheLoader.class, request).create().get();
        // Wrapping the load in a FutureTask makes get() rethrow anything the loader threw on its
        // thread.
        FutureTask<Void> load = new FutureTask<>(() -> loader.onHandleIntent(request), null);
        new Thread(load).start();
        try (FileOutputStream out = new FileOutputStream(slow)) {
            // Cancel and destroy arrive while the loader is blocked; the four bytes and the close
            // that follows let its read return.
            loader.onStartCommand(new Intent(P + "AudioCacheLoader.action.CANCEL"), 0, 2);
            loader.onDestroy();
            out.write(new byte[4]);
        }
        // Fails if the load threw or did not end within five seconds.
        load.get(5, TimeUnit.SECONDS);
        // the cancel intent itself, which names no file, is answered with ERROR
        loader.onHandleIntent(new Intent(P + "AudioCacheLoader.action.CANCEL"));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String uri = url("song.mp3");
        service.selectCache("a.dat");
        runStarted();
        service.downloadFile(uri);
        // The request is taken before the switch to b.dat, so the download finishes after the
        // selection has changed.
        Intent request = shadowOf(app).getNextStartedService();
        service.selectCache("b.dat");
        runStarted();
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        idle();
        // Runs what the finished download queued, which must record it in a.dat, as shown by SAVED
        // before DOWNLOADED and by reading a.dat back.
        runStarted();

        assertHeard("AudioCache.SAVED", "AudioCache.DOWNLOADED");
        assertFalse(service.containsItem(uri));
        // a.dat is loaded into a fresh map to check the entry and its file on disk.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "a.dat", new CancelFlag());
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
    }

    /** A download cancelled or failed after a switch lets the notification go and can be asked again. */
    @Test
    public void aDownloadThatIsCancelledOrFailsAfterASwitchEnds() throws Exception {
        String cancelled = url("song.mp3"), failed = url("missing.mp3");
        service.selectCache("a.dat");
        runStarted();
        service.downloadFile(cancelled);
        service.downloadFile(failed);
        // The two download requests come off the queue in the order they were asked for.
        Intent first = shadowOf(app).getNextStartedService(), second = shadowOf(app).getNextStartedService();
        service.cancelDownload(cancelled);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, first).create().get();
        // The cancel intent for the first URI is delivered before either request is handled.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        service.selectCache("b.dat");
        runStarted();
        downloader.onHandleIntent(first);
        // Both end only after the switch to b.dat: the first as cancelled, the second failing on a
        // file the server lacks.
        downloader.onHandleIntent(second);
        idle();

        assertTrue(shadowOf(service).isForegroundStopped());
        service.downloadFile(failed);
        // A new request for the failed URI starts a downloader again, so the failure did not leave
        // it marked in progress.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aMissingFileOrAnHtmlPageEndsInError() throws Exception {
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String uri = url(name);
            service.downloadFile(uri);
            runStarted();
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            assertFalse(new File(service.getCachePath(uri)).exists());
        }
        assertHeard("AudioCache.STATUS_CHANGE ERROR", "AudioCache.ERROR", "AudioCache.STATUS_CHANGE ERROR", "AudioCache.ERROR");
    }

    @Test
    public void selectsMergesSavesAndLoadsACacheFile() throws Exception {
        // Clearing the static map makes selectCache read audio_cache.dat from disk; the file is
        // not there yet, which gives FILE_NOT_FOUND and then ERROR.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // An entry set before the selection that must still be cached after the reload at the end.
        service.setCached("http://a/0.mp3", true);
        service.selectCache("audio_cache.dat");
        runStarted();
        assertHeard("AudioCacheLoader.FILE_NOT_FOUND", "AudioCache.ERROR");

        service.setCached("http://a/1.mp3", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("http://a/2.mp3", true);
        other.save(app, "Audio572671_cache.dat", new CancelFlag());
        service.mergeCache("Audio572671_cache.dat");
        runStarted();
        // The merged section file is deleted once its entries are taken.
        AndroidHost.await(AudioCacheServiceTest::idle, () -> !app.getFileStreamPath("Audio572671_cache.dat").exists());
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        runStarted();
        assertHeard("AudioCache.LOADED", "AudioCache.SAVED");

        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // A new service with the static map cleared can only get the three entries by loading the
        // saved audio_cache.dat.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = controller.get();
        fresh.selectCache("audio_cache.dat");
        runStarted();
        assertTrue(fresh.getCacheItem("http://a/1.mp3").cached);
        assertTrue(fresh.getCacheItem("http://a/2.mp3").cached);
        assertTrue(fresh.getCacheItem("http://a/0.mp3").cached);
        assertHeard("AudioCache.SAVED", "AudioCache.LOADED");
    }
}
