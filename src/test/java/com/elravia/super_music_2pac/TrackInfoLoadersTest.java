/*
 * Drives ShoutcastInfoLoader, an AsyncTask, against a loopback ServerSocket that the test answers
 * by hand, one request at a time. setUp points Robolectric's paused AsyncTask shadow at a
 * single-thread executor, so the loader's background work runs off the test thread while its
 * callbacks are posted to the main looper. finish() waits out that background work, then idles the
 * looper so the listener's calls land in calls in order. The listener records a ShoutcastInfo, or
 * "url code" for an error.
 */
package com.elravia.super_music_2pac;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The stream status loader, run as the sections run it, with its callbacks on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
    /**
     * One thread runs tasks in submit order, which is what lets finish() wait for the loader by
     * queueing an empty task behind it.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /** What the loaders called back, in order. */
    private final List<Object> calls = new ArrayList<Object>();
    private final ShoutcastInfoLoader.ItemListener itemListener = new ShoutcastInfoLoader.ItemListener() {
        @Override
        public void onLoaded(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    @After
    public void tearDown() {
        // shutdownNow interrupts a loader still blocked on its socket, so a failing test leaves no
        // live thread behind.
        background.shutdownNow();
    }

    @Before
    public void setUp() {
        // Must be set before any execute, or the loaders would not run on this executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** Waits for the background task, then lets the main looper deliver its result. */
    private void finish() throws Exception {
        // The empty task can only start after the loader's background work ends, and get() blocks
        // until it has run.
        background.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        // Runs everything posted to the main looper, including the listener call the finished task
        // queued.
        shadowOf(getMainLooper()).idle();
    }

    /** Accepts one request on the server and reads it up to its blank line. */
    private static Socket accept(ServerSocket server) throws Exception {
        Socket socket = server.accept();
        // ISO_8859_1 maps each byte to one char, so any request bytes are read without a decoding
        // error.
        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        // Reads the request line and headers up to the blank line (or end of stream), so the
        // request is consumed before the reply is written.
        for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
        }
        return socket;
    }

    private static void answer(Socket socket, String reply) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(reply.getBytes(StandardCharsets.UTF_8));
        // The reply has no Content-Length, so closing the socket is what marks the end of the
        // body.
        socket.close();
    }

    /**
     * A song title with commas stays whole; another page, or no server, gives the error, then the
     * empty info; a cancelled loader tells no one.
     */
    @Test
    public void theStatusPageAndItsFailures() throws Exception {
        // Port 0 picks a free port on loopback; each loader's connection waits in the backlog
        // until accept() takes it.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/live";
        String goneUrl;
        try {
            new ShoutcastInfoLoader(itemListener).execute(url);
            // The title is everything after the six numeric fields, so the commas inside it stay
            // in the song title.
            answer(accept(server), "HTTP/1.0 200 OK\r\n\r\n<html><body>1,1,1,32,1,128,Artist, Song (Live, 1999)</body></html>");
            finish();
            // The success result is removed here, so the four calls checked at the end come from
            // the three failure cases only.
            assertEquals("Artist, Song (Live, 1999)", ((ShoutcastInfo) calls.remove(0)).getSongTitle());

            // a server that answers another page
            new ShoutcastInfoLoader(itemListener).execute(url);
            // A page without the comma list gives onError with code -3, then onLoaded with the
            // empty info (calls 0 and 1).
            answer(accept(server), "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>It works!</body></html>");
            finish();

            // no server at all
            ServerSocket gone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            // Closing frees the port, so nothing listens there and the connection is refused; that
            // case gives code -1, then the empty info.
            gone.close();
            new ShoutcastInfoLoader(itemListener).execute(goneUrl = "http://127.0.0.1:" + gone.getLocalPort() + "/");
            finish();

            // cancelled while it waits: the status page that then arrives is told to no one
            ShoutcastInfoLoader cancelled = new ShoutcastInfoLoader(itemListener);
            cancelled.execute(url);
            // Accepting before cancel makes sure the loader is already waiting for the reply, so
            // this checks cancellation in mid-request rather than before it starts.
            Socket socket = accept(server);
            cancelled.cancel(true);
            answer(socket, "HTTP/1.0 200 OK\r\n\r\n<html><body>1,1,1,32,1,128,Song</body></html>");
            finish();
        } finally {
            server.close();
        }
        // Exactly four calls: the page arriving after cancel(true) added none.
        assertEquals(4, calls.size());
        assertEquals(url + " -3", calls.get(0));
        // assertSame requires empty() to hand back the same instance each time.
        assertSame(ShoutcastInfo.empty(), calls.get(1));
        assertEquals(goneUrl + " -1", calls.get(2));
        assertSame(ShoutcastInfo.empty(), calls.get(3));
    }
}
