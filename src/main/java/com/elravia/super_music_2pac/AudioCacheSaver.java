/*
 * Handles save requests one at a time on the IntentService's worker thread. Each start puts the
 * service in the foreground. onHandleIntent then looks up the map published under FILENAME, saves
 * it with a fresh cancel flag and broadcasts the outcome. onDestroy cancels a save in progress
 * through the shared token. notification and result are also used by AudioCacheUpdater.
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService published under FILENAME to that file, and reports SAVED,
 * CANCELLED or ERROR by local broadcast with the request's extras. It is started in the
 * foreground, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    static final String PREFIX = "com.elravia.super_music_2pac.";
    /** The foreground notification of the saver and the updater. */
    static final int NOTIFICATION_ID = 0x5a7e;

    /**
     * Volatile because onHandleIntent sets it on the worker thread while onDestroy reads it on the
     * main thread; it is null between saves.
     */
    private volatile CancelToken cancelToken;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start before the request is queued, so the notification shows even
        // while a request waits behind another.
        startForeground(NOTIFICATION_ID, notification(this));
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

    /** A quiet notification on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    /**
     * Builds the outcome action with all of the request's extras copied, so a receiver can tell
     * which file the outcome is for.
     */
    static Intent result(String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR stays when no map is published under the name or when save throws.
        String outcome = "ERROR";
        if (map != null) {
            CancelToken token = new CancelFlag();
            cancelToken = token;
            try {
                map.save(this, fileName, token);
                // A cancelled save keeps the old file, so it is reported as CANCELLED rather than
                // SAVED.
                outcome = token.isCancelled() ? "CANCELLED" : "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            cancelToken = null;
        }
        broadcastManager.sendBroadcast(result(PREFIX + "AudioCacheSaver.broadcast." + outcome, intent));
    }
}
