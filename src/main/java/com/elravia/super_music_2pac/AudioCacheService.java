/*
 * Keeps one current AudioCacheMap, which holds the download state of each audio key for a named
 * cache file, and drives four helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) through intents while listening to their local broadcasts. Each broadcast
 * handler updates the current map and re-sends the result as an AudioCache.* local broadcast for
 * the rest of the app. Maps are handed between steps through the static cacheMaps registry keyed
 * by file name: startSaver registers a map before the saver starts, and the LOADED handler takes
 * the loaded map from it. Downloads are counted in activeDownloads and tracked in
 * pendingDownloads. The service enters the foreground when a download starts and leaves it, after
 * saving, when the count falls back to zero. Switching caches goes selectCache, then save of the
 * old map, then activateCache, then loader, then LOADED broadcast, then activateCache again with
 * merge set.
 */
package com.elravia.super_music_2pac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheController {

    /**
     * SharedPreferences file that holds one "notfound_<fileName>" boolean per cache file.
     * markNotFound writes these flags and mergeCache reads them.
     */
    private static final String SHARED_PREFERENCES_NAME = "AudioCacheService";
    /**
     * Id of the low-importance channel created in onCreate. Every download notification built by
     * getNotificationBuilder is posted on it.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Gets every status change after the local broadcast has gone out. While null, changes are
     * only broadcast.
     */
    private AudioCacheController.CacheStatusListener externalStatusListener;

    /**
     * The receivers are null until onCreate registers them and again after onDestroy unregisters
     * them. The null checks in both methods use that state.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Created lazily and reused, so the foreground notification and the progress updates share one
     * builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Number of downloads started by download() that have not yet reached a terminal broadcast.
     * Example: two downloads give 2; DOWNLOADED takes it to 1; ERROR takes it to 0, which saves
     * the cache and leaves the foreground. It is clamped at zero, so extra terminal events cannot
     * make it negative.
     */
    private int activeDownloads;

    /**
     * Name of the cache file the current cacheMap belongs to, or "" before any selection.
     * Downloads carry it in AUDIO_CACHE_FILENAME so the receivers can tell events for this cache
     * from events for another one.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends. The saver receiver starts its loader on SAVED,
     * CANCELLED or ERROR and then resets this to "".
     */
    private String pendingFileName = "";

    /**
     * hasUnsavedChanges compares these two times. lastChangeTime moves on every status change,
     * load and merge. lastSaveTime moves only on a SAVED broadcast for the file being saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * The file whose save is in flight, or "" when no save is running. startSaver uses it to skip
     * a second save of the same file, and the saver receiver uses it to ignore broadcasts about
     * other files.
     */
    private String savingFileName;
    /**
     * The file whose load is in flight, or "" when none. startLoader uses it to skip duplicate
     * loads, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR branches use it to filter
     * broadcasts.
     */
    private String loadingFileName;

    // Cache for already loaded AudioCacheMaps
    // key = file name
    private static Map<String,AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance, so clients call the
        // AudioCacheController methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when new clients bind
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Called when all clients have disconnected
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be set first, because every receiver registration below and every broadcast
        // method uses it.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions NotificationCompat does
        // not use the channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = NOTIFICATION_CHANNEL_ID;
            // Low importance shows the notification without sound. The settings below also hide it
            // on the lock screen and turn off the badge, lights and vibration.
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // The field initializer has already built a map. It is replaced only when it is missing or
        // is the shared EMPTY placeholder. The status listener is attached here because the
        // initializer only passes deleteListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Listens for the five FileDownloader results: DOWNLOADING, DOWNLOADED, PROGRESS,
        // CANCELLED and ERROR.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elravia.super_music_2pac.FileDownloader" +
                            ".broadcast.DOWNLOADED"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.FileDownloader" +
                            ".broadcast.DOWNLOADING"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.FileDownloader" +
                            ".broadcast.PROGRESS"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.FileDownloader" +
                            ".broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.FileDownloader" +
                            ".broadcast.ERROR"
            );

            // An intent that carries categories matches a filter only if the filter lists each of
            // them. The broadcasts in this file add DEFAULT, so each filter lists it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registers the FileDownloaderReceiver
            // and its intent filter
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        downloaderReceiver,
                        filter
                );
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elravia.super_music_2pac.AudioCacheSaver" +
                            ".broadcast.SAVED"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.AudioCacheSaver" +
                            ".broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.AudioCacheSaver" +
                            ".broadcast.ERROR"
            );

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registers the AudioCacheSaverReceiver
            // and its intent filter
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                        saverReceiver,
                        filter
                );
                // No save can be in flight for a new receiver, so a stale name must not block the
                // first startSaver call.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elravia.super_music_2pac.AudioCacheLoader" +
                            ".broadcast.LOADED"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.AudioCacheLoader" +
                            ".broadcast.FILE_NOT_FOUND"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.AudioCacheLoader" +
                            ".broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.AudioCacheLoader" +
                            ".broadcast.ERROR"
            );

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registers the AudioCacheLoaderReceiver
            // and its intent filter
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        loaderReceiver,
                        filter
                );
                loadingFileName = "";
            }
        }

        // Receives the results of requestUpdate, that is, downloads that finished for a cache file
        // other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.elravia.super_music_2pac.AudioCacheUpdater" +
                            ".broadcast.SAVED"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.AudioCacheUpdater" +
                            ".broadcast.CANCELLED"
            );
            filter.addAction(
                    "com.elravia.super_music_2pac.AudioCacheUpdater" +
                            ".broadcast.ERROR"
            );

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registers the AudioCacheUpdaterReceiver
            // and its intent filter
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                        updaterReceiver,
                        filter
                );
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Receivers are unregistered before the final save. The SAVED broadcast of that save therefore
     * never reaches this instance, and lastSaveTime is not updated by it.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            // Unregister broadcast receiver
            localBroadcastManager.unregisterReceiver(
                downloaderReceiver
            );
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            // Unregister broadcast receiver
            localBroadcastManager.unregisterReceiver(
                saverReceiver
            );
            saverReceiver = null;
            // Clearing the name here lets the saveCurrentCache call below start, even if a save of
            // the same file was still in flight.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            // Unregister broadcast receiver
            localBroadcastManager.unregisterReceiver(
                loaderReceiver
            );
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            // Unregister broadcast receiver
            localBroadcastManager.unregisterReceiver(
                updaterReceiver
            );
            updaterReceiver = null;
        }

        saveCurrentCache();

        // The map can stay reachable through the static registry. Removing its listeners stops it
        // from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.fileDeleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    // ------------------------------------------------------------------
    public static void putCacheMap(
            String fileName,
            AudioCacheMap cacheMap
    ) {

        // Null or empty names are ignored. A null map removes the entry instead of storing it,
        // because ConcurrentHashMap does not accept null values.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }

        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        }
        else {
            cacheMaps.remove(fileName);
        }

    } // putCacheMap

    public static AudioCacheMap getCacheMap(
            String fileName
    ) {

        // Returns null for an empty name, before the registry exists, or for an unknown name.
        // Callers treat null as "not loaded yet".
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }

        if (cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(fileName);

    } // getCacheMap

    // ------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        /**
         * notCurrent is true when the download was started for another cache file, or when no file
         * name came with it. Such events still update this map if it already knows the key. A
         * DOWNLOADED of another cache is also forwarded to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String fileName = intent.getStringExtra(
                    "com.elravia.super_music_2pac.extra.AUDIO_CACHE_FILENAME"
            );
            // Example: with currentFileName "a", an extra of "b" or a missing extra gives true,
            // and "a" gives false.
            boolean notCurrent = (fileName == null ||
                    !fileName.equals(currentFileName));

            if ("com.elravia.super_music_2pac.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.FROM_URI");
                // Ignored when there is no key, or when the download belongs to another cache and
                // this map has no entry for the key.
                if (key == null || key.length() <= 0 ||
                        (notCurrent && !cacheMap.contains(key))) {
                    return;
                }

                String path = intent.getStringExtra("com.elravia.super_music_2pac.extra.TO_PATH");
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                // pendingDownloads is a set, so adding a key that download() has already added
                // changes nothing.
                addPendingDownload(key);

                broadcastDownloading(key, path);
            }

            if ("com.elravia.super_music_2pac.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // The map is updated when the download is for this cache, or when this map holds
                // the same key.
                if (!notCurrent || cacheMap.contains(key)) {

                    String path = intent.getStringExtra("com.elravia.super_music_2pac.extra.TO_PATH");
                    cacheMap.setCached(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra(
                            "com.elravia.super_music_2pac.extra.AUTOPLAY",
                            false
                    );
                    // Send failures are swallowed so that the pending-set and counter bookkeeping
                    // below still runs.
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT"
                        );
                        // Play it
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // No-op
                            }
                        }
                    }

                    // This must be computed before the removal below. isDownloading reads the set
                    // that the removal may empty and null out.
                    boolean ownDownload =
                            (!notCurrent || isDownloading(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // Dropping the empty set to null is fine, because isDownloading and
                            // addPendingDownload both handle null.
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // Only downloads counted by download() count down. When the last one ends, the
                    // map is saved if it changed, and stopForeground(true) also removes the
                    // notification.
                    if (ownDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // A download for another cache file is forwarded to the updater even when this map
                // was updated above. The updater's SAVED broadcast then does the pending-set and
                // counter bookkeeping.
                if (notCurrent) {
                    String path = intent.getStringExtra("com.elravia.super_music_2pac.extra.TO_PATH");
                    requestUpdate(fileName, key, path, intent);
                }
                return;
            }

            if ("com.elravia.super_music_2pac.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.FROM_URI");
                if (key == null || key.length() <= 0 ||
                        (notCurrent && !cacheMap.contains(key))) {
                    return;
                }

                long current = intent.getLongExtra("com.elravia.super_music_2pac.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.elravia.super_music_2pac.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.elravia.super_music_2pac.extra.TO_PATH");
                // The label is the last path segment after '/' or, failing that, after '\'. For
                // example, "/x/cache/abc.mp3" gives "abc.mp3", a path with no separator is used as
                // is, and a null path gives "".
                String fileLabel = "";
                if (path != null) {
                    int lastSlash = path.lastIndexOf('/');
                    if (lastSlash < 0) {
                        lastSlash = path.lastIndexOf('\\');
                    }
                    if (lastSlash >= 0)
                        fileLabel = path.substring(lastSlash + 1);
                    else fileLabel = path;
                }

                // The id is the same one download() passes to startForeground, so this replaces
                // the foreground notification's text and determinate progress bar rather than
                // adding a new one.
                Notification notification = getNotificationBuilder()
                    .setContentText(fileLabel).setProgress(
                        (int) max,
                        (int) current,
                        false
                ).build();
                notificationManager.notify(
                    R.id.audio_download_notification,
                    notification
                );
                return;
            }

            if ("com.elravia.super_music_2pac.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.FROM_URI");
                // Unlike DOWNLOADING, membership in pendingDownloads also counts here. A cancel
                // for a download started under an earlier currentFileName still reaches the
                // bookkeeping below.
                if (key == null || key.length() <= 0 ||
                        (notCurrent && !cacheMap.contains(key) && !isDownloading(key))) {
                    return;
                }

                // The status is set only when the key belongs to this cache's events or already
                // exists in the map, so unknown keys are not added on cancel.
                if (!notCurrent || cacheMap.contains(key)) {
                    cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                }

                boolean ownDownload =
                        !notCurrent || isDownloading(key);
                if (ownDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }

                if (ownDownload) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.elravia.super_music_2pac.FileDownloader.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.FROM_URI");
                // The same filter as CANCELLED applies: an event is kept if it is for this cache,
                // the map knows the key, or the key is still pending here.
                if (key == null || key.length() <= 0 ||
                        (notCurrent && !cacheMap.contains(key) && !isDownloading(key))) {
                    return;
                }

                if (!notCurrent || cacheMap.contains(key)) {
                    cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                }

                String error = intent.getStringExtra(
                        "com.elravia.super_music_2pac.extra.ERROR_MESSAGE"
                );
                // A missing or empty message gives the generic ERROR broadcast. Otherwise the
                // downloader's text is passed on.
                if (error == null || error.length() <= 0) {
                    broadcastError();
                }
                else {
                    broadcastErrorMessage(error);
                }

                boolean ownDownload =
                        !notCurrent || isDownloading(key);
                if (ownDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }

                if (ownDownload) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

        }

    }

    /**
     * Reacts only to the file named in savingFileName. On SAVED, CANCELLED or ERROR it clears that
     * name and starts the load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.elravia.super_music_2pac.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");
                if (fileName == null ||
                        !fileName.equals(savingFileName)) {
                    return;
                }

                // Only a successful save moves lastSaveTime. After a cancel or error,
                // hasUnsavedChanges stays true, so the next saveCurrentCache tries again.
                lastSaveTime = System.currentTimeMillis();

                broadcastSaved(fileName);
                savingFileName = "";
                // Loading is held back until the save ends, so the file is not read while it is
                // still being written.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }

            if ("com.elravia.super_music_2pac.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");
                if (fileName == null ||
                        !fileName.equals(savingFileName)) {
                    return;
                }

                notifyCancelled(fileName);
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }

            if ("com.elravia.super_music_2pac.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");
                if (fileName == null ||
                        !fileName.equals(savingFileName)) {
                    return;
                }

                broadcastError();
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    startLoader(pendingFileName);
                    pendingFileName = "";
                }
            }
        }

    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        /**
         * LOADED has two meanings. With MERGE_AND_DELETE, sent by mergeCache, another cache file
         * is folded into the current one and then deleted. Without it, the newly selected cache
         * finishes activating.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean merged = false;
            String action = intent.getAction();
            String fileName;

            if ("com.elravia.super_music_2pac.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.elravia.super_music_2pac.extra.MERGE_AND_DELETE",
                                false
                        );
                if (mergeAndDelete) {

                    // Merging and Deleting

                    merged = false;
                    // The current file is never merged into itself.
                    if (fileName != null && fileName.length() > 0 &&
                            !fileName.equals(currentFileName)) {

                        // The loaded map is looked up in the registry under its file name. If it
                        // is absent, nothing changes and merged stays false, so no LOADED is
                        // re-broadcast.
                        AudioCacheMap cache = getCacheMap(fileName);
                        if (cache != null) {

                            // The loaded AudioCacheMap becomes the current one,
                            // merged with the previous current one
                            if (cache != null) {
                                cache.fileDeleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // The current map's items are merged into the loaded map, which
                                // then becomes current. It is registered under currentFileName, so
                                // the current name now leads to the merged map.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                putCacheMap(currentFileName, cacheMap);
                            }

                            // Then delete the source AudioCacheMap
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(
                                    new NoOpDeleteResultListener(path)
                                ).execute(path);
                            }

                            // And mark it as non existent so that we don't merge
                            // again next time this file is selected
                            markNotFound(AudioCacheService.this, fileName);

                            // The merged-away map is dropped from the registry, so a later
                            // activation of that name does not reuse it.
                            if (fileName != null && fileName.length() > 0) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }

                            // Only a merge done triggers notifyLoaded.
                            merged = true;

                        }
                    }

                    // Moving the change time makes hasUnsavedChanges true, so the next
                    // saveCurrentCache writes the merged map.
                    if (merged) {
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(fileName);
                    }

                }
                else {

                    // Not merging and deleting
                    // Then we are activating the cache in its descriptor

                    if (fileName.equals(currentFileName)) {
                        // With merge set, activateCache checks the registry entry for this name.
                        // If that entry is a different object from the current map, the current
                        // map is merged into it and it becomes current. If it is the same object,
                        // only the listeners are attached. A LOADED for a file that is no longer
                        // current is ignored.
                        activateCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }

            // Only a cancel of the file currently loading is passed on.
            if ("com.elravia.super_music_2pac.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }

                notifyCancelled(fileName);
                loadingFileName = "";
            }

            if ("com.elravia.super_music_2pac.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.elravia.super_music_2pac.extra.MERGE_AND_DELETE",
                                false
                        );
                // A missing merge source is flagged, so mergeCache skips it next time. No
                // broadcast is sent for it.
                if (mergeAndDelete) {

                    // Merging and Deleting

                    markNotFound(AudioCacheService.this, fileName);
                }
                else {

                    // Not merging and deleting

                    if (fileName == null || !fileName.equals(loadingFileName)) {
                        return;
                    }

                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.elravia.super_music_2pac.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");

                boolean mergeAndDelete =
                        intent.getBooleanExtra(
                                "com.elravia.super_music_2pac.extra.MERGE_AND_DELETE",
                                false
                        );
                // Load errors of a merge source are dropped silently. Only an error for the file
                // being loaded is broadcast.
                if (!mergeAndDelete) {

                    // Not merging and deleting

                    if (fileName == null || !fileName.equals(loadingFileName)) {
                        return;
                    }

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Handles results for downloads that were forwarded by requestUpdate. Membership in
     * pendingDownloads alone decides whether they count against activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.elravia.super_music_2pac.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // KEY and PATH come from the extras that requestUpdate copied, AUTOPLAY and
                // AUTOPLAY_INTENT included.
                String path = intent.getStringExtra("com.elravia.super_music_2pac.extra.PATH");

                boolean autoPlay = intent.getBooleanExtra(
                        "com.elravia.super_music_2pac.extra.AUTOPLAY",
                        false
                );
                if (autoPlay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT"
                    );
                    // Play it
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex) {
                            // No-op
                        }
                    }
                }

                // This is computed before the removal, for the same reason as in the downloader
                // receiver.
                boolean ownDownload = isDownloading(key);
                if (ownDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }

                // DOWNLOADED is re-broadcast even when this service did not start the download.
                broadcastDownloaded(key, path);

                if (ownDownload) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            if ("com.elravia.super_music_2pac.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Cancel and error only release the pending entry and the counter. No map status
                // is changed for the other cache.
                boolean ownDownload = isDownloading(key);
                if (ownDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }

                if (ownDownload) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            if ("com.elravia.super_music_2pac.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                boolean ownDownload = isDownloading(key);
                if (ownDownload) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }

                if (ownDownload) {
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Attached to every map that becomes current. Each status change counts as unsaved, is
     * broadcast, and is then passed to any external listener.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {

        @Override
        public void onStatusChanged(
                String key,
                CacheItem.CacheState state
        ) {

            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChanged(key, state);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }

        }

    };

    /**
     * Turns the map's file-deletion results into a DELETED broadcast or an ERROR broadcast with a
     * localized message that names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener =
            new AudioCacheMap.FileDeleteListener() {

        @Override
        public void onFileDeleted(
                String key,
                String path,
                boolean deleted
        ) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(
                    key,
                    getString(
                            R.string.unable_to_delete_file,
                            path
                    )
                );
            }
        }

    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set when this
     * map is built. Moving this line above it would pass null. activateCache and the merge branch
     * replace this reference.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Built once. Ongoing and alert-once keep frequent progress updates from alerting again. The
     * title is fixed, and only the content text and progress change per update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new
                    NotificationCompat.Builder(
                            getApplicationContext(),
                        NOTIFICATION_CHANNEL_ID
                    )
                    .setContentTitle(
                        getString(
                            R.string.status_downloading
                        )
                    )
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(
                            android.R.drawable.stat_sys_download
                    )
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Static so that it needs only a Context. Null or empty names write nothing. apply() commits
     * to memory at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences =
                context.getSharedPreferences(
                    SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                );
            if (preferences != null) {
                // Write non existence of file to shared preferences
                SharedPreferences.Editor preferencesEditor =
                        preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean(
                        "notfound_" + fileName,
                        true
                    );
                    preferencesEditor.apply();
                }
            }
        }
    }

    /**
     * Dispatches on the action. START only wakes the service and has no other effect. Every branch
     * returns START_NOT_STICKY, so the system does not recreate the service with a null intent
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals("com.elravia.super_music_2pac.AudioCache.action.START")) return START_NOT_STICKY;

        if (action.equals("com.elravia.super_music_2pac.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");
            // With no file name given, the current cache file is used. If that is also empty,
            // startSaver returns without doing anything.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
               "com.elravia.super_music_2pac.extra.ONLY_IF_CHANGED",
               false
            );
            // ONLY_IF_CHANGED skips the save when nothing changed since the last successful save,
            // for example when lastChangeTime is 1500 and lastSaveTime is 2000.
            if (onlyIfChanged && !hasUnsavedChanges()) {
                // No changes to save
                return START_NOT_STICKY;
            }
            saveCacheFile(fileName);
        }
        else if (action.equals("com.elravia.super_music_2pac.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.elravia.super_music_2pac.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        }
        else if (action.equals("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elravia.super_music_2pac.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.elravia.super_music_2pac.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.elravia.super_music_2pac.extra.FROM_URI");
            deleteCache(key);
        }

        return START_NOT_STICKY;

    } // onStartCommand

    // ------------------------------------------------------------------
    public final void setProgress(String key, int progress) {

        // These setters forward to the current map and are ignored once onDestroy has cleared it.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState cacheState) {

        if (cacheMap != null) {
            cacheMap.setStatus(key, cacheState);
        }
    }

    public final void setCached(String key, boolean cached) {

        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    // ------------------------------------------------------------------
    public final void selectCache(String fileName) {

        // fileName must not be null, because its length is read first. Selecting the already
        // current name does nothing.
        if (fileName.length() <= 0) {
            return;
        }

        if (cacheMap != null) {

            if (fileName.equals(currentFileName)) {
                // Trying to select already selected cache
                return;
            }

            // On the first selection the current map is kept (merge is true). Items recorded
            // before any file was chosen then carry over into the selected cache.
            if (currentFileName == null || currentFileName.length() <= 0) {
                // No previous cache, merge the current map into the selected one
                activateCache(fileName, true);
                return;
            }

            // The old map is registered and saved under its old name before the switch. Because
            // merge is false below, the new cache starts from its own map and not from the old
            // one.
            putCacheMap(currentFileName, cacheMap);
            // At this point, we need to save the previous map
            // We don't need to copy properties or anything
            // because this map stays the same
            saveCacheFile(currentFileName);
        }
        activateCache(fileName, false);
    }

    /**
     * For an unknown name, an empty map becomes current at once (with merge set, the current map
     * stays) and the loader is started. Its LOADED broadcast later calls this again with merge
     * set, so changes made meanwhile are kept.
     * currentFileName is set in both branches, and the LOADED handler compares against it.
     */
    private void activateCache(String fileName, boolean merge) {

        AudioCacheMap map = getCacheMap(fileName);

        if (map == null) {
            // Without merge, or without a current map, a fresh empty map becomes current. With
            // merge, the current map is reused and also registered under the new name.
            if (!merge || cacheMap == null) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            cacheMap.statusListener = statusListener;
            // Add it to the in memory cache
            // and mark current
            putCacheMap(fileName, cacheMap);
            // We'll load the file
            // After loading, the mechanism below will be applied
            startLoader(fileName);
        }
        else {
            // A map taken from the registry gets this service's listeners, so its changes mark the
            // cache unsaved and reach the broadcasts.
            map.fileDeleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge) {
                if (cacheMap != null && map != cacheMap) {
                    // We'll merge existing cache
                    map.merge(cacheMap);
                    // into the new one
                    // and set the new one as current
                }
            }
            // In both cases we need the reference
            cacheMap = map;
        }
        // This is set in both branches before any LOADED can arrive. The LOADED handler compares
        // against it.
        currentFileName = fileName;
    }

    /**
     * Keys of downloads this service is waiting on. It is created lazily as an ArraySet and set
     * back to null whenever it empties, and isDownloading treats null as empty.
     */
    private Set<String> pendingDownloads;

    private boolean hasUnsavedChanges() {

        // Example: a change at 2000 after a save at 1500 gives true. Equal times give false, so a
        // save in the same millisecond as a change counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCurrentCache() {

        // Nothing is saved when nothing changed. startSaver also returns early when
        // currentFileName is empty.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    public final CacheItem getCacheItem(String key) {

        // Without a map these return CacheItem.empty(), "" or false.
        return (cacheMap != null ? cacheMap.getItem(key) :
                CacheItem.empty());
    }

    public final String getCachePath(String keyOrPath) {
        return (cacheMap != null ? cacheMap.getPath(keyOrPath) : "");
    }

    public final boolean containsItem(String key) {
        return (cacheMap != null ? cacheMap.contains(key) : false);
    }

    public final boolean isCached(String key) {
        return (cacheMap != null ? cacheMap.isCached(key) : false);
    }

    public final boolean downloadFile(String fromUri) {

        // Starts a download without overwrite or autoplay, with the same return value as
        // download().
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {

        // Only QUEUED or DOWNLOADING items are cancelled. The FileDownloader's later CANCELLED
        // broadcast does the status, pending-set and counter bookkeeping.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        CacheItem.CacheState cacheState = cacheMap.getStatus(fromUri);
        if (cacheState != CacheItem.CacheState.QUEUED
                && cacheState != CacheItem.CacheState.DOWNLOADING) {

            // Nothing to cancel
            return;
        }

        Intent cancelIntent = new Intent(
                "com.elravia.super_music_2pac.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class
        );

        cancelIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", fromUri);
        cancelIntent.putExtra(
                "com.elravia.super_music_2pac.extra.TIMESTAMP",
                System.currentTimeMillis()
        );
        cancelIntent.putExtra(
                "com.elravia.super_music_2pac.extra.AUDIO_CACHE_FILENAME",
                currentFileName
        );

        startService(cancelIntent);

    }

    public final boolean deleteCache(String fromUri) {

        // Returns false when there is no map, the key is empty, the cache is not writable, or the
        // item is not cached. Otherwise it returns true at once, before the file is gone. The
        // outcome arrives as a DELETED or ERROR broadcast.
        if (cacheMap == null || fromUri == null ||
                fromUri.length() <= 0) {
            return false;
        }

        if (!NetworkPrefs.isCacheWritable()) {
            return false;
        }

        if (!cacheMap.isCached(fromUri)) {
            return false;
        }

        String toPath = cacheMap.getPath(fromUri);
        // A cached item with no stored path returns true and is left unchanged.
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }

        File file = new File(toPath);
        // A file that is already gone is marked uncached and READY right away, with no task and no
        // broadcast.
        if (!file.exists()) {
            cacheMap.setCached(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            return true;
        }

        // The listener captures fromUri and toPath, which are effectively final, and updates the
        // map only after a successful delete.
        FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        if (deleted){
                            // Update cacheState for fileName
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            // Notify deleted
                            broadcastDeleted(fromUri, toPath);
                        }
                        else {
                            // Notify error
                            broadcastErrorMessage(
                                fromUri,
                                getString(
                                    R.string.unable_to_delete_file,
                                    toPath
                                )
                            );
                        }
                    }
                }
        );
        task.execute(toPath);

        return true;
    }

    void broadcastDownloading(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", key);
        intent.putExtra("com.elravia.super_music_2pac.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void addPendingDownload(String key) {

        // The set is created on first use, and adding a key twice keeps one entry.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe; a null set or a null key means not downloading.
     */
    final boolean isDownloading(String key) {

        // Returns false when the set is null or the key is null, so callers do not need to check
        // either.
        return (pendingDownloads != null &&
                key != null &&
                pendingDownloads.contains(key));
    }

    public final boolean download(String fromUri, boolean overwrite,
            boolean autoplay, PendingIntent autoplayIntent) {

        // The order matters. A key that is already pending returns true without starting anything.
        // A cached file that still exists returns true with ALREADY_IN_CACHE. Only then does the
        // writable check allow a new download.
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!overwrite) {
            if (cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
        }

        // If not allowed, do nothing
        if (!NetworkPrefs.isCacheWritable()) {
            return false;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("").build();

        // Every increment here is matched by one decrement in a terminal broadcast handler.
        // startForeground is called for each download and updates the same notification id.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // An item goes from QUEUED to DOWNLOADING when the downloader reports it. cancelDownload
        // accepts both states.
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        File cacheFolder = new File(cacheMap.getFolder());
        cacheFolder.mkdirs();
        // The path is created and stored before the intent is built, so TO_PATH carries the stored
        // path.
        String toPath = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, toPath);

        Intent downloadIntent = new Intent(
                this,
                FileDownloader.class
        );

        downloadIntent.putExtra(
                "com.elravia.super_music_2pac.extra.FROM_URI",
                fromUri
        );
        downloadIntent.putExtra(
                "com.elravia.super_music_2pac.extra.TO_PATH",
                cacheMap.getPath(fromUri)
        );
        downloadIntent.putExtra(
                "com.elravia.super_music_2pac.extra.ACCEPT_HEADER",
                "audio/*"
        );
        downloadIntent.putExtra(
                "com.elravia.super_music_2pac.extra.AUTOPLAY",
                autoplay
        );
        // The cache name travels with the download, so the receivers can compute notCurrent even
        // if another cache is selected meanwhile.
        downloadIntent.putExtra(
            "com.elravia.super_music_2pac.extra.AUDIO_CACHE_FILENAME", currentFileName
        );
        downloadIntent.putExtra(
            "com.elravia.super_music_2pac.extra.TIMESTAMP", System.currentTimeMillis()
        );
        if (autoplayIntent != null) {
            downloadIntent.putExtra(
                    "com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT",
                    autoplayIntent
            );
        }
        downloadIntent.putExtra(
          "com.elravia.super_music_2pac.extra.OVERWRITE",
          false
        );
        // Responses of type text/html are listed as unacceptable for the download.
        ArrayList<String> mimeTypes = new ArrayList<String>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
                "com.elravia.super_music_2pac.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypes
        );

        startService(downloadIntent);

        // Add to set of pending downloads
        addPendingDownload(fromUri);

        return true;
    }

    private void saveCacheFile(String fileName) {

        startSaver(fileName, cacheMap);
    }

    private void startSaver(String fileName, AudioCacheMap cacheMap) {

        // Returns early for an empty name, a null map, or a save of the same file already in
        // flight. Only one save is tracked at a time, so a save of a different file replaces
        // savingFileName.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheMap == null) {
            return;
        }

        if (fileName.equals(savingFileName)) {
            // Already saving for the same file
            return;
        }

        Intent saverIntent = new Intent(
                this,
                AudioCacheSaver.class
        );

        // The map is put in the registry under the name before the saver starts. ContextCompat
        // uses startForegroundService on API 26 and later, and startService below that.
        putCacheMap(fileName, cacheMap);
        saverIntent.putExtra("com.elravia.super_music_2pac.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(
            this, saverIntent
        );
    }

    final void startLoader(String fileName) {

        // An empty name or a load of the same file already in flight returns early. Starting a
        // load also clears a pendingFileName that names the same file.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (fileName.equals(loadingFileName)) {
            // Already loading for the same file
            return;
        }

        Intent loaderIntent =new Intent(
                this,
                AudioCacheLoader.class
        );

        loaderIntent.putExtra("com.elravia.super_music_2pac.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loaderIntent);
        // We are starting the load of this file
        // If it was a pending file, remove from pendings
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    // Forwards a downloaded file of another cache to the AudioCacheUpdater
    private void requestUpdate(String audioCacheFileName, String key,
            String path, Intent sourceIntent) {

        // All three values must be non-empty. Otherwise nothing is forwarded, and the download is
        // not reported to the other cache.
        if (audioCacheFileName == null || audioCacheFileName.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }

        Intent updateIntent = new Intent(
                "com.elravia.super_music_2pac.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class
        );
        if (sourceIntent != null) {
            // The downloader's extras, autoplay ones included, are copied first. The three extras
            // set after the copy replace any values of the same name.
            updateIntent.putExtras(sourceIntent.getExtras());
        }
        updateIntent.putExtra("com.elravia.super_music_2pac.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
        updateIntent.putExtra("com.elravia.super_music_2pac.extra.KEY", key);
        updateIntent.putExtra("com.elravia.super_music_2pac.extra.PATH", path);
        ContextCompat.startForegroundService(this, updateIntent);
    }

    // Variables
    // ------------------------------------------------------------------
    LocalBroadcastManager localBroadcastManager;

    // Methods
    // ------------------------------------------------------------------
    void broadcastSaved(String fileName) {

        // The SAVED, CANCELLED and LOADED broadcasts each carry only the cache file name.
        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_2pac.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatusChanged(String key, CacheItem.CacheState state) {

        Intent intent = new Intent();
        // The state is sent as its enum name string, and the key goes in the FILE extra.
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_2pac.extra.STATUS", state.name());
        intent.putExtra("com.elravia.super_music_2pac.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyCancelled(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_2pac.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_2pac.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra.
        intent.putExtra("com.elravia.super_music_2pac.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message text goes in the FILE extra. The two-argument form below puts it in
        // ERROR_MESSAGE instead, with the key in FILE.
        intent.putExtra("com.elravia.super_music_2pac.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_2pac.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elravia.super_music_2pac.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", key);
        intent.putExtra("com.elravia.super_music_2pac.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String key, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", key);
        intent.putExtra("com.elravia.super_music_2pac.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.elravia.super_music_2pac.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", key);
        intent.putExtra("com.elravia.super_music_2pac.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void mergeCache(String fileName) {

        // fileName must not be null. An empty name does nothing.
        if (fileName.length() <= 0) {

            // File name required
            return;
        }

        boolean notFound = false;
        if (fileName.length() > 0) {
            SharedPreferences preferences =
                getSharedPreferences(
                    SHARED_PREFERENCES_NAME,
                    Context.MODE_PRIVATE
                );
            if (preferences != null) {
                // Read non existence of file from shared preferences
                notFound = preferences.getBoolean(
                    "notfound_" + fileName,
                    false
                );
            }
        }

        // Files flagged "notfound_" by an earlier merge or FILE_NOT_FOUND, and the current file,
        // are not loaded again.
        if (notFound || fileName.equals(currentFileName)) {

            // File does not exist to merge
            // Or is current cache, ignore
            return;
        }

        // loadingFileName is not set for a merge load, so it neither blocks startLoader nor is
        // blocked by it. Its results go to the MERGE_AND_DELETE branches of the loader receiver.
        Intent loaderIntent = new Intent(
            this, AudioCacheLoader.class
        );

        loaderIntent.putExtra(
                "com.elravia.super_music_2pac.extra.FILENAME", fileName);
        loaderIntent.putExtra(
                "com.elravia.super_music_2pac.extra.MERGE_AND_DELETE",
                true
        );

        startService(loaderIntent);

    }

} // class AudioCacheService
