/*
 * Downloads run one at a time on the IntentService worker thread, while CANCEL requests are acted
 * on in onStartCommand on the main thread. The two sides share cancelTimes, runningUri and
 * runningToken. onHandleIntent screens each request for bad extras, an earlier cancel or an
 * existing file. download then streams the body into a .part file that is renamed onto TO_PATH.
 * Every outcome goes out as a local broadcast built by broadcastIntent.
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, and reports DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR by local broadcast. Every broadcast carries the
 * request's extras. The file is written beside TO_PATH and renamed when complete, so TO_PATH only
 * ever holds a whole file.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.elravia.super_music_2pac.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /** At most one PROGRESS broadcast in this time, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 500;

    /** Time of the last CANCEL of each URI; requests queued before it are skipped. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * These are set only while a download runs, so the main thread can reach the running job from
     * onStartCommand and onDestroy.
     */
    private volatile String runningUri;
    private volatile CancelToken runningToken;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The worker's copy loop checks the token after each read, then stops and deletes its
        // .part file.
        CancelToken token = runningToken;
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }

    /**
     * A CANCEL is handled here on the main thread, since requests wait in a queue: it stops the
     * running download of its URI and marks the queued ones, which are older than it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A CANCEL without TIMESTAMP is dated now, so every request for that URI stamped
                // up to this moment is skipped.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                CancelToken token = runningToken;
                // Only a running download of the same URI is stopped; a job for another URI goes
                // on.
                if (token != null && uri.equals(runningUri)) {
                    token.cancel();
                }
            }
        }
        // The CANCEL intent is still queued like any request, and onHandleIntent drops it later.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        if (fromUri == null || toPath == null) {
            broadcast("ERROR", intent);
            return;
        }
        Long cancelTime = cancelTimes.get(fromUri);
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URI skips it.
        // Example: a cancel time of 1000 skips requests stamped 900 or 1000 (>=), but not one
        // stamped 1100.
        if (cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File target = new File(toPath);
        // An existing file is reported as DOWNLOADED without any network use unless OVERWRITE is
        // true.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        CancelToken token = new CancelFlag();
        // Published before the download starts, so a CANCEL arriving during the download finds the
        // token.
        runningToken = token;
        runningUri = fromUri;
        // A failed or cancelled run deletes this file, and TO_PATH is touched only by the rename.
        File part = new File(toPath + ".part");
        try {
            if (download(intent, fromUri, part, token)) {
                if (!part.renameTo(target)) {
                    // Lands in the catch below, which deletes the part file and sends ERROR with
                    // this message.
                    throw new IOException("Cannot write " + toPath);
                }
                broadcast("DOWNLOADED", intent);
            }
            else {
                part.delete();
                broadcast("CANCELLED", intent);
            }
        }
        catch (IOException e) {
            part.delete();
            Intent error = broadcastIntent("ERROR", intent);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        }
        finally {
            // Cleared in every outcome, so a later CANCEL cannot reach a finished job.
            runningToken = null;
            runningUri = null;
        }
    }

    /** Returns false when cancelled. */
    private boolean download(Intent intent, String fromUri, File part, CancelToken token) throws IOException {
        // Any IOException propagates to onHandleIntent, and the finally disconnects on every path.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any code outside 200..299, such as 404 or 304,
            // becomes an IOException naming the code and the URI.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the refused list must
                // hold lower-case types without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (refused.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            broadcast("DOWNLOADING", intent);
            // getContentLength gives -1 when the length is unknown; it is clamped so that
            // TOTAL_BYTES 0 means unknown.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long lastProgress = 0;
            part.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read and before writing, so a cancelled run stops within
                    // one buffer; try-with-resources closes both streams before the part file is
                    // deleted.
                    if (token.isCancelled()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts. After that,
                    // chunks arriving 100, 400 and 650 ms later send only the one at 650. A final
                    // PROGRESS at completion is not guaranteed.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = broadcastIntent("PROGRESS", intent);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // A cancel that lands after the last read still counts, so the complete part file is
            // discarded.
            return !token.isCancelled();
        }
        finally {
            connection.disconnect();
        }
    }

    private Intent broadcastIntent(String name, Intent request) {
        Intent result = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        // Because of this category, a receiver's IntentFilter must list CATEGORY_DEFAULT to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so a receiver can tell which FROM_URI and TO_PATH
        // the event belongs to.
        result.putExtras(request);
        return result;
    }

    private void broadcast(String name, Intent request) {
        broadcastManager.sendBroadcast(broadcastIntent(name, request));
    }
}
