/*
 * STAND-IN, not part of the app: the remote side of the app's remote tracks. A small HTTP server on
 * this machine that serves the files of one folder (remote audio files and M3U playlists), a live
 * stream that loops one of them, and the stream's Shoutcast v1 status page, /7.html, built from its
 * own state. Run: java stubs/java/stubs/MediaServer.java [port] [folder]   (defaults 8000 stubs/media)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Serves the files of one folder, a live stream that loops one file at the set bitrate, and a
 * comma-separated status page whose listener counts come from the open stream connections.
 */
public class MediaServer {
    /** The path of the live stream; it loops the file {@link #streamFile} until the client leaves. */
    public static final String LIVE_PATH = "/live";

    private final HttpServer server;
    private final File root;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    public volatile int maxListeners = 32;
    public volatile int bitrate = 128;
    public volatile String streamFile = "live.mp3";
    public volatile String streamTitle = "Live";

    public MediaServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public MediaServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // Any User-Agent gets the status page here, unlike a Shoutcast v1 server, which
            // answers /7.html only to browsers.
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else if (path.equals(LIVE_PATH)) {
                sendStream(exchange);
            } else {
                sendFile(exchange, new File(root, path.substring(1)));
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void sendStream(HttpExchange exchange) throws IOException {
        byte[] data = Files.readAllBytes(new File(root, streamFile).toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", streamTitle);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (!Thread.currentThread().isInterrupted()) {
                out.write(data);
                out.flush();
                Thread.sleep(1000L * data.length * 8 / (bitrate * 1000L) + 1);
            }
        } catch (IOException | InterruptedException gone) {
            // the listener left, or the server stops
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private void sendStatus(HttpExchange exchange) throws IOException {
        String body;
        synchronized (this) {
            // STREAMSTATUS here only says whether the stream file exists, not whether a source is
            // connected as on a Shoutcast server.
            int online = new File(root, streamFile).isFile() ? 1 : 0;
            body = "<html><body>" + currentListeners + "," + online + "," + peakListeners + "," + maxListeners
                    + "," + listenerAddresses.size() + "," + bitrate + "," + streamTitle + "</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer server = new MediaServer(port, folder).start();
        System.out.println("serving " + folder + " on http://localhost:" + server.getPort() + "/ (live stream " + LIVE_PATH + ", status /7.html)");
    }
}
