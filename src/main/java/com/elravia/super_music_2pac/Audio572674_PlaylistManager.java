/*
 * Runs playlist loading, expansion and saving as queued background work for a music service, and
 * reports each outcome through local broadcasts. Callers start the service with an action intent;
 * onHandleIntent works through one action at a time, while onStartCommand can flag a cancel before
 * a queued intent runs. Each step stores a PlaylistStatus in shared preferences, so other
 * components can poll it through readStatus and its helpers. The static loadedPlaylist carries the
 * result of a load forward, so a later expand or save works on it. Loading must therefore come
 * before expanding or saving.
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572674_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent and onStartCommand match against the incoming intent's
     * action.
     */
    private static final String ACTION_LOAD = "com.elravia.super_music_2pac.Audio572674.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elravia.super_music_2pac.Audio572674.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elravia.super_music_2pac.Audio572674.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elravia.super_music_2pac.Audio572674.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to listeners; every broadcast also gets the
     * default category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.ERROR";

    /**
     * Names the shared preferences file that holds the persisted status; getPrefix derives its key
     * prefix from the same string.
     */
    private static final String PREFS_NAME = "com.elravia.super_music_2pac.Audio572674.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    private static final String INTENT_EXTRA_STATUS = "com.elravia.super_music_2pac.PlaylistManager.extra.STATUS";
    private static final String INTENT_EXTRA_FILENAME = "com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID";
    private static final String INTENT_EXTRA_MAX_AGE = "com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Builds an explicit intent for this service that asks for a load of the named file. It passes
     * a max age of 0, which turns off the staleness check in loadPlaylist.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio572674_PlaylistManager.class);
        i.putExtra(INTENT_EXTRA_FILENAME, filename);
        // A max age of 0 means the saved playlist never expires
        i.putExtra(INTENT_EXTRA_MAX_AGE, 0L);
        return i;
    }

    /**
     * Static, so it outlives a single service instance and is the playlist that EXPAND and SAVE
     * act on; a successful LOAD or EXPAND replaces it.
     */
    static private Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. Nothing in this class clears it, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio572674_PlaylistManager() {
        super("Audio572674_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If a save is under way, the loader is not marked cancelled, so the save can finish while
        // the service shuts down.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null) {
                if (playlistIo.isLoading() || playlistIo.isSaving()) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is stored before any work starts, so isLoadingOrExpanding reports true
                // during the load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge =
                        intent.getLongExtra(INTENT_EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips the load entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // A cancel that arrived during the load is checked before the null result. A
                    // cancelled loader gives p == null with status still LOADING, so this branch
                    // is what records CANCELLED_LOADING.
                    if (cancelled ||
                            (playlistIo != null && playlistIo.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p == null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(INTENT_EXTRA_STATUS, status.name());
                        i.putExtra(INTENT_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    } else if (p != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so a receiver that calls
                        // getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = p;
                        i.putExtra(INTENT_EXTRA_FILENAME, filename);
                        i.putExtra(INTENT_EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist newPlaylist = null;
                String currentId = "";
                // Reads the static field once, so the whole expand works on one playlist even if
                // setLoadedPlaylist is called meanwhile.
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    currentId = currentPlaylist.id;
                    // Missing resource ids default to 0.
                    final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                    // Saving is requested only with the flag set and a filename other than "". A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel already received before expansion starts ends the intent here, with
                    // no expander created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {
                                // The four arrays come from string-array resources and are handed
                                // unchanged to addTracks.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's asset folder
                                // and modes; only the tracks are added.
                                expander.key = currentPlaylist.folder;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.context = this;
                                newPlaylist =
                                        expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation wins over a null result, so a cancelled expander reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the playlist from before expansion;
                        // loadedPlaylist is replaced with the new one only after this call.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (newPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = newPlaylist;
                            i.putExtra(INTENT_EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // Saving happens on the same worker thread, after the EXPANDED
                            // broadcast, so listeners hear of the expansion before the save
                            // outcome.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Saves whatever loadedPlaylist holds now; if nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent still goes to super, which queues it; onHandleIntent then
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the in-memory field and persists the same name. commit writes synchronously, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREFS_STATUS, s.name());
                e.commit();
            }
        }
    }

    /**
     * Returns null unless the file loads, the loader is neither cancelled nor failed, and the data
     * is fresh enough. Each failure path except cancellation records its own status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist p = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The time is taken before load, so a slow load does not count against the file's
                // age.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    long diff = now - playlistIo.timestamp;
                    // The data counts as stale only when maxAge is positive. For example, with
                    // maxAge 86,400,000 ms and a timestamp 90,000,000 ms before now, diff is
                    // 90,000,000, which is more than maxAge, so the result is STALE. A timestamp
                    // later than now gives a negative diff, which also counts as stale.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        p = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistIo.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else {
                    p = null;
                    // A cancelled load leaves the status unchanged here; the caller records
                    // CANCELLED_LOADING.
                    if (playlistIo.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                p = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                p = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Replaces playlistIo with a loader built from p. This lets onStartCommand and onDestroy reach
     * the save in progress, and onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(p);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                    // Returns after the success broadcast, so only failures fall through to the
                    // error paths below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name so receivers can tell the kind of failure, for example
     * CANCELLED_EXPANDING versus ERROR_EXPANDING. Filename and id are added only when they are
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Static accessors for the shared playlist; setLoadedPlaylist lets other code replace it
     * without going through a LOAD.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The preferences file name followed by a dot.
     */
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Each helper reads the persisted status, not the instance field, so it works from any context
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper c) {
        boolean expanding = false;
        if (readStatus(c) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(c);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(c);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }
}
