/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast that carries a filename, a playlist id or a status
 * name. A successfully loaded or expanded playlist is kept in a static field, so expand and save
 * requests act on whatever the last successful load or expand left there; a load therefore has to
 * come before an expand or save. Every step writes its PlaylistStatus both to a volatile field and
 * to private SharedPreferences, which the static readStatus helpers read from any Context. Cancel
 * requests bypass the queue: onStartCommand marks the running loader or expander as cancelled, and
 * the worker checks those marks after each long step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio572669_PlaylistManager extends IntentService {
    
    /**
     * IntentService needs a name for its worker thread; it is passed straight to the superclass.
     */
    public Audio572669_PlaylistManager() {
        super("Audio572669_PlaylistManager");
    }
    
    // Playlist being managed
    
    private static Playlist currentPlaylist;
    
    /**
     * currentPlaylist is static, so it survives after the service stops and is what the next
     * expand or save request starts from; it is null until a load or expand succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Replaces the playlist that later ACTION_EXPAND and ACTION_SAVE requests will act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    // PlaylistManager actions
    
    /**
     * Load the playlist stored under this filename.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    // PlaylistManager action arguments
    
    public static final String ARG_FILENAME = "com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME",
            ARG_MAX_AGE_MILLISECS = "com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS",
            ARG_TITLES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID",
            ARG_FILES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID",
            ARG_DESCRIPTIONS_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            ARG_TRACK_TYPES_RES_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Read only for ACTION_EXPAND; when true, the expanded playlist is saved to ARG_FILENAME once
     * expansion succeeds.
     */
    public static final String  ARG_SAVE_AFTER_EXPANDING = "com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // PlaylistManager broadcast events
    
    public static final String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED
                    = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED
                    = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_NOT_LOADED
                    = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR_OCCURRED
                    = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Returns the prefix shared by the PlaylistManager actions and broadcasts.
     *
     * @return - prefix string for PlaylistManager actions
     */
    public static String getActionPrefix() {
        // The prefix ends in a dot, so ACTION_LOAD becomes
        // "com.elravia.super_music_2pac.Audio572669.PlaylistManager.action.LOAD". The static
        // fields above can call this during class initialization because it reads no static state.
        // The ARG_ extras use a different, fixed prefix and do not depend on this method.
        return "com.elravia.super_music_2pac.Audio572669.PlaylistManager".concat(".");
    }
    
    // PlaylistManager broadcast event arguments
    
    public static final String ARG_STATUS = "com.elravia.super_music_2pac.PlaylistManager.extra.STATUS",
            ARG_PLAYLIST_ID = "com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID";
    
    // Playlist loading/expanding state
    
    // Persistent value of Playlist status, readable from any Context
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet, for example before the first
        // request.
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        
        // Uses the same preferences file and "STATUS" key that setStatus writes, so the two must
        // change together.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.elravia.super_music_2pac.Audio572669.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The stored string must be a PlaylistStatus name, as setStatus writes it; valueOf
            // throws IllegalArgumentException for any other text.
            savedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return savedStatus;
    }
    
    // True if Playlist currently being expanded
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    // True if Playlist currently being loaded or expanded
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // These checks read the persisted value rather than the status field, so they work from an
        // Activity or any other Context that has no reference to the running service.
        PlaylistStatus savedStatus = readStatus(context);
        return savedStatus == PlaylistStatus.LOADING
                || savedStatus == PlaylistStatus.EXPANDING;
    }
    
    // True if Playlist currently being saved/expanded
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        // SAVING is written both at the start of ACTION_SAVE and inside savePlaylist, so a plain
        // save and a save after expanding both report true here.
        return savedStatus == PlaylistStatus.SAVING
                || savedStatus == PlaylistStatus.EXPANDING;
    }
    
    // Current loading/expansion in progress
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker assigns it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by ACTION_EXPAND and left in place afterwards, so later cancellation checks in this
     * instance still see it.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    // Set once a cancel request has been received
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, before any intent is delivered; every result and error broadcast goes
     * through it, so none of them leave this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    // Create intent to load a Playlist and write the filename and max age to it
    
    static Intent createLoadIntent(Context context, String filename) {
        // Naming the component class makes the intent explicit, so it is delivered to this
        // service.
        Intent i = new Intent(ACTION_LOAD, /* data = */ null, context, Audio572669_PlaylistManager.class);
        i.putExtra(ARG_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the freshness check, so a playlist loaded from
        // this intent is never reported STALE. Without this extra, onHandleIntent falls back to
        // one day.
        i.putExtra(ARG_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    
    // Save the Playlist to the given file.
    
    private void savePlaylist(Playlist playlistToSave, String savedPlaylistFilename) {
        // A null playlist or a null or empty filename skips the write and goes straight to
        // ERROR_SAVING below.
        if (playlistToSave != null && savedPlaylistFilename != null && "".equals(savedPlaylistFilename) == false) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, so onStartCommand and onDestroy also see the
            // loader during a save.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            try {
                loader.save(this, savedPlaylistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent dataIntent = new Intent();
                dataIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                dataIntent.putExtra(ARG_FILENAME, savedPlaylistFilename);
                localBroadcastManager.sendBroadcast(dataIntent);
                
                // Returning here skips the error report below. That report is reached only from a
                // failed guard or an IOException.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Status is set before broadcastError because that method copies the status field into the
        // broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(savedPlaylistFilename, /* playlistId = */null);
    }
    
    // Record status value in storage that any Context can read.
    private void setStatus(PlaylistStatus statusToSet) {
        // The volatile field serves broadcastError and onDestroy in this instance; the preferences
        // copy serves readStatus everywhere else.
        status = statusToSet;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.elravia.super_music_2pac.Audio572669.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", statusToSet.name());
                // commit writes synchronously, so the value is stored before the worker moves on,
                // and a readStatus call made afterwards sees it.
                editor.commit();
            }
        }
    }
    
    // Broadcast error status of the current filename being loaded or expanded
    private void broadcastError(String filename, String playlistId) {
        Intent dataIntent = new Intent();
        dataIntent.setAction(BROADCAST_ERROR_OCCURRED);
        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which operation failed only from this status name, such as ERROR_SAVING
        // or CANCELLED_EXPANDING, since the filename or id may be absent.
        dataIntent.putExtra(ARG_STATUS, status.name());
        if ((filename != null)) {
            dataIntent.putExtra(ARG_FILENAME, filename);
        }
        if ((playlistId != null)) {
            dataIntent.putExtra(ARG_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(dataIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled, so a save in progress is left
        // to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expander that is running or pending is cancelled so its work stops when the service
        // goes away, for example after stopSelf from a cancel request.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent; it is ignored.
        if (intent == null) {
            return;
        }
        
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so even a bad request shows up
            // briefly as loading in readStatus.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(ARG_FILENAME);
            // One day by default
            long maxAge = intent.getLongExtra(ARG_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
            // A null or empty filename ends as ERROR_LOADING with an error broadcast, in which the
            // filename extra is then absent or empty.
            if ("".equals(filename) || filename == null) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, /* playlistID = */ null);
                return;
            }
            
            Playlist newPlaylist = loadPlaylist(filename, maxAge);
            
            // Cancellation wins over any loaded result. The flag from onStartCommand, a cancelled
            // loader or an expander left cancelled by an earlier expand each turn the outcome into
            // CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, /* playlistID = */ null);
                return;
            }
            
            // A null result carries the status loadPlaylist left behind: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (newPlaylist == null) {
                Intent dataIntent = new Intent();
                dataIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                dataIntent.putExtra(ARG_STATUS, status.name());
                dataIntent.putExtra(ARG_FILENAME, filename);
                
                localBroadcastManager.sendBroadcast(dataIntent);
                return;
            }
            
            if (newPlaylist != null) {
                Intent dataIntent = new Intent();
                dataIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // The new playlist replaces the shared one before receivers hear of it, so a
                // receiver that calls getCurrentPlaylist gets the loaded playlist.
                currentPlaylist = newPlaylist;
                
                dataIntent.putExtra(ARG_FILENAME, filename);
                dataIntent.putExtra(ARG_PLAYLIST_ID, newPlaylist.id);
                localBroadcastManager.sendBroadcast(dataIntent);
            }
            return;
            
        } else {
            if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is the value that isExpanding and the two combined checks look for
                // while this branch runs.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Characteristics of source playlist
                Playlist sourcePlaylist = currentPlaylist;
                
                // Expansion needs an earlier successful load or expand; with no current playlist
                // it fails with no filename or id in the broadcast.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // Characteristics of source playlist
                String sourcePlaylistID = sourcePlaylist.id;
                // The four IDs default to 0 when missing, and each is resolved with getStringArray
                // below, so callers need to supply all four.
                int sourceTitlesResID = intent.getIntExtra(ARG_TITLES_RES_ID, 0);
                int sourceFilesResID = intent.getIntExtra(ARG_FILES_RES_ID, 0);
                int sourceDescriptionsResID = intent.getIntExtra(ARG_DESCRIPTIONS_RES_ID, 0);
                int sourceTrackTypesResID = intent.getIntExtra(ARG_TRACK_TYPES_RES_ID, 0);
                
                // Characteristics of destination playlist file to save
                String destinationPlaylistFilename = intent.getStringExtra(ARG_FILENAME);
                boolean saveAfterExpand = false;
                // A null filename also passes this test, so the flag is still read; savePlaylist
                // then rejects the null name with ERROR_SAVING after the expansion succeeds.
                if ("".equals(destinationPlaylistFilename) == false) {
                    saveAfterExpand = intent.getBooleanExtra(ARG_SAVE_AFTER_EXPANDING, /* defaultValue = */ false);
                }
                
                // Temporary holder for playlist being accumulated
                Playlist expandedPlaylist = null;
                
                // Expand the playlist
                if (cancelled) {
                    // A cancel received before expansion starts stops here, before any resources
                    // are read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else if (sourcePlaylist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        expandedPlaylist = null;
                    } else {
                        // The new expander is stored in the field before the slow work, so a
                        // cancel arriving on the main thread during addTracks or build can reach
                        // it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander == null) {
                            expandedPlaylist = null;
                        } else {
                            String[] titles = resources.getStringArray(sourceTitlesResID);
                            String[] files = resources.getStringArray(sourceFilesResID);
                            String[] descriptions = resources.getStringArray(sourceDescriptionsResID);
                            String[] trackTypes = resources.getStringArray(sourceTrackTypesResID);
                            // The source playlist's folder, shuffle mode and repeat mode are
                            // copied into the expander before the tracks are added.
                            expander.key = sourcePlaylist.folder;
                            expander.shuffleMode = sourcePlaylist.shuffleMode;
                            expander.repeatMode = sourcePlaylist.repeatMode;
                            expander.context = this;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during building ends as CANCELLED_EXPANDING even when build returned a
                // playlist, and that playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, /* playlistId = */ sourcePlaylistID);
                    return;
                }
                
                // Update status based on progress so far
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told about the expansion before the current playlist is
                    // replaced below.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    
                    if (expandedPlaylist != null) {
                        Intent dataIntent = new Intent();
                        dataIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        dataIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Later ACTION_SAVE or ACTION_EXPAND requests now work on the expanded
                        // playlist.
                        currentPlaylist = expandedPlaylist;
                        dataIntent.putExtra(ARG_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(dataIntent);
                    }
                    
                    // Optionally save the expanded playlist to the requested file
                    if (saveAfterExpand) {
                        // The save runs after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR_SAVING
                        // error.
                        savePlaylist(expandedPlaylist, destinationPlaylistFilename);
                    }
                    
                } else {
                    // Reached when getResources returned null or build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, /* playlistId = */ sourcePlaylist.id);
                }
                return;
            } else {
                if (ACTION_SAVE.equals(action)) {
                    // savePlaylist sets SAVING again and then moves to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra(ARG_FILENAME));
                    return;
                } else {
                    if (ACTION_CANCEL.equals(action)) {
                        // Handled in onStartCommand() so it takes effect while another intent is still being processed
                        return;
                    }
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect at once instead
        // of waiting behind the queued requests.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && ACTION_CANCEL.equals(action)) {
            // The flag is never cleared, so it stays set for the rest of this service instance's
            // life.
            cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running.
            stopSelf();
        }
        // The superclass still queues the cancel intent; onHandleIntent returns on it without
        // doing anything.
        return super.onStartCommand(intent, flags, startId);
    }
    
    // Load the playlist given by the name
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader is made for each load and stored in the field, so a cancel can mark it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that reports cancelled or failed yields null. onHandleIntent then
                // reports the cancellation; a failure ends as ERROR_LOADING.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                
                // Check if the playlist is still fresh.
                long playlistAge = currentTimeMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                // FRESH is recorded only after createPlaylist returns, and AudioService is told
                // about the new playlist before onHandleIntent broadcasts it.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            
            } catch (FileNotFoundException fnfe) {
                // A missing file becomes NOT_FOUND with a null result, which onHandleIntent
                // reports as PLAYLIST_NOT_LOADED rather than as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Stays null on every path except a fresh, uncancelled load that succeeded.
        return playlist;
    }
}
