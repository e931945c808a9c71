/*
 * Runs playlist load, expand and save requests, which arrive as intents and are handled one after
 * another on a worker thread, and reports each outcome through local broadcasts. A load reads a
 * file through a Playlist.PlaylistLoader, checks the file's age and builds a playlist. An expand
 * fills a Playlist.PlaylistExpander from four string-array resources, and a save writes the
 * current playlist back through a loader. The playlist from a load or expand becomes the shared
 * static current playlist, which later expand and save requests read. Every status change is
 * written to shared preferences, so other components can check progress through the static
 * helpers.
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each start intent is handled one at a time on the IntentService worker thread. Status is
 * mirrored to shared preferences under PREFS_NAME, so the static helpers can read it without a
 * running instance.
 */
public class Audio572675_PlaylistManager
extends IntentService {
    /**
     * Actions accepted by this service. CANCEL takes effect in onStartCommand, and its queued copy
     * does nothing.
     */
    public static final String ACTION_LOAD = "com.elravia.super_music_2pac.Audio572675.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.elravia.super_music_2pac.Audio572675.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.elravia.super_music_2pac.Audio572675.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.elravia.super_music_2pac.Audio572675.PlaylistManager.action.CANCEL";
    /**
     * Extras read from request intents and added to outgoing broadcasts. The four resource-id
     * extras name string arrays that an expand needs.
     */
    public static final String EXTRA_STATUS = "com.elravia.super_music_2pac.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.elravia.super_music_2pac.Audio572675.PlaylistManager";
    /**
     * Local broadcast actions. Each error broadcast carries the status name in EXTRA_STATUS, so
     * receivers can tell the kinds of failure apart.
     */
    public static final String EVENT_PLAYLIST_SAVED = "com.elravia.super_music_2pac.Audio572675.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EVENT_PLAYLIST_LOADED = "com.elravia.super_music_2pac.Audio572675.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String EVENT_PLAYLIST_NOT_LOADED = "com.elravia.super_music_2pac.Audio572675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String EVENT_PLAYLIST_EXPANDED = "com.elravia.super_music_2pac.Audio572675.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String EVENT_ERROR = "com.elravia.super_music_2pac.Audio572675.PlaylistManager.broadcast.ERROR";
    /**
     * Static, so it outlives the service instance: a loaded playlist stays available to later
     * expand and save requests and to other classes through the package-private accessors.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent changes the fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled = false;

    public static String getPrefix() {
        return "com.elravia.super_music_2pac.Audio572675.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
     * accepts a file of any age. An intent built without this extra gets the one-day default
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio572675_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio572675_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio572675_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio572675_PlaylistManager.getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio572675_PlaylistManager() {
        super("Audio572675_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving while the status is SAVING is left alone, so the write is not
        // cut short. A load in progress is marked cancelled, which onHandleIntent then treats as a
        // cancelled load.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isLoading() || this.store.isSaving())) {
            this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so it can reach work the worker
        // thread is busy with. The intent is still passed to super and queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the age limit is one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loading, and it wins even if a playlist was built: the
            // status becomes CANCELLED_LOADING and the current playlist stays unchanged. The check
            // also counts a cancelled expander left over from an earlier expand.
            if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(EVENT_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is already FRESH here, because loadPlaylist set it.
                Audio572675_PlaylistManager.setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcast);
                return;
            }
            // No cancellation and no playlist, so EXTRA_STATUS carries whatever status
            // loadPlaylist stored, such as NOT_FOUND, STALE or ERROR_LOADING.
            Intent broadcast = new Intent();
            broadcast.setAction(EVENT_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, this.status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // An expand works on the playlist left by an earlier load or expand. Without one,
            // there is nothing to expand.
            Playlist current = Audio572675_PlaylistManager.getCurrentPlaylist();
            if (current == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = current.id;
            // Each id defaults to 0, which names no resource, so getStringArray throws
            // Resources.NotFoundException if any of the four extras is missing.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving after expansion needs the flag and a non-empty name. A missing name passes
            // this test, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
            Playlist playlist = null;
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, current.id);
                return;
            } else {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The expander is kept in a field so a cancel can reach it during the build.
                    // It takes the id, title, folder, shuffle mode and repeat mode from the
                    // current playlist.
                    this.expander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.key = current.folder;
                        this.expander.shuffleMode = current.shuffleMode;
                        this.expander.repeatMode = current.repeatMode;
                        this.expander.context = this;
                        playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during addTracks or build shows on the expander, and any
            // playlist that was built is discarded.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                // The listener receives the playlist as it was before expansion, because the
                // current playlist is replaced only below.
                AudioService.onPlaylistExpanded(current);
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // EXPANDED is stored before this broadcast is sent, so a receiver that calls getStatus
            // already sees it.
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(EVENT_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audio572675_PlaylistManager.setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(broadcast);
            }
            // Runs in the same worker call, so after the expanded broadcast the status moves on to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                this.savePlaylist(playlist, filename);
                return;
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current. With none loaded, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(Audio572675_PlaylistManager.getCurrentPlaylist(), filename);
            return;
        }
        // onStartCommand already did the cancel work, so the queued copy has nothing left to do.
        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * commit writes synchronously on this thread, so the new status is stored before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because receivers read the kind of failure from EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on failure and sets a status for it. When the loader is cancelled, the status is
     * left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader goes into the field before load runs, so a cancel from the main thread can
        // mark it in the meantime.
        Playlist playlist = null;
        this.store = new Playlist.PlaylistLoader();
        try {
            // Age counts from the start of the load. A timestamp 25 hours old against the one-day
            // default gives 90000000 ms, which is above 86400000 ms, so the result is STALE.
            long now = System.currentTimeMillis();
            this.store.load(this, filename);
            if (this.store.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
            if (this.store.isCancelled() || this.store.isFailed()) return playlist;
            long age = now - this.store.timestamp;
            // A negative age means a timestamp later than now, and it also counts as stale. A
            // maxAgeMillis of 0 or less skips both tests.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.store.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Needs a playlist and a non-empty name. Anything else falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // After this assignment, onDestroy sees this saving loader, and while the status is
            // SAVING it leaves the loader running.
            this.store = new Playlist.PlaylistLoader(playlist);
            try {
                this.store.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(EVENT_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
                return;
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
}
