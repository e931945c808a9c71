/*
 * Fetches and parses the status page in doInBackground, then reports to the listener from
 * onPostExecute. doInBackground stores the URL and an error code in fields that onPostExecute
 * reads after it returns, so each instance serves one execution. A null result from the background
 * step always means failure, and errorCode tells which kind.
 */
package com.elravia.super_music_2pac;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's Shoutcast v1 status page, scheme://host:port/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * On success the listener gets onLoaded(info); on failure onError(url, code) and then
 * onLoaded(ShoutcastInfo.empty()), so that the progress dialog closes either way.
 */
public class ShoutcastInfoLoader extends TrackInfoTask<String, ShoutcastInfo> {
    /** -1: the server could not be read, or did not answer 200. */
    static final int ERROR_IO = -1;
    /** -3: the answer is not a status page. */
    static final int ERROR_NOT_STATUS = -3;

    /**
     * Captures everything between the body tags across lines. The match is lazy, so the first
     * closing tag ends it, and tag case is ignored.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Told the result on the main thread; the URL given is the one passed to execute. */
    public interface ItemListener {
        void onLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final ItemListener listener;
    private String url;
    private int errorCode;

    public ShoutcastInfoLoader(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 counts as ERROR_IO.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_IO;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8 before parsing.
            ShoutcastInfo info = parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = ERROR_NOT_STATUS;
            }
            return info;
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            // Runs on every path, including the early returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The status page's fields, or null when the page is not one; the title keeps its commas. */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas in the song title: "3,1,10,100,5,128,Artist, Song" gives the
        // title "Artist, Song". Fewer than seven fields means the page is not a status page.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // Spaces around the numbers are allowed; any field that is not a number makes the
            // whole page count as not a status page.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as sent, without trimming.
        info.songTitle = fields[6];
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // A null info always comes with errorCode set by doInBackground, to either ERROR_IO or
        // ERROR_NOT_STATUS.
        if (info == null) {
            listener.onError(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onLoaded(info);
    }
}
