/*
 * Shows a playlist of audio tracks and controls playback, which runs in a separate audio service.
 * Between onStart and onStop the activity binds to that service and to a cache service, and it
 * listens for local broadcasts from the audio service, the playlist manager service and the
 * ringtone service. A playlist that is not expandable is built in place from resource arrays. An
 * expandable one is loaded from a saved JSON file or expanded by the playlist manager, and the
 * result comes back through a static slot when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
 * arrives. Shuffle and repeat modes are stored in shared preferences and copied into both the
 * activity's playlist and the service's. Context menu groups set a track as a ringtone,
 * notification or alarm sound (after permission steps), share it, show its info or act on the
 * cache. A background task reconciles cache entries with the playlist items.
 */
package com.elravia.super_music_2pac;

import android.Manifest;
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
 * An activity that has a list of audio tracks that can be played.
 */
public class Audio572670 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Item whose track info is being fetched for dialog 3. Context-menu group 6 sets it before
     * showDialog(3). showTrackInfo, cancelling the progress dialog, a failed asset open and
     * onDestroy clear it. It is saved in the instance state.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * scroll view while the dialog is showing. onPrepareDialog scrolls back to it after filling
     * the description, and showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Compared with a live item's URI by hasNewUrl. When they are equal, the stream lookup is
     * skipped.
     */
    volatile String lastFailedUrl;
    /**
     * Texts shown by dialog 2. showTrackInfo writes them together, and the instance state carries
     * them across recreation. In onPrepareDialog a null or empty value hides the matching heading,
     * divider and text view, except the title, which falls back to the track_has_no_title string.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Loader started by onPrepareDialog for dialog 3. Cancelling the progress dialog, onDestroy
     * and showTrackInfo drop it, and a running task is cancelled with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from the moment showTrackInfo opens dialog 2 until the dialog's OK button or a cancel
     * clears it. onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no set-as request is pending. Otherwise the value is 1, 2 or 3 for ringtone,
     * notification or alarm, the same numbers as the context-menu group ids. It is always set and
     * cleared together with pendingTrackIndex.
     */
    private int permissionRequestCode = -1;
    /**
     * The playlist index of the chosen item, -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Application name resource id, looked up once in onCreate while still -1. It is used for the
     * fallback share text built from the listening_to string and the app name.
     */
    int appNameId = -1;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent activity can be
     * reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * These flags and the share, ringtone and notification flags below gate both sides of each
     * context action. onCreateContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected acts on that group only when the same flag is set.
     */
    private boolean alarmMenuEnabled = true;
    private AudioCacheController cacheRequest;
    private AudioCacheService cacheService;
    /**
     * True once bindService for the cache service has succeeded or the connection has arrived.
     * onStop unbinds only while it is true, then clears it together with cacheService.
     */
    private boolean cacheBound;
    /**
     * Every receiver in this class is registered and unregistered through this local manager, so
     * only broadcasts sent inside the app process reach them.
     */
    private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the share item is pinned to the toolbar with an icon; otherwise it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    /**
     * Whether the compiled-in playlist must be expanded by the playlist manager instead of being
     * built in place. It selects the load path in onCreate, makes onRestart reload or re-expand,
     * and makes onStop save the playlist. It survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request once refreshMenuItem is found, and
     * stopRefreshAnimation clears it.
     */
    private boolean progressWhenReady;
    /**
     * Set only while the menu keeps the refresh item, and null otherwise. startRefreshAnimation
     * checks it to decide whether it must defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Requests playback of index 0 once both the playlist and the service are available. Whichever
     * of onServiceConnected and refreshPlaylistAdapter sees both first consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * The activity's own playlist. onServiceConnected may make it the very same object as the
     * service's playlist, and then both share changes to the current index and the order.
     */
    private Playlist playlist;
    /**
     * Read from the podcast preferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * ARGB colours used to tint the controls. applyToolbarColor, called at the end of onCreate,
     * recomputes them: themeColor from the toolbar theme when one is set, and iconTintColor from
     * themeColor. themeColor marks active states, iconTintColor inactive ones.
     */
    private int themeColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while the connection is still pending, and onStop
     * unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Phase of the blinking current-time text while paused; each blinker tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so the runnables it posts run on the main thread. It moves track
     * info results onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes precedence over
     * autoPlayPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. Several
     * branches compare it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * Cache reconciliation task, started each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Primary colour from the toolbar swatch, used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Binding callback for the playback service. On connection it refreshes the controls, restarts
     * the pause blink, reconciles the playlists and runs any pending auto-play. It then redraws
     * the shuffle and repeat icons from the saved preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance, so the activity calls the
            // service's methods directly wherever it does not need an intent.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // ensure the UI reflects the current playback state
            updatePlaybackUi();

            // if paused with playlist loaded, blink
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // adopt the service's playlist if it is the same one, otherwise hand ours to the service
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by ours. A non-empty service
                // playlist that is a different one is left alone, so the service keeps playing it
                // and isPlayingPlaylist stays false for this screen.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // After adopting the service's instance, the adapter, the activity and the
                        // service all read one object, so track changes made by the service show
                        // up in the list.
                        playlist = svcPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // set the adapter's playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // Each hand-over to the service also clears its error count and turns
                    // auto-resume off, the same pair of calls that playTrackAt and the
                    // context-menu pause and stop actions use.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // Example: launched with AutoPlayTrack 4, index 4 is played and both requests are
                // cleared. With no track index but a pending request, index 0 is played. Nothing
                // runs while the playlist is still null, and refreshPlaylistAdapter handles the
                // request later.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // show current playback states
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. The connected service first selects the shared cache
     * file, then merges the activity's own cache file. Only then does a new CacheSyncTask start to
     * reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio572670_cache.dat");
            // The task reads playlist, audioService and cacheService through this activity
            // reference from its background thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio572670.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is cleared only by onStop.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's set and error
     * actions; neither action changes the activity's state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elravia.super_music_2pac.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's static
     * playlist with the saved modes and merge it into the service. NOT_LOADED starts an expansion
     * whose result arrives later as EXPANDED. An ERROR with status ERROR_EXPANDING only stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if we're playing the playlist then we might need
                // to sync with the audio service
                boolean syncWithService = true;
                // syncWithService is computed before the playlist field is replaced, so it
                // compares the service against the old playlist. It is true when the service plays
                // our previous playlist or has no playlist at all. It is false with no service or
                // with a service playlist that is a different one.
                if (audioService == null) {
                    syncWithService = false;
                } else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().isSamePlaylist(playlist)) {
                        syncWithService = false;
                    }
                }

                // restore saved modes (if any)
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // use playlist retrieved from loader
                Playlist retrievedPlaylist = Audio572670_PlaylistManager.getLoadedPlaylist();
                // The manager hands its result over through a static slot; a null result leaves
                // the list and the service unchanged.
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    // The stored preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge playlists
                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Icons are redrawn from the stored modes. The save that follows happens only
                    // in this LOADED branch, because the request built in expandPlaylist already
                    // asks the manager to save after expanding.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // ensure playlist is stored for later use
                    savePlaylist();

                    // if we're playing the playlist then sync with the audio service
                    if (syncWithService) {
                        // This repeats the hand-over mergeServicePlaylist already made. Both leave
                        // errorCount at 0.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackUi();

                    // if paused with playlist loaded, blink
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist, so expand it from the compiled-in resources
                expandPlaylist();
            } else if ("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if we're playing the playlist then we might need
                // to sync with the audio service
                boolean syncWithService = true;
                if (audioService == null) {
                    syncWithService = false;
                } else if (audioService.getPlaylist() != null) {
                    if (!audioService.getPlaylist().isSamePlaylist(playlist)) {
                        syncWithService = false;
                    }
                }

                // restore saved modes (if any)
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // use playlist retrieved from loader
                Playlist retrievedPlaylist = Audio572670_PlaylistManager.getLoadedPlaylist();
                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // merge playlists
                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // if we're playing the playlist then sync with the audio service
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a playlist was retrieved, so every finished expansion ends
                // the spinner.
                stopRefreshAnimation();
            } else if ("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name, and PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know. ERROR_SAVING and
                // ERROR_LOADING are accepted with no effect.
                String statusValue = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the controls, but only while the service
     * plays this activity's playlist; broadcasts about any other playlist return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts if we're not playing the playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.elravia.super_music_2pac.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name. A missing extra makes PlayerState.valueOf
                // throw NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                String stateValue = intent.getStringExtra("com.elravia.super_music_2pac.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the pause button, ends any pause blink and rewinds the bar
                    // and the current time to 0:00 before the new track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // stopTimeBlink stops the blink timer and makes the current time visible
                        // again. Only the Paused branch starts the timer.
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // Paused keeps the position on screen and starts the blink that toggles the
                    // current-time text.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // onStop may have dropped the seek bar, so it is looked up again. A stopped
                    // player keeps the no_track placeholder but blanks any other title.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default:
                }
                // update current state indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so each row's now-playing indicator
                // follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED".equals(action)) {
                // set seekbar position if it exists
                if (seekBar != null) {
                    // The broadcast position and the bar share one unit, since updatePlaybackUi
                    // sets the bar's maximum to the service's duration.
                    int seekPosition = intent.getIntExtra("com.elravia.super_music_2pac.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleValue = intent.getStringExtra("com.elravia.super_music_2pac.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text falls back to no_track. When the service is already
                // stopped and the title shows something other than no_track, the new text is
                // replaced by an empty string, as the Stopped branch does.
                if (titleValue == null || titleValue.length() == 0) {
                    titleValue = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleValue = "";
                        }
                    }
                }
                setTrackTitle(titleValue);
            } else if ("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elravia.super_music_2pac.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title. The title then matches neither null
                // nor no_track, so updatePlaybackUi leaves it in place.
                String errorMessage = intent.getStringExtra("com.elravia.super_music_2pac.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible. It is started on Paused
     * and stopped through stopTimeBlink, which also makes the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once per second while playing. It reschedules itself only while
     * isPlaying is true, so the chain ends on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list scroll position uses
     * getPreferences instead, which is a file private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elravia.super_music_2pac.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none was stored. The playlist, service and OFF
     * fallbacks apply only if getSharedPreferences returns null. A stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // restore saved modes (if any)
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode, for the shuffle mode stored under PLAYLIST_MODE, with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // restore saved modes (if any)
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeValue);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row, the playlist's player state and its current index. When
     * no row is fully visible, 0 is stored. Only listIndex is read back in this class, by
     * refreshPlaylistAdapter.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause returns
                    // or the refresh expansion starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both references must be set and the service's playlist must be the same playlist as ours.
     * Every UI update driven by the service is gated on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Rebuilds the playback controls from the service. When the service plays our playlist, the
     * bar is enabled, sized to the duration and positioned, and the one-second poller starts while
     * playing. Otherwise every control is reset and the title shows no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // ensure seekbar reflects current position
            // (if an audio service exists and is playing the playlist)
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // ensure seek bar maximum matches media duration
                    seekBar.setMax(audioService.getDuration());

                    // update track title
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when no view is cached, no text was set yet,
                        // or the placeholder is showing. An error message, or a blank title left
                        // by a stop, therefore survives.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String positionString;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTimeText(positionString);
                    int totalTime = audioService.getDuration();
                    // A duration of -1 displays 0:00.
                    positionString = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTimeText(positionString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. A drag seeks the service only while it
                // plays our playlist, but the current-time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ignored
                    }
                });

                // update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // disable seekbar and show no track playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor to show that it is on.
     * SEQUENTIAL and any other value restore the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, then stores it under PLAYLIST_MODE
     * and shows the optional message. When both playlists are the same object, or already share an
     * order after our shuffle, the service playlist is not shuffled again, so both stay aligned.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            // randomize the playlist if needed
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: after onServiceConnected adopted the service instance,
                // playlist.shuffle() has already reordered that object, hasSameOrder is true and
                // no second shuffle runs. With no activity playlist, the service list is always
                // shuffled.
                if ((playlist != null && !svcPlaylist.hasSameOrder(playlist)) || playlist == null) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * OFF and unknown values use the plain repeat icon in the inactive tint. ALL_TRACKS uses the
     * plain icon in themeColor, and ONE_TRACK the repeat-one icon in themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio572670.this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on our playlist, redraws the icon, stores REPEAT_MODE and
     * shows the optional message. The service receives the mode through its own setter rather than
     * through its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeMessage) {
        // configure all playlists
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // save the mode for next start
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (modeMessage != null && modeMessage.length() > 0) {
            showToast(modeMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible. The playing flag is forced to false unless the
     * service plays our playlist, so playback of another playlist always shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up once and cached; when it is missing, the call does nothing.
     */
    private void setCurrentTimeText(String timeValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    private void setTotalTimeText(String timeValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeValue);
        }
    }

    /**
     * Does nothing before the current-time view has been found, since there is then nothing to
     * blink or restore.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated before the view check, so the text is remembered even while the view
     * is missing.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Shows a confirmation dialog with two buttons. Dismissing it without a button, for example
     * with back, calls cancelListener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(Audio572670.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, okListener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Stores the pending set-as request, then asks the user to open the system screen that grants
     * this package permission to modify system settings. That screen's result returns to
     * onActivityResult with request code 50, which resumes the request. Declining clears the
     * request.
     */
    private void requestWriteSettingsAccess(final int requestCode, final int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.elravia.super_music_2pac"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                // indicate that there is no pending request any longer
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // indicate that permission was denied
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Second step of a set-as request. When storage permission is already granted, the sound is
     * set at once and the request is cleared. Otherwise a rationale dialog is shown or the
     * permission is requested directly, and onRequestPermissionsResult finishes with request code
     * 1, 2 or 3.
     */
    private void requestSetAsPermission(final int requestCode, final int itemIndex) {
        // indicate a permission request is in progress
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = itemIndex;

        // request external storage write permission before copying the sound
        int permissionStatus = ContextCompat.checkSelfPermission(
                Audio572670.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio572670.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is passed because the dialog outlives this
                                        // call; it still equals requestCode unless the request was
                                        // cleared meanwhile.
                                        ActivityCompat.requestPermissions(
                                                Audio572670.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // indicate that there is no pending request any longer
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // indicate that permission was denied
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission
                ActivityCompat.requestPermissions(Audio572670.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission is granted so set track as specified sound
            switch (requestCode) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // code sets nothing but still clears the request.
                case 1: {
                    this.setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // request is no longer pending
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as phone hardware; only PHONE_TYPE_NONE returns false.
     * The ringtone entry and the ringtone type depend on this check.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen and chooses how the playlist arrives. The controls are inflated and wired
     * and the saved state is restored. The playlist is then built in place, loaded from the saved
     * file, or left to the manager if it is already working on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up local broadcast manager
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio572670_activity_title);

        // The stub is replaced by the controls layout; with NO_ID as the inflated id, the inflated
        // view keeps its own id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this view; it is used without a null check here and in many
        // later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the name id as not read yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // restore state information if available
        boolean wasGetTrackInfoPending = false;
        // Restores the fields that onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item, like a restored showingTrackInfo, later makes the playlist
            // load use a maximum age of 0 instead of DateUtils.DAY_IN_MILLIS (86,400,000 ms).
            if (pendingItem != null) {
                // track info was pending before save
                wasGetTrackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // determine whether we're supposed to start playing a track automatically
        Intent intent = getIntent();
        // The auto-play extras are read only on a fresh start, not on recreation, so rotating the
        // screen does not replay a track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayPending = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // unless the playlist manager is already loading the playlist
        if (!Audio572670_PlaylistManager.isLoadingOrExpanding(this)) {
            // check whether the compiled-in playlist is expandable
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio572670_track_types,
                    R.array.Audio572670_track_files);

            // A playlist that is not expandable is built on this thread from the four resource
            // arrays with the stored modes and shown at once, so no manager broadcast is needed.
            if (!playlistExpandable) {
                // build the playlist in the current thread from
                // the playlist compiled into the app
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio572670/playlist_1012574_879380_572670";
                Playlist.PlaylistExpander loadedExpander = expander
                        .addTracks(this,
                                R.array.Audio572670_track_files,
                                R.array.Audio572670_track_titles,
                                R.array.Audio572670_track_descriptions,
                                R.array.Audio572670_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getSavedShuffleMode();
                loadedExpander.repeatMode = getSavedRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();

                // set the adapter for the recycler view
                refreshPlaylistAdapter();
            } else {
                // indicate that the playlist needs to be refreshed
                // from the original source
                needRefreshAction = true;

                // load the saved playlist (up to a day old unless track info is shown or pending)
                startPlaylistLoad(!showingTrackInfo && !wasGetTrackInfoPending ?
                        DateUtils.DAY_IN_MILLIS :
                        0L);
            }

        } else {
            // Reached when the manager is already loading or expanding. Its broadcast will deliver
            // the playlist, so only the flags are set here, and only on a fresh start, since
            // recreation restores them from the saved state.
            if (savedInstanceState == null) {
                // the refresh action is needed when the compiled-in
                // playlist is expandable
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio572670_track_types,
                        R.array.Audio572670_track_files);
            }

            // Only an expansion shows the spinner; a plain load shows none.
            if (Audio572670_PlaylistManager.isExpanding(this)) {
                // show the refresh animation while the playlist is being expanded
                startRefreshAnimation();
            }
        }

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // display the content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the content ad into its layout; onDelayedAdLoad repeats this later.
        AdManager.loadContentAd(this, contentAdLayout);

        // get the initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // When no default display is returned, the rotation stays at -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means there is no swatch colour yet, so the text colour is taken from the toolbar
        // theme.
        applyToolbarColor(-1);
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded so that a second
     * onStart without an onStop in between neither binds nor registers twice. The controls are
     * redrawn at once and show the no-track state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio playback service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.elravia.super_music_2pac.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // bind to the audio cache service
        if (!cacheBound) {
            // The return value of bindService records whether a connection is on its way.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register for broadcasts from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_2pac.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register for Set Ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.super_music_2pac.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.super_music_2pac.Audio572670.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // refresh the UI to reflect the playback state
        updatePlaybackUi();
    }

    /**
     * When the activity comes back from the stopped state, an expandable playlist is refreshed
     * according to the manager's stored status. EXPANDED triggers a new expansion and SAVED a load
     * with a one-day age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // expand audio playlist if needed
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio572670_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The playback state and the list scroll position are saved each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save playback state to preferences
        savePlaybackState();

        // indicate that the activity is no longer retaining instance
        retainingInstance = false;
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is still saving or
     * expanding, cancels the cache task, unbinds both services, unregisters all receivers and
     * drops the cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // ensure the playlist is saved when leaving
        if (playlistExpandable) {
            if (!Audio572670_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The background loop checks isCancelled between items, so it stops at the next item once
        // cancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from the audio service
        if (serviceBound || bindRequested) {
            // A binding still waiting for its connection is undone too. bindRequested is reset
            // together with serviceBound.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unbind from the audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // unregister for broadcasts from the audio service
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister for Set Ringtone broadcasts
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // unregister for playlist manager broadcasts
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear references to UI items
        titleView = null;
        seekBar = null;

        // stop the progress icon from spinning if it was spinning
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes match requestSetAsPermission: 1 ringtone, 2 notification, 3 alarm. A
        // denied or empty result sets nothing. The item comes from pendingTrackIndex, stored
        // before the request was made.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // activity indicates that the request is no longer pending
        permissionRequestCode = -1;
        // Cleared after every request code, including codes passed to the parent; only one set-as
        // request can be pending, since it is held in these two fields.
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the one used by requestWriteSettingsAccess. If write access is now
     * granted, the stored request restarts at the storage-permission step; without it, the request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    // finish the request that was interrupted by permission settings configuration
                    requestSetAsPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // no settings write permission, so cancel pending ringtone changes
                permissionRequestCode = -1;
                pendingTrackIndex = -1;

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Set to true here and reset to false in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the refresh-action flags and the title under the keys that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save playback status
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog's view exists and is shown. Otherwise
        // the key is omitted, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // save track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save action button state
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * The share item either becomes a toolbar action with its icon or is removed. The refresh item
     * is kept only when needed, and keeping it lets a spinner requested earlier start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareAsAction) {
            // find the share menu item
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. Shuffle
     * maps SEQUENTIAL to off and anything else to on; repeat maps each mode to its entry and
     * unknown values to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem modeItem;
        SubMenu subMenu;

        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                menuItemId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    // check the current shuffle mode
                    modeItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId;
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    // check the current repeat mode
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. The shuffle items leave handled false, so after the mode
     * changes the item is also passed to the parent. The repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Saves the scroll position first, then re-expands the playlist from its source and
            // starts the spinner.
            case R.id.refresh: {
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Sent to the service as an intent, so it stops even when the service is not playing
            // our playlist.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio572670.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            // Example: when the service plays a remote item titled Song, the text is listening_to
            // with Song, then a space and the item's URI. With no track but a current playlist
            // index, describeTrack builds the text; with neither, the app name is used.
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0) {
                        if (!songTitle.equals(getString(R.string.no_track))) {
                            shareMessage = getString(R.string.listening_to, songTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(currentItem);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (handled) {
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Fills the two dialogs before each showing. Dialog 2 copies the track info fields into its
     * view and hides empty sections. Dialog 3 starts the loader that fits the pending item, and
     * the loader's result reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Handle other dialogs supplied by the parent class
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Only the view inflated by onCreateDialog is filled; while showingTrackInfo is
                // false, the dialog keeps its previous contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // set title
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        // set artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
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

                        // set album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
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

// set year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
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
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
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

                        // set description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so that it runs after the new description
                                // has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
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
                    }
                }
                break;

            // Picks a loader by item type. A live stream has its stream info queried, an asset is
            // read through an asset descriptor, and any other item is probed by its URI.
            case 3:
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // A live stream is queried only when its URI differs from lastFailedUrl.
                    // Otherwise empty info is shown at once, without running a loader.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            Audio572670_StreamInfoListener infoListener = new Audio572670_StreamInfoListener(Audio572670.this, audioItem);
                            ShoutcastInfoLoader infoLoader = new ShoutcastInfoLoader(infoListener);
                            trackInfoTask = infoLoader;
                            infoLoader.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = audioItem;
                        Audio572670_TrackInfoCallback infoListener = new Audio572670_TrackInfoCallback(this, audioItem);

                        if (audioItem.isAsset()) {
                            // asset based file
                            AssetInfoLoader infoLoader = new AssetInfoLoader(infoListener);
                            trackInfoTask = infoLoader;
                            try {
                                // build the asset path for this item
                                String itemPath = audioItem.uri;
                                // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the URI as given.
                                String assetDir = playlist == null ? null : playlist.folder;
                                String filePath = null;
                                if (assetDir != null && !"".equals(assetDir)) {
                                    filePath = assetDir + "/" + itemPath;
                                } else {
                                    filePath = itemPath;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(filePath);
                                infoLoader.execute(assetFd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the request is dropped and
                                // Audio572670_ItemOnlyInfoTask is posted instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio572670_ItemOnlyInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            FileProbeTask infoLoader = new FileProbeTask(infoListener);
                            trackInfoTask = infoLoader;
                            infoLoader.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without a pending item, for instance after the request was cleared, the
                    // info-unavailable task is posted instead of starting a loader.
                    if (handler != null) {
                        handler.post(new Audio572670_InfoUnavailableTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Dialog 2 is the track info dialog, and its view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog, and cancelling it
     * stops the loader.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removing the dialog discards it, so the next showDialog(3) creates a
                            // new one.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Transport controls. Play hands our playlist to the service and starts its current index.
     * Prev and next go to the service when it plays our playlist; otherwise they only move our
     * playlist's index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index is sent as it is, and a null playlist sends 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startService(intent
                            .putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", trackIndex)
                            .putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0));
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio572670.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio572670.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the stored shuffle mode and shows a toast with the new state.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Puts the playlist in the manager's static slot, then asks the manager service to write it to
     * the playlist JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elravia.super_music_2pac.Audio572670.PlaylistManager.action.SAVE", null, this, Audio572670_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME",
                "Audio572670_playlist.json");
        Audio572670_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared helper whether the parent activity can be reached, passing the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(
                this,
                "material");
    }

    /**
     * Names of the possible parent activity classes, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The item id is the playlist index and the group id selects the action. Groups 1 to 3 set the
     * track as a ringtone, notification or alarm sound, 4 shares it, 6 shows its info, and 11 to
     * 19 act on downloads, cache state and playback. An id of -1 goes to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Without write-settings access, the request first goes through the system
                        // settings screen and then continues through requestSetAsPermission.
                        if (canWriteSettings()) {
                            // check the storage permission, then set the sound
                            requestSetAsPermission(1, id);
                        } else {
                            requestWriteSettingsAccess(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // check the storage permission, then set the sound
                            requestSetAsPermission(2, id);
                        } else {
                            requestWriteSettingsAccess(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            // check the storage permission, then set the sound
                            requestSetAsPermission(3, id);
                        } else {
                            requestWriteSettingsAccess(3, id);
                        }
                    }
                    break;
                }
                // When describeTrack returns an empty string, the text falls back to the app name.
                // A missing item or playlist shows a toast, and nothing is shared.
                case 4: {
                    if (shareMenuEnabled) {
                        AudioItem audioItem;
                        String message = null;
                        if (playlist != null) {
                            if ((audioItem = playlist.getItem(id)) != null) {
                                message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        Intent shareIntent = null;
                        if (message != null) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Both branches store the item and show the progress dialog; onPrepareDialog then
                // picks the loader by item type.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                pendingItem = audioItem;
                                showDialog(3);
                            } else {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                }

                default: {
                    AudioItem audioItem;
                    switch (groupId) {
                        // Downloads the item and plays it once the download is ready. The play
                        // intent for the service, carrying the playlist id, manager prefix, title
                        // and a PendingIntent that reloads the saved playlist, is wrapped in a
                        // PendingIntent. It goes to the cache service directly when bound, or
                        // through a DOWNLOAD intent otherwise.
                        case 11: {
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(id);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Fresh request codes keep each PendingIntent distinct; equal
                                    // codes with equal intents would give back one existing
                                    // PendingIntent.
                                    int requestId = IdGenerator.nextId();
                                    Intent intent = new Intent(
                                            "com.elravia.super_music_2pac.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                    intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", id);
                                    intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                                    Playlist pl = this.playlist;
                                    if (pl != null) {
                                        intent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_ID", pl.id);
                                    }
                                    intent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio572670_PlaylistManager.getPrefix());
                                    String title = audioItem.title;
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.elravia.super_music_2pac.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio572670_PlaylistManager.createLoadIntent(this, "Audio572670_playlist.json");
                                    intent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this,
                                                    IdGenerator.nextId(),
                                                    loadIntent,
                                                    0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                                    if (pendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            // use the shared cache service - it will handle the autoplay when ready
                                            intent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class)
                                                    .putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri)
                                                    .putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", true)
                                                    .putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                        // Leaves the inner switch, so this case reaches the
                                        // analytics calls and returns true.
                                        break;
                                    }
                                    // Reached only when getService returned null.
                                    Toast.makeText(Audio572670.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                            .show();
                                    return true;
                                }
                            }
                            return true;
                        }
                        case 12: {
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(id);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(audioItem.uri);
                                    } else {
                                        // use the shared cache service
                                        Intent intent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class)
                                                .putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri)
                                                .putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                            return true;
                        }
                        case 13: {
                            if (this.playlist != null &&
                                    cacheService != null &&
                                    (audioItem = this.playlist.getItem(id)) != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                            return true;
                        }

                        // Both groups play the track at this index.
                        case 14:
                        case 15:
                            playTrackAt(id);
                            break;

                        // Pause applies only when the service is playing our playlist and this
                        // index is its current track; otherwise nothing happens.
                        case 16:
                            if (audioService != null &&
                                    playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id)) {
                                audioService.errorCount = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            return true;

                        case 17:
                            if (audioService != null &&
                                    playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(id)) {
                                audioService.errorCount = 0;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                            return true;

                        // For the current track of our playlist in the service, rewinds it to 0
                        // and resets its stored cache progress; for any other track, only the
                        // cache progress is reset. The list is redrawn when something changed.
                        case 18:
                            if (audioService != null && playlist != null) {
                                boolean changed = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.errorCount = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(id), 0);
                                    }
                                    changed = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            return true;

                        // Deletes the cached copy, directly when the cache service is bound or
                        // through a DELETE intent otherwise.
                        case 19:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(id);
                                if (audioItem != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCache(audioItem.uri);
                                    } else {
                                        // use the shared cache service
                                        Intent intent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class)
                                                .putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            return true;
                        // Unknown groups go to the parent, and its answer is returned.
                        default: {
                            return super.onContextItemSelected(item);
                        }
                    }
                    // Reached only by groups 11, 14 and 15; every other case returns inside the
                    // switch.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the per-row menu, with the group ids that onContextItemSelected expects and the row
     * index as every item's id. Invalid indexes get no menu. An index without an item gets a
     * generic header and no info entry. The ringtone entry also needs phone hardware.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {
        // id is index of item in the recycler view (corresponds to Playlist object index)

        if (this.playlist != null && this.playlist.isValidIndex(id)) {
            AudioItem audioItem = this.playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled) {
                if (hasPhoneHardware()) {
                    menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled) {
                menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A tap plays the tapped row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reloads the content ad after the parent's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Both analytics labels are fixed: the screen's title string and "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572670_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Cancels a running track info loader and drops the pending item and the service reference
     * before the parent tears the activity down.
     */
    @Override
    protected void onDestroy() {
        // cancel any background operations
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // drop the audio service reference
        audioService = null;
        super.onDestroy();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Selects the index in our playlist, then plays it through the service if the adapter has an
     * item there. The cached title view is dropped so the next title update looks it up again.
     * When the service is not bound yet, the play intent is also used to bind, and
     * onServiceConnected then redraws the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter must be a PlaylistAdapter. With no adapter, no item or no service, the call
        // only selects the index.
        AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio572670.this, audioService.getClass());
                intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (serviceBound) {
                    updatePlaybackUi();
                } else {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    // hands a playlist to the audio service, keeping the service's current track selected
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepareComparison();
                // When the service playlist equals our old playlist, the new playlist keeps the
                // index it already has. Otherwise the new playlist must be the same playlist as
                // the service's, or nothing is handed over.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only while it still points at the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // playlist, first as an item and then by URI. Example: service index 3, but
                    // the playing item is at 5 in the new list, so 5 is selected; an item found
                    // nowhere leaves the index unchanged.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied into the new playlist before the hand-over.
                newPlaylist.playerState = audioService.getState();
            }
            // errorCount is reset to 0 on every hand-over to the service, as the other
            // hand-overs in this class do.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Called by the info loaders with their result. The task and item are cleared at once, while
     * the dialog work is posted to the main thread: there the progress dialog is removed, the
     * fields are rebuilt and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
        // clear references to item and task
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    trackInfoTitle = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = "";
                    // empty() is compared by identity, so only that shared instance counts as no
                    // info. With info, the title becomes the item title, two line separators and
                    // the stream's song title. The statistics text lists online status, listeners,
                    // peak, maximum and bitrate on separate lines.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                                audioItem.title + eol + eol + trackInfo.getSongTitle() : audioItem.title;
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns false for null and for a value equal to lastFailedUrl, and true otherwise.
     */
    private boolean hasNewUrl(String url) {
        boolean hasNewUrl = false;
        if (url != null) {
            if (!url.equals(lastFailedUrl)) {
                hasNewUrl = true;
            }
        }
        return hasNewUrl;
    }

    /**
     * For example, title "Song" with album "LP", artist "Band" and no year gives "Song (LP,
     * Band)". For a remote item the URI follows after a space. Without a title, the URI alone is
     * used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: no album, artist "Band" and year "1999" give "Song (Band, 1999)". When
                // none of the three is set, the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist && hasYear) {
                            title += ", " + artist + ", " + year;
                        } else if (hasArtist) {
                            title += ", " + artist;
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                message = title;
                if (audioItem.isRemote()) {
                    message = (message.length() > 0) ? message + " " : message;
                    message += audioItem.uri;
                }
            } else {
                // An item without a title and with a null or empty URI leaves the message empty,
                // and it is still wrapped below.
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for the ringtone type only, that phone
     * hardware is present. Each failure shows its own toast. On success, the item, the playlist
     * folder and the type go to SetRingtoneService.
     */
    private void setTrackAsSound(int itemIndex, int ringtoneType) {
        AudioItem audioItem;
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneHardware() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            // show an error message to the user indicating that
                            // ringtones can't be set on wifi
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        // show an error message to the user that live streams can't be set
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSetAsLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Reuses one Toast, so rapid toggles replace its text instead of queueing several toasts.
     */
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

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists, it only sets
     * progressWhenReady, which onCreateOptionsMenu replays.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem == null) {
            progressWhenReady = true;
        } else {
            progressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing the maximum age in
     * milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED answers.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        Intent intent = new Intent(
                "com.elravia.super_music_2pac.Audio572670.PlaylistManager.action.LOAD",
                null,
                this,
                Audio572670_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME",
                "Audio572670_playlist.json");
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        startService(intent);
    }

    /**
     * Starts a full expansion from the resource arrays. A playlist built from the expander's
     * settings goes into the static slot first. The intent adds the four resource ids, the file
     * name and a request to save after expanding, and the spinner starts. The result is handled by
     * the PLAYLIST_EXPANDED branch.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.elravia.super_music_2pac.Audio572670.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio572670_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio572670/playlist_1012574_879380_572670";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio572670_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio572670_track_files)
                .putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio572670_track_titles)
                .putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio572670_track_descriptions)
                .putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio572670_track_types)
                .putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME",
                        "Audio572670_playlist.json")
                .putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, then scrolls to the saved
     * list position. Finally it runs a pending auto-play when the service is free for it.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // just set the playlist in the adapter
        if (recyclerView.getAdapter() == null) {
            // create the adapter
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio572670);
            recyclerView.setAdapter(adapter);
        } else {
            // set new playlist in the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // ensure auto-play happens
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on a different
                // playlist. Example: when the service is paused on our own playlist, the request
                // is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * -1 means no primary colour, and the controls keep their background. The text colour
     * becomes themeColor in applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // apply the generated primary color to the music controls
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            // update the custom toolbar controls background
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Recolours the controls. With -1, the text colour comes from the toolbar theme when one is
     * set; otherwise the previous themeColor is kept. The shuffle and repeat icons get a secondary
     * colour derived from the theme, or themeColor when there is no theme.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // derive the color from the toolbar theme, if there is one
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = color;
        }

        // configure the icon tint color
        iconTintColor = themeColor;
        int iconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconTheme != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, iconTheme), themeColor);
        }

        // set the play/pause icon colors
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // set the track title text view color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        // set the time current color
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        // set the prev icon color
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // set the next icon color
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // set the shuffle icon color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        // set the repeat icon color
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        // set the time total color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Background pass that brings the cache entries in line with the playlist and the player. It
     * reads the activity's playlist and services from a worker thread, updates cache flags and
     * states, and returns whether anything changed so that onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio572670 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Object result is the Boolean returned by doInBackground.
            boolean playlistChanged = ((Boolean) o).booleanValue();
            if (!isCancelled()) {
                if (playlistChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // sync up the cache state with the playlist's audio files
            boolean playlistChanged = false;
            if (activity.playlist != null &&
                    activity.cacheService != null) {
                // With the cache disabled, no file is checked and fileExists stays false. Every
                // cached entry then loses its flag, and every DOWNLOADED entry is reset to NONE.
                boolean validateFileExistence = NetworkPrefs.isCacheEnabled();
                boolean downloadQueued = NetworkPrefs.isAutoDownload();
                boolean playlistPlaying = false;
                AudioItem currentItem = null;
                if (activity.audioService != null) {
                    playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used so that no item
                    // of this playlist matches as the current one.
                    currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A cached entry keeps its flag only if its file exists under the
                                // cache path.
                                if (item.cached) {
                                    boolean fileExists = false;
                                    if (validateFileExistence) {
                                        if (activity.cacheService != null) {
                                            if (item != null && item.path != null && item.path.length() > 0) {
                                                File file = new File(activity.cacheService.getCachePath(item.path));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    // drop the cached flag unless the file was validated to exist
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry without the cached flag becomes cached
                                    // when its file exists, and otherwise falls back to NONE;
                                    // either way the list counts as changed.
                                    boolean fileExists = false;
                                    if (validateFileExistence) {
                                        if (activity.cacheService != null) {
                                            if (item != null && item.path != null && item.path.length() > 0) {
                                                File file = new File(activity.cacheService.getCachePath(item.path));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        // file was validated to exist
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // With auto-download on, a queued item that is downloadable and
                                // not a live stream starts downloading now. A PLAYING or STREAMING
                                // entry that is not the current item of our playlist in the
                                // service is set to STOPPED.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // queued, but enabled to start the download during sync
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !isCurrentItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }
                            // The current item takes the service's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the entry unchanged.
                            if (playlistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        // streaming - set streaming status for track in cache
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        // playing - set playing status for track in cache
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // paused - set paused status for track in cache
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // audio service is not available so only sync the cached files
                    int playlistSize = activity.playlist.size();
                    // Without the service, only the cached flags and DOWNLOADED states are
                    // reconciled; play states are left as they are.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    boolean fileExists = false;
                                    if (validateFileExistence) {
                                        if (activity.cacheService != null) {
                                            if (item != null && item.path != null && item.path.length() > 0) {
                                                File file = new File(activity.cacheService.getCachePath(item.path));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    // drop the cached flag unless the file was validated to exist
                                    if (!fileExists) {
                                        activity.cacheService.setCached(uri, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (validateFileExistence) {
                                        if (activity.cacheService != null) {
                                            if (item != null && item.path != null && item.path.length() > 0) {
                                                File file = new File(activity.cacheService.getCachePath(item.path));
                                                if (file.exists()) {
                                                    fileExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        // file was validated to exist
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean for onPostExecute.
            return playlistChanged;
        }
    }
}
