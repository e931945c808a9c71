package com.elravia.super_music_2pac;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.MediaServer;

/** The track-info loaders, run as the sections run them, with their callbacks on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /** What the loaders called back, in order. */
    private final List<Object> calls = new ArrayList<Object>();
    private final ShoutcastInfoLoader.ItemListener itemListener = new ShoutcastInfoLoader.ItemListener() {
        @Override
        public void onLoaded(TrackInfo2 info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };
    private final TrackInfoCallback infoCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    @After
    public void tearDown() {
        background.shutdownNow();
    }

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Waits for the background task, then lets the main looper deliver its result. */
    private void finish() throws Exception {
        background.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        shadowOf(getMainLooper()).idle();
    }

    /** Accepts one request on the server and reads it up to its blank line. */
    private static Socket accept(ServerSocket server) throws Exception {
        Socket socket = server.accept();
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
        }
        return socket;
    }

    private static void answer(Socket socket, String reply) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        socket.close();
    }

    @Test
    public void readsTheStreamServersStatusPage() throws Exception {
        File media = folder.newFolder("media");
        Files.write(new File(media, "live.mp3").toPath(), new byte[1600]);
        MediaServer server = new MediaServer(0, media).start();
        server.bitrate = 96;
        server.maxListeners = 50;
        server.streamTitle = "Artist, Song (Live, 1999)";
        InputStream listener = new URL("http://127.0.0.1:" + server.getPort() + MediaServer.LIVE_PATH).openStream();
        try {
            listener.read();
            new ShoutcastInfoLoader(itemListener).execute("http://127.0.0.1:" + server.getPort() + "/live?x=1");
            finish();
        } finally {
            listener.close();
            server.stop();
        }
        assertEquals(1, calls.size());
        TrackInfo2 info = (TrackInfo2) calls.get(0);
        assertEquals("Artist, Song (Live, 1999)", info.getSongTitle());
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(1, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(96, info.bitrate);
    }

    @Test
    public void aFailedStatusPageGivesTheErrorThenTheEmptyInfo() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/live";
        String goneUrl;
        try {
            // a server that answers another page
            new ShoutcastInfoLoader(itemListener).execute(url);
            answer(accept(server), "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>It works!</body></html>");
            finish();

            // no server at all
            ServerSocket gone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            gone.close();
            new ShoutcastInfoLoader(itemListener).execute(goneUrl = "http://127.0.0.1:" + gone.getLocalPort() + "/");
            finish();

            // cancelled while it waits: the status page that then arrives is told to no one
            ShoutcastInfoLoader cancelled = new ShoutcastInfoLoader(itemListener);
            cancelled.execute(url);
            Socket socket = accept(server);
            cancelled.cancel(true);
            answer(socket, "HTTP/1.0 200 OK\r\n\r\n<html><body>1,1,1,32,1,128,Song</body></html>");
            finish();
        } finally {
            server.close();
        }
        assertEquals(4, calls.size());
        assertEquals(url + " -3", calls.get(0));
        assertSame(TrackInfo2.empty(), calls.get(1));
        assertEquals(goneUrl + " -1", calls.get(2));
        assertSame(TrackInfo2.empty(), calls.get(3));
    }

    @Test
    public void readsTheTagsOfAnAssetAndAUrl() throws Exception {
        File file = folder.newFile("track.mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 8, 32);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 8, 32);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset title");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1996");
        String url = "http://127.0.0.1:8000/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote title");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        new AssetInfoLoader(infoCallback).execute(asset);
        finish();
        new FileProbeTask(infoCallback).execute(url);
        finish();
        new FileProbeTask(infoCallback).execute(file.getPath());
        finish();

        assertEquals(3, calls.size());
        TrackInfo fromAsset = (TrackInfo) calls.get(0);
        assertEquals("Asset title/Asset artist/Asset album/1996",
                fromAsset.title + "/" + fromAsset.artist + "/" + fromAsset.album + "/" + fromAsset.year);
        TrackInfo fromUrl = (TrackInfo) calls.get(1);
        assertEquals("Remote title/Remote artist/Remote album/2001",
                fromUrl.title + "/" + fromUrl.artist + "/" + fromUrl.album + "/" + fromUrl.year);
        assertNull(calls.get(2));
    }
}
