/*
 * Runs each request on the IntentService worker thread, one at a time, so the blocking network and
 * storage work stays off the main thread. onHandleIntent opens the source stream with open and
 * hands it to store, which copies it into shared storage and returns the media store entry. Only
 * after that does it make the entry the default sound. Any failure on the way leaves the result as
 * ERROR, and exactly one broadcast is sent per request either way.
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager
 * type). The audio of AUDIO_ITEM is read from the asset (AUDIO_FOLDER/uri), from its file in the
 * audio cache, or from its URL; it is copied to external storage, registered with the media store
 * as that kind of sound and made the default. The result is the local broadcast RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * PREFIX is put before both the extra names and the result actions, so receivers must listen
     * for PREFIX + "RINGTONE_SET" and PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.elravia.super_music_2pac.SetRingtoneService.";
    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The result changes only after the default has been set, so an exception at any earlier
        // step sends ERROR.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // Without a type extra, the track becomes the phone ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            Uri uri;
            // The source stream (asset, cached file or HTTP body) is closed after the copy, and
            // also when store throws.
            try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
                uri = store(in, item, type);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            // A missing item, an unreadable track, or no right to write storage or settings.
            Log.w(TAG, "Cannot set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    /** The track's audio: the asset, the cached file of a remote track, or the URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "music" and uri "a.mp3", the asset "music/a.mp3" is opened. With a null
            // or empty folder, the uri alone is used.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // A cached remote track is read from its local file, so nothing is downloaded.
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            return new FileInputStream(cacheMap.getPath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Reading the response code connects and blocks until the timeouts. Any code outside
        // 200–299 ends in an IOException and so in the ERROR broadcast.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + ": " + item.uri);
        }
        return connection.getInputStream();
    }

    /**
     * Copies the audio to the public folder of the sound type and registers it with the media
     * store; returns the media store entry. From Android 10 the copy is written through the media
     * store, before it, to the file that the entry names.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // The file name is the URI's last path segment, for example "a.mp3" for
        // ".../tracks/a.mp3". The extension is lower-cased before the MIME lookup, so "A.MP3"
        // still resolves, and an unknown extension falls back to audio/mpeg.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.uri).toLowerCase());
        // Alarm goes to the Alarms folder and notification to the Notifications folder. Every
        // other type, including ringtone, goes to Ringtones.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // The flag for the requested type is true and the others are false; a type other than
        // these three sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH puts the entry in the chosen public folder and the media store picks
            // the file, so DATA is not set on this path.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            // A null output stream becomes an IOException in copy. On a failed copy the new entry
            // is deleted before the error is rethrown, so no half-written sound stays registered.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
        }
        else {
            // Before Android 10 the file is written straight into the public folder. The result of
            // mkdirs is ignored, and a missing folder shows up as an exception when the file is
            // opened.
            File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            // The table (internal or external audio) is chosen from the file's path.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
            // The file may have been set before: its old entry makes way for the new one.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getPath()});
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("The media store refused " + file);
            }
        }
        return uri;
    }

    /**
     * Copies until read returns -1. Neither stream is closed here; the callers close both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No stream to write");
        }
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
    }
}
