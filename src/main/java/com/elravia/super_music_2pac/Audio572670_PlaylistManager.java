package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.elravia.super_music_2pac.Playlist.PlaylistExpander;
import com.elravia.super_music_2pac.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a background thread.
 */
public class Audio572670_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.elravia.super_music_2pac.Audio572670.PlaylistManager.";
    /**
     * Extras are keyed under this prefix, which lacks the Audio572670 segment, so senders and
     * receivers of extras must use it rather than PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.elravia.super_music_2pac.PlaylistManager.";
    /**
     * The status lives in this preferences file so the static helpers can read it without a
     * running service instance.
     */
    private static final String PREFS_NAME = "com.elravia.super_music_2pac.Audio572670.PlaylistManager";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";


    /**
     * Mirrors the last value setStatus wrote to preferences; read by onDestroy on the main thread
     * and written on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    //Running tasks, kept so that they can be cancelled.
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is only ever set,
     * so it also applies to every later intent this instance handles.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance. It is replaced only after a successful load
     * or expansion, so a failure keeps the previous playlist.
     */
    private static Playlist loadedPlaylist; //The last loaded or expanded playlist

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(Playlist pl) { loadedPlaylist = pl; }

    /**
     * EXPANDING counts as saving too in isSavingOrExpanding, since an expansion may save
     * afterwards.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() { return PREFIX; }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, overriding the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio572670_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Stored values come from setStatus as
     * enum names, so valueOf can parse them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        //We don't even have to instantiate this class in order to read the status.
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS_PREF_KEY)) {
            status = PlaylistStatus.valueOf(pref.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio572670_PlaylistManager() {
        super("Audio572670_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go only to receivers in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service stops
     */
    @Override
    public void onDestroy() {
        //If we're in the process of saving, don't cancel the loader.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Not done while SAVING, so a file write in progress is not cut short.
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Handles cancellation requests as soon as they arrive, before they are queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // Cancellation is handled here, on the main thread, because a queued intent would only
            // run after the current task had finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();   //Stop right away.
            }

        }

        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Reads a playlist from a file and returns it, or null if it could not be loaded.
     * @param filename Name of the file from which to read the playlist, in the internal storage.
     * @param max_age_millisecs The maximum age of a file at which it will still be loaded.
     *                      If not positive, any age is allowed.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();

        try {
            // The time is taken before the header is read, so a slow read does not add to the
            // file's age.
            long startMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // If the header read was cancelled, this returns null and leaves the status unchanged;
            // if it failed, the status becomes ERROR_LOADING.
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = startMillis - loader.timestamp;

                // A future timestamp (negative age) also counts as stale. Example: max 86,400,000
                // ms and a file written 25 hours ago gives age 90,000,000, so it is STALE.
                if (max_age_millisecs > 0L && (age < 0L || age > max_age_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);
                // FRESH is set, and the service is told, before onHandleIntent broadcasts the
                // result.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            // This must be caught before IOException, which it extends.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }




    /**
     * Saves a playlist to a file.
     * @param playlist Playlist to save.
     * @param filename Name of the file in which to save the playlist, in the internal storage.
     */
    private void savePlaylist( Playlist playlist, String filename)
    {
        // A null or empty filename or a missing playlist fails without touching the loader. A null
        // filename is left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        //Instantiate a loader with the playlist that we want to save.
        loader = new PlaylistLoader(playlist);

        try {
            loader.save( this, filename);

            //Broadcast the fact that the playlist was successfully saved
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }


    //------------------------------------------------------------------------------------------ Events

    /**
     * Handler for compute task. Executed in the worker thread.
     * @param workerIntent Intent containing information on the action to perform
     */
    @Override
    protected void onHandleIntent(Intent workerIntent) {

        if (workerIntent != null) {
            final String action = workerIntent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = workerIntent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // 86,400,000 ms is 24 × 60 × 60 × 1000. It applies only when the extra is absent.
                final long max_age_millisecs = workerIntent.getLongExtra(
                        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); //Default is one day

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist( filename, max_age_millisecs);

                // Cancellation takes precedence over a loaded result, so no LOADED broadcast is
                // sent even if pl is non-null.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //Broadcast the event, whether or not the playlist was successfully loaded.
                if (pl != null)
                {
                    //Broadcast the fact that the playlist was successfully loaded
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so receivers calling getLoadedPlaylist see this
                    // playlist.
                    loadedPlaylist = pl;
                    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", pl.id);
                    broadcastManager.sendBroadcast(intent);
                }
                else {
                    //Broadcast the fact that the playlist was not loaded.
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading failed, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                }

            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                //The playlist to expand
                Playlist old_playlist = Audio572670_PlaylistManager.loadedPlaylist;
                Playlist new_playlist = null;
                String playlist_id = null;
                String[] playlist_files = null;
                String[] playlist_titles = null;
                String[] playlist_descriptions = null;
                String[] playlist_track_types = null;
                boolean save_after_expanding = false;
                String filename = "";

                if (old_playlist != null)
                {
                    playlist_id = old_playlist.id;

                    // All four resource ids must name string arrays; 0 is not a valid resource id
                    // for getStringArray.
                    int playlist_files_res_id = workerIntent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int playlist_titles_res_id = workerIntent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int playlist_descriptions_res_id = workerIntent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int playlist_track_types_res_id = workerIntent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    filename = workerIntent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    save_after_expanding = "".equals(filename) ? false :
                            workerIntent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

                    //Check whether the action was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, old_playlist.id);
                        return;
                    }

                    //If the playlist got loaded before.
                    else if (old_playlist != null) {

                        //Get resources
                        Resources resources = getResources();
                        if (resources != null) {

                            expander = new PlaylistExpander(old_playlist.id,
                                    old_playlist.title);

                            if (expander != null) {
                                //Get resources
                                playlist_files = resources.getStringArray(playlist_files_res_id);
                                playlist_titles = resources.getStringArray(playlist_titles_res_id);
                                playlist_descriptions = resources.getStringArray(playlist_descriptions_res_id);
                                playlist_track_types = resources.getStringArray(playlist_track_types_res_id);

                                //Copy the old playlist's asset folder and modes
                                expander.key = old_playlist.folder;
                                expander.shuffleMode = old_playlist.shuffleMode;
                                expander.repeatMode = old_playlist.repeatMode;
                                expander.context = this;

                                //Create a new expanded playlist
                                new_playlist = expander.addTracks(playlist_files, playlist_titles,
                                        playlist_descriptions, playlist_track_types).build();
                            }

                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                //If the expansion was cancelled, report it as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }

                //Broadcast the event, whether or not the playlist was successfully expanded.
                if (new_playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is given the old playlist, before loadedPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(old_playlist);

                    //Broadcast the fact that the playlist was successfully expanded
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = new_playlist;
                    intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", new_playlist.id);
                    broadcastManager.sendBroadcast(intent);

                    // Saving runs after the EXPANDED broadcast, so the status then goes through
                    // SAVING to SAVED or ERROR_SAVING.
                    if (save_after_expanding) {
                        savePlaylist(new_playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }


            }

            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded; the intent supplies only
                // the filename.
                Playlist old_playlist = Audio572670_PlaylistManager.loadedPlaylist;
                String filename = workerIntent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(old_playlist, filename);

            }

            else if (ACTION_CANCEL.equals(action)) {
                //ACTION_CANCEL is handled in onStartCommand.
            }


        }
    }

    private void setStatus( PlaylistStatus status) {

        this.status = status;

        //Write status to the preferences's file so that it can be read
        //even when the service is not running.
        SharedPreferences pref = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if( editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value as soon
                // as this returns. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id) {

        //Broadcast the fact that there was an error during loading, expanding or saving.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so setStatus must be called before this.
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
