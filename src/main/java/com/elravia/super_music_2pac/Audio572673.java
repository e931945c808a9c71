/*
 * Runs a music screen that lists a playlist built from the app's track resource arrays. Playback
 * goes through a bound AudioService and downloads go through a bound AudioCacheService. When the
 * track types make the list expandable, Audio572673_PlaylistManager loads, expands and saves it,
 * handing results back through a static slot plus local broadcasts that PlaylistManagerReceiver
 * applies; otherwise onCreate builds the list directly. onStart binds both services and registers
 * three receivers, onStop undoes all of it, and player broadcasts in between keep the seek bar,
 * times, title and play/pause buttons current. Shuffle and repeat choices live in shared
 * preferences and are copied into the screen's and the service's playlist, while context menu
 * actions show track info, share text, manage cache entries or set a ringtone after a
 * write-settings and storage permission chain.
 */
package com.elravia.super_music_2pac;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and is passed to the PlaylistAdapter
 * as its item-click and context-menu listener in refreshAdapter.
 */
public class Audio572673 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /*
     * Member variables.
     */
    int appNameId = -1;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with R.string.no_track to decide whether to blank or replace the title, and it is
     * saved as "StatusText" so onCreate can restore the title after recreation.
     */
    private String statusText;

    private static boolean enabled = true;


    /**
     * Started each time the cache service connects and cancelled then cleared in onStop, so a sync
     * does not keep running after the screen has unbound its services.
     */
    private CacheSyncTask cacheSyncTask;
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572673_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * True while the track info dialog (id 2) is meant to be showing. showTrackInfo sets it before
     * showDialog(2) because onPrepareDialog fills nothing while it is false, and the dialog's OK
     * and cancel listeners clear it. It survives recreation and, when restored true for an
     * expandable list, makes onCreate request the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * The info fields here are the text behind the track info dialog. fillShoutcastInfo writes
     * them and onPrepareDialog reads them; a null or empty value hides that section's heading,
     * divider and text. All six are saved and restored across recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is set before
     * showDialog(3), read by onPrepareDialog to pick a loader, and cleared when the info arrives,
     * loading fails or the dialog is cancelled. A non-null value is parcelled on save so onCreate
     * knows a fetch was in flight.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; null when no fetch is running.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because it is written from the info loader's callback and read elsewhere. Holds the
     * stream url last reported through Audio572673_StreamInfoListener.onError; isNewUrl compares against it.
     */
    volatile String lastFailedUrl;


    /*
     * Create an inner class which extends BroadCastReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /*
         * Override the onReceive() method to capture intents
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Every broadcast is dropped while the service is unbound or holds a list other than
            // this screen's, so playback of another list does not change this control bar.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.elravia.super_music_2pac.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.elravia.super_music_2pac.extra.STATE");
                intent.getIntExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws if it is
                // missing or unknown.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A track is loading: show its title, switch to the pause button, stop any
                    // paused-state blinking and put progress back at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked unless it already reads R.string.no_track, so an
                    // explicit no-track message stays visible after a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi rereads duration and position and schedules the one-second
                    // progress updates while the service reports playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and makes the elapsed time blink until another
                    // state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can reflect the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position is in the same units as the seek bar's maximum, which
                // refreshPlaybackUi sets from getDuration, and TimeFormat renders the same value
                // for the elapsed label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elravia.super_music_2pac.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.elravia.super_music_2pac.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown as is, except while the service is stopped: then it is
                // blanked unless the title already reads no_track. Example: a stopped service
                // sending "Song" while the title reads "Song" leaves "", and null or "" becomes
                // R.string.no_track.
                if (text != null && text.length() != 0) {

                    if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED".equals(intentAction)) {

            } else if ("com.elravia.super_music_2pac.broadcast.ERROR".equals(intentAction)) {
                // A player error replaces the title text; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.elravia.super_music_2pac.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks there prevent registering the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /*
     * Create an inner class which extends BroadCastReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /*
         * Override the onReceive() method to capture intents
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

                return;
            }

            if ("com.elravia.super_music_2pac.SetRingtoneService.ERROR".equals(intentAction)) {

                return;
            }
        }
    }
    private PlaylistManagerReceiver playlistReceiver;

    /*
     * Create an inner class which extends BroadCastReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /*
         * Override the onReceive() method to capture intents
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before this.playlist is replaced, because it compares the service's
                // list with the old one: true when the service is bound and has no list or holds
                // this same list.
                boolean playlistServiceUpdateNeeded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored shuffle and repeat choices are read first and forced onto the loaded
                // list, so the modes the file held are overridden by the user's current
                // preference.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot rather than in the intent, so the
                // playlist is read from there.
                Playlist loadedPlaylist = Audio572673_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the loaded list here, which syncServicePlaylist
                    // relies on when it compares the service's list with it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager's SAVE action.
                    savePlaylist();
                    // When flagged, the service gets the new list and a zero error count whatever
                    // syncServicePlaylist decided.
                    if (playlistServiceUpdateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Controls are redrawn for the new list, and a paused service holding it gets
                    // the blinking elapsed time back.
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }

                }

                return;
            } else if ("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
            // No usable saved list was reported, so one is built from the track resources.
            expandPlaylist();
            return;
        } else if ("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
            // Same hand-over as PLAYLIST_LOADED, except that nothing is saved here, because the
            // expand request already asked the manager to save after expanding, and the refresh
            // spinner is stopped.
            boolean playlistServiceUpdateNeeded = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio572673_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                refreshAdapter();
                updateModeIcons();
                if (playlistServiceUpdateNeeded) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                }
            }

            stopRefreshAnimation();
            return;
        } else if ("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {

            return;
        } else if ("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
            // The STATUS extra must name a PlaylistStatus. Only an expanding error needs action,
            // which is ending the spinner started by expandPlaylist.
            String status = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS");
            if (status != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:

                        return;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                }

            }
        }   }
    }

    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it while the
     * dialog shows, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    /**
     * Created first thing in onCreate; onStart and onStop use it to register and unregister the
     * three receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /* Track the current playlist. */
    private Playlist playlist;
    /**
     * When set, refreshAdapter or onServiceConnected starts track 0, whichever first runs with
     * both a playlist and a bound service; onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * Track to start on launch, read from the "AutoPlayTrack" extra only on a fresh start; -1
     * means none. It takes precedence over autoPlayPending and is reset to -1 after the first
     * attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * True when Playlist.isExpandable accepts the track resources. Such a list goes through the
     * playlist manager for load, expand and save, while any other list is built directly in
     * onCreate.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and always null when refreshNeeded
     * is false.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can start it once the refresh item is found; saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept; onCreate derives it from playlistExpandable.
     */
    private boolean refreshNeeded;

    private AudioCacheController audioCacheController;
    /**
     * With preferences available, the result comes from the stored PLAYLIST_MODE name, defaulting
     * to SEQUENTIAL when nothing is stored. The playlist, the service and a SEQUENTIAL default are
     * consulted in that order only when no mode was found. A stored name must match a ShuffleMode
     * constant, since valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the REPEAT_MODE key, defaulting to OFF, with the same
     * fallback order and the same rule that a stored name must match a constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        android.view.MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                android.view.MenuItem shuffleItem =
                        shuffleSubmenu.findItem(
                                shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        android.view.MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();

            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                // OFF and any unexpected value both check the off item.
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                android.view.MenuItem repeatItem = repeatSubmenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter on the first call, with this activity as context and as both listeners;
     * later calls only swap the playlist in. It then restores the scroll position saved by
     * savePlaybackState and, when a playlist and the service are both present, handles pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio572673));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Activity-scoped preferences, a different file from getAppPreferences; savePlaybackState
        // writes "listIndex" here.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            // The && binds tighter than ||, so playback starts when the service is stopped, or
            // when it is paused on some other list. Example: paused on this same list, nothing is
            // started and the user's paused track is kept.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not playback started, so the launch request is tried once.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing to start.
                if (!autoPlayPending) {
                    return;
                }

                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, so the choices are shared by
     * any code opening the same file name.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.elravia.super_music_2pac.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, so refreshAdapter can
     * scroll back to it, plus the playlist's player state and current index. commit writes
     * synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The spinner is the refresh item's expanded action view; before onCreateOptionsMenu has found
     * that item, the request is only recorded in progressPending.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending too, so a stop before the menu exists also cancels the deferred
     * start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    /**
     * Returns the lower-cased type label with "_event" appended, that is "audio_event".
     */
    private static String getEventName() {
        String activityName = "Audio".toLowerCase();
        String eventName = activityName + "_event";

        return eventName;
    }

    /**
     * The manager reads the playlist from its static slot, not from the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.elravia.super_music_2pac.Audio572673.PlaylistManager.action.SAVE",
                null,
                this,
                Audio572673_PlaylistManager.class);

        playlistIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572673_playlist.json");
        Audio572673_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass
     * one day, or 0 from onCreate when track info was showing or pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("com.elravia.super_music_2pac.Audio572673.PlaylistManager.action.LOAD",
                null,
                this,
                Audio572673_PlaylistManager.class);

        playlistIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572673_playlist.json");
        playlistIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Builds an empty playlist shell carrying the key, the current modes and this class name,
     * parks it in the manager's static slot, and asks the manager to fill it from the four track
     * resource arrays and save it afterwards. A PLAYLIST_EXPANDED or an expanding ERROR broadcast
     * ends the spinner started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.elravia.super_music_2pac.Audio572673.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio572673_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio572673/playlist_1012574_879380_572673";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();

        Audio572673_PlaylistManager.setCurrentPlaylist(newPlaylist);
        playlistIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572673_track_files);
        playlistIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572673_track_titles);
        playlistIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572673_track_descriptions);
        playlistIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572673_track_types);
        playlistIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572673_playlist.json");
        playlistIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Play, pause and stop send the matching action to the bound service and do nothing while it
     * is unbound. Prev and next fall back to moving the local selection when this list is not the
     * one playing, and the two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {
        Intent serviceIntent;
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // Play first makes this screen's list the service's list with a cleared error count,
            // then asks it to play the current index, or index 0 without a playlist.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

            serviceIntent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
            startService(serviceIntent);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            serviceIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(serviceIntent);
            return;
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            serviceIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(serviceIntent);
            return;
        } else if (id == R.id.prev) {
            // While this list is playing, the service moves to the previous track. Otherwise only
            // the local selection moves and rows are redrawn, and with no playlist the user gets
            // an error toast.
            if (isPlayingPlaylist()) {
                serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
                return;
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any non-sequential mode counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Context menu items carry the track index as item id and the action as group id (see
     * onCreateContextMenu). Groups 1 to 3 double as permission request codes and map to ringtone,
     * notification and alarm sounds.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        /* Make sure the menu item was not recycled and therefore invalid. */
        int trackIndex = menuItem.getItemId();
        // Item id -1 cannot be a track, so such items go to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        Intent intent = null;
        Intent serviceIntent;
        // Every break below ends at the final return true; only id -1 and unknown groups reach the
        // superclass.
        switch (groupId) {
            case 1:
                // Groups 1 to 3 share one flow. With write access to system settings the storage
                // step runs at once; otherwise the user is first sent to the write-settings
                // screen, and onActivityResult resumes with the remembered code and track.
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }

                    return true;
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }

                    return true;
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }

                    return true;
                }

                break;

            case 4:
                // Shares the item's now-playing text as plain text through ACTION_SEND; a missing
                // playlist or item shows a toast instead.
                if (shareEnabled) {
                    AudioItem audioItem;
                    int messageId;

                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(
                                        R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            // Parks the item and opens the progress dialog, and onPrepareDialog for id 3 then
            // starts the loader. true is returned even when no item was found.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        item.type.isLiveStream();

                        pendingItem = item;
                        showDialog(3);
                    }
                }

                return true;

            case 11:
                if (playlist == null) {
                    break;
                } else {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item == null || !item.isDownloadable() ||
                            item.type.isLiveStream()) {
                        break;
                    }

                    // A fresh request code keeps this PendingIntent from matching and replacing
                    // one created for an earlier track.
                    int requestCode = IdGenerator.nextId();
                    // The play intent names this track, this list's id and the manager's action
                    // prefix, and carries a second PendingIntent that reloads the saved playlist
                    // file. It is then wrapped in a PendingIntent and handed to the download
                    // request as its autoplay intent.
                    intent = new Intent("com.elravia.super_music_2pac.audio.action.PLAY");
                    intent.setClass(this, AudioService.class);
                    intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        intent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_ID", playlist.id);
                    }

                    intent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_MANAGER_PREFIX", Audio572673_PlaylistManager.getActionPrefix());
                    String title = item.title;

                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.elravia.super_music_2pac.extra.TITLE", title);
                    }

                    Intent playlistIntent =
                            Audio572673_PlaylistManager.createLoadIntent(this, "Audio572673_playlist.json");
                    intent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this, IdGenerator.nextId(), playlistIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(
                            this, requestCode, intent, 0);

                    if (autoplayIntent != null) {
                        // With the cache service bound, the download is requested directly;
                        // otherwise the service is started with a DOWNLOAD intent carrying the
                        // same uri and autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", item.uri);
                            intent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", true);
                            intent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }

                break;
            // Same checks as group 11, but the file is only downloaded, with no autoplay intent.
            case 12:
                if (playlist == null) {
                    break;
                } else {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item == null || !item.isDownloadable() ||
                            item.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.uri);
                    } else {
                        intent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", item.uri);
                        intent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", false);
                        startService(intent);
                    }

                    return true;
                }

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist == null || audioCacheService == null) {
                    break;
                } else {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }

                break;

            // Both groups play the chosen track the same way a row tap does.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause applies only when the service holds this list and the chosen row is its
                // current track; auto-resume is turned off first.
                if (!(audioService == null || playlist == null ||
                        !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(trackIndex))) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }

                break;

            case 17:
                if (!(audioService == null || playlist == null ||
                        !playlist.isSamePlaylist(audioService.getPlaylist()) ||
                        !playlist.isCurrentIndex(trackIndex))) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }

                break;

            case 18:
                // Saved progress is zeroed in the cache service when it is bound, and the player
                // also seeks to 0 when the row is the service's current track of this list. Rows
                // redraw only when something was reset.
                boolean reset = false;

                if (audioService == null || playlist == null) {
                    break;
                }

                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    }

                    reset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    reset = true;
                }

                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }

                break;

            case 19:
                if (playlist == null) {
                    break;
                } else {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            intent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", item.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Each entry uses the action as its group id and the track index as its item id, which is how
     * onContextItemSelected tells choices apart. No menu is built without a playlist or for an
     * invalid index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry is offered only when the item exists.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Setting a ringtone is offered only on devices with telephony, matching the check in
        // setRingtoneFromItem.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the inactive colour, SHUFFLE keeps the current
     * icon in the active colour, and any other value falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, shuffling each when shuffle
     * turns on. It then refreshes the icon, saves PLAYLIST_MODE and shows the message if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the freshly shuffled
            // local list; without a local list it is shuffled unconditionally.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, the screen's list and the REPEAT_MODE preference, so a later
     * getRepeatMode returns it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Request codes 1 to 3 are the context-menu groups passed through requestStoragePermission. A
     * grant sets the remembered track as ringtone, notification or alarm sound, a denial does
     * nothing, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause are shown alternately: pause only when playing and this screen's list is the
     * service's list. Button views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrent = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            int visibility = isCurrent ? View.GONE : View.VISIBLE;

            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            int visibility = isCurrent ? View.VISIBLE : View.GONE;

            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * False for null and for the url last reported as bad.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony, while PHONE_TYPE_NONE does not.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the cache record's path to a file through the cache service and checks that the file
     * exists; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Reused by showToast so quick repeated toggles replace the text of one toast rather than
     * queueing several.
     */
    private Toast toast = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the write-settings screen. Its result code is ignored
        // and permission is checked directly, then the storage step resumes with the remembered
        // code and track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Remembers the action and track, explains the need, and on OK opens the system write-settings
     * page for this package; any other answer or a cancel forgets the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.elravia.super_music_2pac"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * There are three outcomes: a rationale dialog that asks on OK, a direct system request using
     * requestCode, or, when the permission is already held, setting the sound at once. The first
     * two finish in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        int writeExtPermission = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExtPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio572673.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            return;
        }

        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets nothing
        // but still clears the pending pair.
        switch (requestCode) {
            case 3:
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            case 2:
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 1:
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /*
     * Method:    Audio572673::setRingtoneFromItem
     * Arguments: itemIndex - position of item in playlist from which to
     *            create ringtone.
     *            ringtoneType - type of ringtone:
     *             RingtoneManager.TYPE_RINGTONE
     *             RingtoneManager.TYPE_NOTIFICATION
     *             RingtoneManager.TYPE_ALARM
     * Returns:   <void>
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        boolean isExtStorageAvailable =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isExtStorageAvailable) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String mediaType = getTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, mediaType);
                        int duration = Toast.LENGTH_LONG;

                        Toast.makeText(this, message, duration).show();
                        return;
                    }

                    // Notification and alarm sounds work without telephony; only the ringtone type
                    // needs it.
                    if (hasTelephony() ||
                            ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        int messageId = R.string.unable_to_set_ringtone_on_wifi;
                        int duration = Toast.LENGTH_LONG;

                        Toast.makeText(this, messageId, duration).show();
                    }

                    return;
                }

                int messageId = R.string.error_could_not_get_selected_item;
                int duration = Toast.LENGTH_LONG;

                Toast.makeText(this, messageId, duration).show();
                return;
            }

            int messageId = R.string.error_no_playlist;
            int duration = Toast.LENGTH_LONG;

            Toast.makeText(this, messageId, duration).show();
            return;
        }

        String mediaType = getTypeLabel(ringtoneType);
        String message = getString(R.string.unable_to_set_no_external_storage, mediaType);
        int duration = Toast.LENGTH_LONG;

        Toast.makeText(this, message, duration).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon when showShareAction is set, and
        // removed otherwise.
        if (showShareAction) {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded is set. refreshItem is reset so that a
        // stale item from an earlier menu is never used.
        if (!refreshNeeded) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now.
            if (progressPending) {
                startRefreshAnimation();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Items handled here return true. Shuffle items are applied but left unhandled, so the
     * superclass also sees them, and repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, com.elravia.super_music_2pac.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before re-expanding so the rebuilt list can return
                // to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";

                // With a loaded track, the text is R.string.listening_to around the service's
                // title, followed by a space and the uri for remote items. Otherwise the screen's
                // current item is used, and an empty result falls back to the app name.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                } else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        nowPlaying = getNowPlayingText(audioItem);
                    }
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(
                            R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saving here lets refreshAdapter restore the scroll position on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText =
                    (TextView)trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // A missing title falls back to R.string.track_has_no_title.
                titleText.setText(infoTitle != null &&
                        infoTitle.length() > 0 ?
                        infoTitle :
                        getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (infoArtist != null && infoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(infoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                    (TextView)trackInfoView.findViewById(R.id.album_text);

            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(infoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                    (TextView)trackInfoView.findViewById(R.id.year_text);

            if (infoYear != null && infoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(infoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(infoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                    (TextView)trackInfoView.findViewById(R.id.description_text);

            if (infoDescription != null && infoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(infoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so it runs after the pending layout of the new
                        // text.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }

                    return;
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

            return;
        } else {
            // Only dialogs 2 and 3 need preparation.
            if (dialogId != 3) {
                return;
            }

            AudioItem item = pendingItem;

            if (item != null) {
                // Live streams use the stream info loader, assets are read through an asset file
                // descriptor, and any other uri goes through FileProbeTask.
                if (item.type.isLiveStream()) {
                    // When lastFailedUrl equals the item's uri, the stream is not queried again and
                    // empty info is shown.
                    if (!isNewUrl(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    Audio572673_StreamInfoListener callback = new Audio572673_StreamInfoListener(this, item);

                    // The loader result arrives through Audio572673_StreamInfoListener, which was
                    // built with this activity and the item.
                    ShoutcastInfoLoader task = new ShoutcastInfoLoader(callback);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                pendingItem = item;
                Audio572673_TrackInfoCallback callback = new Audio572673_TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoLoader task = new AssetInfoLoader(callback);
                    infoTask = task;
                    try {
                        String folder = playlist == null ? null : playlist.folder;
                        String assetPath = item.uri;
                        // The asset path is the playlist folder plus the uri when the folder is
                        // non-empty. Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3",
                        // and a null or empty folder gives "a.mp3".
                        String path = folder != null &&
                                !folder.equals("") ?
                                (folder + "/" + assetPath) :
                                assetPath;
                        AssetFileDescriptor fd =
                                getAssets().openFd(path);

                        task.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        // Removal is posted rather than done inline, so the dialog is not torn
                        // down while it is still being prepared.
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }});
                        }

                        return;
                    }
                }

                FileProbeTask probeTask = new FileProbeTask(callback);
                infoTask = probeTask;
                probeTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, the progress dialog is closed on the next pass.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }});
            }

            return;
        }}

    /**
     * Package-private so the info callbacks can deliver results, and all UI work is posted to
     * uiHandler. The flag is set before showDialog(2) because onPrepareDialog fills the dialog
     * only while it is true.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null or empty info keeps only the item's title and description. Otherwise the title gains
     * a blank line and the stream's song title when one is present, and the status block lists
     * online state, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are cleared so their sections hide.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo trackInfo) {
        String shoutcastText;

        // Compared with == against ShoutcastInfo.empty(), not by content.
        if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");

            infoTitle = trackInfo.getSongTitle().length() > 0 ?
                    item.title + separator + separator + trackInfo.getSongTitle() :
                    item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners,
                            trackInfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            trackInfo.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            trackInfo.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            trackInfo.bitrate)).toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }

        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Example: title "T", artist "A" and year "Y" give "T (A, Y)"; album "B" and year "Y" without
     * artist give "T (B, Y)"; year alone gives "T (Y)". Remote items append a space and the uri,
     * an item without a title uses its uri, and the result is wrapped in R.string.listening_to, so
     * a null item gives that format applied to an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                text = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.uri :
                        title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog, and its
     * OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose
     * cancel aborts the running loader.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);

                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                    return dialogBuilder.setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }

            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);

                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // removeDialog discards the managed instance so the next showDialog(3) creates
                    // a fresh one and prepares it again.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                    return dialog;
                }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Negative indexes are ignored; any other index starts playback of that row.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons still see the
     * intended text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView =
                    (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only expandable lists refresh on return: an EXPANDED status re-expands, SAVED reloads with a
     * one-day max age, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio572673_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }

            }}}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item, last failed url, info texts, dialog state and refresh flags are saved so
     * onCreate can rebuild the same screen. The scroll offset is read from the live view only
     * while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding marks a bind in progress, so a second onStart before the connection
        // arrives does not bind again; onStop unbinds in either state.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.elravia.super_music_2pac.audio.action.START");
            intent.setClass(this, AudioService.class);
            intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns whether the bind was accepted, and only then does onStop unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Receivers are registered with the local broadcast manager, so they see only broadcasts
        // sent inside this app.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.elravia.super_music_2pac.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.super_music_2pac.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /* Register for events broadcast from the playlist manager. */
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.super_music_2pac.Audio572673.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Drawn before the service connects, which shows the no-track state until
        // onServiceConnected redraws.
        refreshPlaybackUi();
    }

    /**
     * Only the three RingtoneManager types have a label; any other type throws.
     */
    private String getTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * Sets the current index first so rows show the choice even when nothing can be played. The
     * item is taken from the adapter; without an adapter, an item or a bound service, no play
     * request is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            serviceIntent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the cached title view forces refreshPlaybackUi to replace the title with
            // the service's now-playing text.
            trackTitleView = null;
            // If the service connection is gone, the play intent is also used to bind, and
            // onServiceConnected redraws once bound.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. Without a bound
     * service holding this list, every control is reset to the empty state. Otherwise the bar gets
     * duration and position and, while playing, a progress update a second later.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null ||
                !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it is unset, the view was dropped, or it still reads
            // no_track, so an error message shown in the title survives a redraw.
            if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(
                            getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // A value of -1 from getPosition or getDuration means unknown and is shown as 0:00.
            int position = audioService.getPosition();

            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int totalTime = audioService.getDuration();

            if (totalTime != -1) {
                setTotalTimeText(TimeFormat.format(totalTime));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A user drag seeks only when this list is playing, but the elapsed label follows the
        // thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser &&
                        audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /* Hands the service's current playlist state over to a newly loaded playlist. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without a bound service or a loaded list nothing happens. When the service's list is not
        // equal to the new one but is the same list, its current item is located in the loaded
        // list before the loaded list replaces it.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // The service index is trusted only if the item at it is still the service's
                    // current item. Example: after a reload, index 4 holds another track, so the
                    // current item is looked up in the loaded list first as an item and then by
                    // uri; if it is not found, the result is -1 and the loaded list's index is
                    // left unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded list takes over the service's player state.
                loadedPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no list, which installs the loaded one directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only for expandable lists, and not while the manager is saving or
        // expanding.
        if (playlistExpandable &&
                !Audio572673_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task stops its loop at the next item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping seekBar also stops progressRunnable, which reschedules itself only while
        // seekBar is set.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A stop can land mid-blink with the time label invisible, so it is made visible again.
     */
    private void stopBlinking() {
        if (blinkTimer == null ||
                currentTimeView == null) {
            return;
        }

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int swatchBodyTextColor) {
        // -1 means no swatch title colour; the control bar background is left unchanged and only
        // the text colours are reapplied.
        if (swatchTitleColor != -1) {
            this.toolbarColor = swatchTitleColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(swatchBodyTextColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.elravia.super_music_2pac.R.string.Audio572673_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of copying the stub's id
            // onto it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        /*
        ** Configure the list view.
        */

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it need not
        // relayout itself for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean needTrackInfoUpdate = false;

        // Restored state mirrors what onSaveInstanceState wrote. A saved pending item means a
        // fetch was interrupted, which for expandable lists makes loadPlaylist use a zero max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfoUpdate = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            infoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            infoYear =
                    savedInstanceState.getString("TrackInfoYear");
            infoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so recreation does not replay auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is loading or expanding, its later broadcast delivers the list, so
        // that branch only sets the flags and resumes the spinner if expanding.
        if (!Audio572673_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio572673_track_types,
                    R.array.Audio572673_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis;

                // A day is the normal max age; 0 is used when track info was showing or being
                // fetched.
                if (!showingTrackInfo && !needTrackInfoUpdate) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built straight from the four resource arrays and shown
                // at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio572673/playlist_1012574_879380_572673";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio572673_track_files, R.array.Audio572673_track_titles,
                        R.array.Audio572673_track_descriptions, R.array.Audio572673_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio572673_track_types,
                        R.array.Audio572673_track_files);

                playlistExpandable = expandable;
                refreshNeeded = expandable;
            }

            if (Audio572673_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }}

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        /*
         * Configure the ad layout.
         */
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        /*
         * Remember the current display rotation.
         */
        WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch colour.
        applyColors(-1);
    }

    private int displayRotation = -1;

    /**
     * A textColor of -1 takes the active colour from the toolbar theme's text colour, and any
     * other value is used directly. The inactive colour is the theme's secondary text colour
     * derived from the active one, or the active colour when the theme attribute is missing. Play,
     * pause, prev, next, title and time labels use the active colour, the two mode indicators the
     * inactive one.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeAttr =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                int toolbarTextColor =
                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                activeColor = toolbarTextColor;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeAttr =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            int toolbarTextColor =
                    ThemeUtils.getSecondaryTextColor(
                            ThemeUtils.getThemedContext(this, toolbarThemeAttr), activeColor);
            inactiveColor = toolbarTextColor;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * View references looked up lazily; onStop drops seekBar and trackTitleView so they are looked
     * up again later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the player connection arrives and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * serviceBound is true once connected; serviceBinding is true from a bind call until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The action and track waiting on a permission answer; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced by applyColors, which onCreate calls.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Flips on each blink tick to alternate the elapsed label between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * On connect this takes the service reference, redraws the controls and restarts blinking if
     * paused on this list. If the service already holds a non-empty copy of this list, the screen
     * adopts that object so both share one state, and an empty or missing service list is replaced
     * by this one. Pending auto-play then runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list for a different playlist is left alone, and the redraw
                // above has shown the no-track state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is kept, and serviceBound false makes playTrack bind again.
            serviceBound = false;
        }

    };

    /**
     * On connect the audio_cache.dat store is selected and this screen's cache file merged into
     * it, then CacheSyncTask reconciles the list's cache records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio572673_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio572673.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheController = null;
        }

    };


    /* Blink timer */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick uses the flag's current value for visibility and then flips it.
                    if (currentTimeView != null) {
                        int visibility = blinkVisible ?
                                View.VISIBLE : View.INVISIBLE;

                        currentTimeView.setVisibility(visibility);
                        blinkVisible = !blinkVisible;
                    }
                }});

    /* Updates the seek bar and elapsed time once a second while playing. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the service is gone, the seek bar was dropped in onStop, or
            // playback stopped; refreshPlaybackUi schedules it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };


    private View trackInfoView;

    /**
     * Flags deciding which context menu actions are offered and whether the share action shows in
     * the toolbar.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * A loader still running is cancelled, and the pending item and service reference are dropped.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called by the base class to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* Brings the cache states of the playlist's items in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services from the
         * worker thread.
         */
        Audio572673 activity;

        /**
         * With a bound cache service, each item's cache record is checked against the file system.
         * A cached record is marked not cached when its file is gone or caching is off. A
         * DOWNLOADED record becomes cached when its file exists and NONE otherwise. With
         * a bound player, queued items start downloading when allowed, and PLAYING or STREAMING
         * records of items not playing now become STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = NetworkPrefs.isCacheEnabled();
                boolean downloadAllowed = NetworkPrefs.isAutoDownload();
                if (activity.audioService != null) {
                    // When this list is not the service's, AudioItem.empty() is used as the
                    // current item for matching.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Cached records lose their flag when caching is off or the file
                                // is gone; DOWNLOADED records become cached when the file exists
                                // and NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams start downloading; PLAYING or STREAMING records of
                                // items that are not the service's current one become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record is then set from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and left as
                            // is otherwise. This runs even for items without a cache record.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file-based checks run, skipping items whose
                    // records already agree with the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows redraw only when a record changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
