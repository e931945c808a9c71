/*
 * Runs playlist requests (load from a file, expand with tracks from string-array resources, save
 * to a file) one at a time on the IntentService worker thread and reports each outcome as a local
 * broadcast. The latest playlist lives in a static field shared across service instances: a
 * successful load or expand replaces it, and expand and save read it, so one of those must have
 * set it first. Every step records a status both in memory and in shared preferences, where the
 * static query helpers read it back. Cancel requests are caught in onStartCommand on the main
 * thread and set volatile flags that the worker checks between steps.
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the current playlist
 * on a separate handler thread and reports the outcome through local broadcasts.
 */
public class Audio572671_PlaylistManager extends IntentService {

    /**
     * Actions, broadcasts and getActionPrefix all derive from this prefix, so receivers can match
     * broadcasts by it.
     */
    private static final String PREFIX = "com.elravia.super_music_2pac.Audio572671.PlaylistManager.";

    private static final String ACTION = PREFIX + "action.";

    private static final String ACTION_LOAD = ACTION + "LOAD";
    private static final String ACTION_EXPAND = ACTION + "EXPAND";
    private static final String ACTION_SAVE = ACTION + "SAVE";
    private static final String ACTION_CANCEL = ACTION + "CANCEL";

    private static final String BROADCAST = PREFIX + "broadcast.";

    private static final String ACTION_LOADED = BROADCAST + "PLAYLIST_LOADED";
    private static final String ACTION_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = BROADCAST + "PLAYLIST_SAVED";

    private static final String ACTION_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = BROADCAST + "ERROR";

    /**
     * Extra keys use their own prefix; receivers must read results with exactly these keys.
     */
    private static final String EXTRA = "com.elravia.super_music_2pac.PlaylistManager.extra.";
    private static final String EXTRA_STATUS = EXTRA + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is visible to the static accessors.
     */
    static private Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * These three are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio572671_PlaylistManager() {
        super("Audio572671_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, whereas an intent lacking the
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio572671_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * stored timestamp is young enough; otherwise returns null with STALE, NOT_FOUND or
     * ERROR_LOADING stored. Example with the default 86,400,000 ms: a timestamp 90,000,000 ms
     * before the start gives age 90,000,000 > 86,400,000, so STALE; a timestamp later than the
     * start gives a negative age, also STALE unless maxAgeMillis <= 0.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // Taken before reading, so the age is measured from when the load began, not from
                // when it finished.
                long timeBeforeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = timeBeforeMillis - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        errorStatus = PlaylistStatus.STALE;
                        playlist = null;
                    }
                } else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // If the loader reports cancelled without throwing, errorStatus stays null and the
            // stored status is left as it was.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that is not a PlaylistStatus
     * constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file and the "STATUS" key must match those written by setStatus.
        SharedPreferences statusPrefs = wrapper.getSharedPreferences("com.elravia.super_music_2pac.Audio572671." + "PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static public String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-empty filename and a non-null playlist; otherwise it stores ERROR_SAVING and
     * broadcasts an error without saving. The playlist is wrapped in a fresh loader, which also
     * becomes the loader that onDestroy and cancel see.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (filename != null && !"".equals(filename) && playlist != null) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                success = true;
                // SAVED is stored before the broadcast, so a receiver calling getStatus sees it.
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (success) {
                Intent intent = new Intent();
                intent.setAction(ACTION_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } else {
                // Status must be set before broadcastError, which copies the in-memory status into
                // EXTRA_STATUS.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so callers outside the
     * service can use them.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * In-memory copy read by broadcastError and the not-loaded broadcast; setStatus must run
     * before either.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Keeps the status in memory and persists it so other components can query it
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences("com.elravia.super_music_2pac.Audio572671." + "PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor ed = statusPrefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before the following
                // broadcast is sent.
                ed.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is marked cancelled, except while the status is SAVING, so a
        // running save is not interrupted on teardown.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored first so isLoadingOrExpanding reports true while the file is read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long defaultMaxAgeMillis = 1000L * 3600L * 24L; // one day
                // Without the extra the limit is 1000 × 3600 × 24 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillis);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading finishes and wins even if a playlist
                    // came back; the status is overwritten with CANCELLED_LOADING and
                    // currentPlaylist stays as it was.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // gets this playlist unless a later request replaced it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS tells the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds on the current playlist; the four resource ids default to 0
                // when absent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    final String baseId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and then stores ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The cancel flag is checked only once before expanding; this path returns
                    // without broadcasting anything else.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the base id and title, and takes the asset
                            // folder and the modes from the current playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files, titles, descriptions, trackTypes;

                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no string-array resource, including the default 0, and
                                // nothing here catches it.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistExpander builder = expander;
                                builder.key = playlist.folder;
                                builder.shuffleMode = playlist.shuffleMode;
                                builder.repeatMode = playlist.repeatMode;
                                // The builder gets this service as its context, along with the
                                // folder and modes copied above.
                                builder.context = this;
                                expandedPlaylist = builder.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // A cancel that arrives during the build takes precedence over a null or built
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist that was expanded from;
                        // currentPlaylist then switches to the result.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the expanded broadcast on the same worker thread, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored here and again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio572671_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this queued intent is reached, which may
                // be one that an earlier expand produced.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread so it takes effect at once instead of waiting behind
            // queued intents. cancelled is never cleared in this class, so later intents handled
            // by this same instance still see it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still active.
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
