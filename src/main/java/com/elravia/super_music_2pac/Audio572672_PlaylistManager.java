/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step sets a status that is kept in a
 * volatile field and also committed to private shared preferences, so other components can query
 * progress through readStatus and the isXxx helpers. The loaded or expanded playlist is kept in a
 * static field, which later EXPAND and SAVE requests use as their input. Cancel intents are caught
 * in onStartCommand on the main thread, which marks the running loader or expander as cancelled;
 * onHandleIntent checks those flags once the work returns.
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

public class Audio572672_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with this prefix; the extra keys use a different prefix
     * without the Audio572672 segment.
     */
    private static final String ACTION_PREFIX = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.";
    private static final String ACTION_LOAD = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elravia.super_music_2pac.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_NAME = "com.elravia.super_music_2pac.Audio572672.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86400000 ms, one day. It applies only when a LOAD intent lacks the
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_IN_MILLISECS = 86400000L;

    /**
     * Static, so it outlives any one service instance in the process; it is replaced after each
     * successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or change
     * these while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared here, so once true it stays true for this
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Starts as UNKNOWN; setStatus keeps it in step with the persisted copy that broadcastError
     * and NOT_LOADED broadcasts report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio572672_PlaylistManager() {
        super("Audio572672_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio572672_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because its test needs
        // maxAge > 0, so data of any age is accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the loader was cancelled or failed, or when the data is stale or cannot be
     * read. For a failure or stale, missing or unreadable data the status records why; after a
     * cancel it stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        // Each load makes a new loader and stores it in the field, so a cancel from onStartCommand
        // reaches the loader now running.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before the load so the age is measured from when the load began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled loader leaves the status as LOADING and returns null; onHandleIntent
                // then spots the cancel and reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;

                    // Example: with maxAge 86400000 and a timestamp 3600000 ms before now, the age
                    // is 3600000 and the data is fresh. A timestamp in the future gives a negative
                    // age and also counts as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistLoader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent updates currentPlaylist and
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status, so it works from any component with a ContextWrapper, even while
     * this service is not running. It returns UNKNOWN when no status has been stored; valueOf
     * throws if the stored text is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String s;

        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            s = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, or a null or empty filename, skips to ERROR_SAVING with an error broadcast.
     * A successful save returns early, so the error tail runs only on invalid input or an
     * IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field so a cancel or onDestroy can reach the save in
            // progress.
            playlistLoader = new Playlist.PlaylistLoader(p);
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the value synchronously on the calling thread, the worker thread for
     * onHandleIntent. So the value is stored before any broadcast that follows, and a receiver
     * calling readStatus sees the new state.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_STATUS, status.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so callers must set the failure status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they reflect the last
     * state written by any instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return ( status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);

        return ( status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast in onHandleIntent uses it, and onCreate runs before any
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not marked cancelled; otherwise a loader that
        // is loading or saving is set to CANCELLED.
        if (status != PlaylistStatus.SAVING) {

            if (playlistLoader != null) {
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }

        }

        if (playlistExpander != null) {
            // An expander that is pending or running is cancelled whatever the status is.
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String action;
        String filename;
        Playlist playlist = null;
        long maxAgeMillis;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is used only when the extra is missing; createLoadIntent always
                // sends 0.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel sources wins, even if loadPlaylist returned a
                    // playlist, which is then discarded.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {


                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(i);
                        }

                    } else {

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }

                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on the current playlist; with none, it falls to ERROR_EXPANDING
                // with no id.
                Playlist oldPlaylist = getCurrentPlaylist();
                String playlistId = null;

                if (oldPlaylist != null) {

                    playlistId = oldPlaylist.id;

                    Resources r;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty check, so save can be true; savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                    // A cancel that arrived before expansion started stops the request here,
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;

                    } else if (oldPlaylist != null && (r = getResources()) != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;

                        // The expander is stored in the field so onStartCommand or onDestroy can
                        // cancel it while addTracks runs.
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

                        if (playlistExpander != null) {

                            files = r.getStringArray(filesResId);
                            titles = r.getStringArray(titlesResId);
                            descriptions = r.getStringArray(descriptionsResId);
                            trackTypes = r.getStringArray(trackTypesResId);

                            // Copies the old playlist's asset folder and modes; the expanded
                            // playlist keeps the same id and title through the constructor.
                            playlistExpander.key = oldPlaylist.folder;
                            playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                            playlistExpander.repeatMode = oldPlaylist.repeatMode;
                            playlistExpander.context = this;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

                        }
                    }

                    // A second check catches a cancel that arrived while the tracks were being
                    // added.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the old playlist, since currentPlaylist is not yet
                        // replaced.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(i);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                playlist = getCurrentPlaylist();

                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);


            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is busy on the worker
     * thread. The super call still queues the cancel intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service, which leads to onDestroy and its own loader and expander
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
