/*
 * Handles each request on the worker thread. It takes the map published under
 * AUDIO_CACHE_FILENAME, or else reads a fresh one from that file. It then marks KEY as cached and
 * DOWNLOADED at PATH and saves the file, with a cancel flag that onDestroy can trigger. Exactly
 * one broadcast with the outcome and the request's extras follows.
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, and saves that file. It reports SAVED, CANCELLED or
 * ERROR by local broadcast with the request's extras. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = AudioCacheSaver.PREFIX;

    private volatile CancelToken cancelToken;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        CancelToken token = cancelToken;
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String outcome = "ERROR";
        CancelToken token = new CancelFlag();
        cancelToken = token;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map made here has no listeners, so its changes go unreported and only the file
                // is updated.
                map = new AudioCacheMap(null);
                try {
                    map.load(this, fileName, token);
                }
                catch (FileNotFoundException e) {
                    // A cache file not written yet starts empty
                }
            }
            // A cancel during load leaves a partial map, which must not be written over the file.
            if (!token.isCancelled()) {
                // The path is set before the cached flag and the status, so a published map's
                // status listener, told last of DOWNLOADED, finds the path already set.
                map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, fileName, token);
            }
            // An IOException from load or save skips this line, so ERROR is sent.
            outcome = token.isCancelled() ? "CANCELLED" : "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        cancelToken = null;
        broadcastManager.sendBroadcast(
                AudioCacheSaver.result(PREFIX + "AudioCacheUpdater.broadcast." + outcome, intent));
    }
}
