/*
 * Loads an audio cache map from a named file on a worker thread and stores it with
 * AudioCacheService under that name. Each outcome goes out as a local broadcast: LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. Each request gets a new cancel token held in a field. A
 * cancel intent or onDestroy can trip that token from the main thread while a load is running.
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader
extends IntentService {
    /**
     * Holds the token of the most recent load. Because it is replaced for each request, a cancel
     * reaches only that load.
     */
    private CancelToken cancelToken;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (this.cancelToken != null) {
            this.cancelToken.cancel();
            this.cancelToken = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled on arrival rather than in the queue, because the worker thread may be busy
            // inside load. super still queues the intent.
            if (action != null && action.equals("com.elravia.super_music_2pac.AudioCacheLoader.action.CANCEL")) {
                if (this.cancelToken != null) {
                    this.cancelToken.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");
        Intent result;
        // A missing or empty file name is reported as ERROR. The request's extras are copied back
        // so the receiver can match the broadcast to its request.
        if (fileName == null || fileName.length() <= 0) {
            result = new Intent();
            result.setAction("com.elravia.super_music_2pac.AudioCacheLoader.broadcast.ERROR");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent == null) {
                this.broadcastManager.sendBroadcast(result);
                return;
            }
            result.putExtras(intent);
            this.broadcastManager.sendBroadcast(result);
            return;
        }
        // Assigned before load, so a cancel that arrives during the load reaches this token.
        CancelToken token = this.cancelToken = new CancelFlag();
        try {
            AudioCacheMap audioCacheMap = new AudioCacheMap(null);
            audioCacheMap.load(this, fileName, token);
            // A cancelled map is not stored. The broadcast carries the request's extras plus the
            // file name.
            if (token.isCancelled()) {
                result = new Intent();
                result.setAction("com.elravia.super_music_2pac.AudioCacheLoader.broadcast.CANCELLED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    result.putExtras(intent.getExtras());
                }
                result.putExtra("com.elravia.super_music_2pac.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(result);
                return;
            }
            // Only a finished load that was not cancelled replaces the map stored under this name.
            AudioCacheService.putCacheMap(fileName, audioCacheMap);
            result = new Intent();
            result.setAction("com.elravia.super_music_2pac.AudioCacheLoader.broadcast.LOADED");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                result.putExtras(intent.getExtras());
            }
            this.broadcastManager.sendBroadcast(result);
            return;
        }
        catch (FileNotFoundException e) {
            result = new Intent();
            result.setAction("com.elravia.super_music_2pac.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent == null) {
                this.broadcastManager.sendBroadcast(result);
                return;
            }
            result.putExtras(intent.getExtras());
            this.broadcastManager.sendBroadcast(result);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
            result = new Intent();
            result.setAction("com.elravia.super_music_2pac.AudioCacheLoader.broadcast.ERROR");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent == null) {
                this.broadcastManager.sendBroadcast(result);
                return;
            }
            result.putExtras(intent.getExtras());
            this.broadcastManager.sendBroadcast(result);
            return;
        }
    }
}
