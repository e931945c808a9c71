/*
 * Drives one playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * turns the transport buttons, row clicks and context-menu choices into intents for AudioService.
 * onStart binds AudioService and AudioCacheService and registers three local receivers. onStop
 * saves the playlist, unbinds and unregisters them, so everything about the live player is rebuilt
 * on each start. Player state comes back through AudioServiceReceiver and a one-second poll,
 * loaded or expanded playlists through the manager's static slot and PlaylistManagerReceiver, and
 * cache states through PlaylistCacheTask. Shuffle and repeat modes are kept in a named preferences
 * file and read back wherever icons or menu checks are drawn.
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
import android.content.res.Resources;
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
 * Activity for one audio playlist. It binds to AudioService for playback and listens to local
 * broadcasts from the player, the ringtone service and Audio572668_PlaylistManager. The playlist
 * is either built straight from resources or loaded and expanded through the manager.
 */
public class Audio572668 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{    private static boolean defaultFlag = true;
    /**
     * One static helper serves every instance; isParentReachable asks it with the "material"
     * style.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    // Display
    protected RecyclerView recyclerView;
    /**
     * Shared by savePlaybackPosition, which reads the first fully visible row, and
     * refreshTrackList, which scrolls back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    // Playlist
    private Playlist playlist;
    // Services
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered. onStart registers only null fields and
     * onStop unregisters and nulls them, so each receiver is registered at most once at a time.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Broadcasts
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy. It stays null until
     * the bind completes, so every use in this class checks it first.
     */
    private AudioService playerService;
    /**
     * serviceBinding is set before bindService so onStart does not bind twice while a bind is
     * pending. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer;
    /**
     * Found lazily by setTrackTitleText. A null value is also read by updatePlayerState as the cue
     * to rewrite the title from the service.
     */
    private TextView titleView;
    // Progress
    private SeekBar seekBar;
    /**
     * Both time views are found on first use by their setters and then kept.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    // Menus
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner then. It is saved across recreation.
     */
    private boolean progressWhenReady;
    // File caching
    private boolean cacheBound;
    /**
     * Set in cacheConnection and cleared in onStop. Most cache actions fall back to an intent
     * while it is null; stopping a download has no such fallback.
     */
    private AudioCacheService cacheService;
    // Options bits etc.
    private boolean refreshNeeded;
    /**
     * Decides whether onStop saves the playlist through the manager and whether onRestart
     * refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause.
     */
    private boolean retainingInstance;
    // Other bits
    private boolean pendingAutoPlay;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread, where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it reports playing, and stops re-posting itself once
     * it does not. updatePlayerState starts the loop again. A position of -1 means the service has
     * none yet, and the time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // onStop drops seekBar, so a tick that arrives afterwards ends the loop without
            // posting again.
            if (playerService != null && seekBar != null)
            {
                int position = playerService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    // ProgressBar clamps a progress below zero to zero, so the -1 leaves the bar
                    // at its start.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (playerService.isPlaying())
                {
                    // The loop is posted to the seek bar's message queue, so each tick runs on the
                    // main thread like the other view code.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public Audio572668()
    {
        super();
        // The blink runnable applies blinkVisible and then flips it. blinkVisible starts false, so
        // the first tick hides the time and the second shows it again. stopTimeBlink forces the
        // time visible.
        this.blinkTimer = new BlinkTimer(new Runnable()
        {
            public void run()
            {
                // The timer can fire before onCreate has found the view; such ticks do nothing and
                // leave blinkVisible unchanged.
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons send intents built from the service's own action strings through
     * startService. Prev and next drive the service only while it plays this playlist; otherwise
     * they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        // Every control shares this listener, so the view id picks the action.
        int id = view.getId();
        if (id == R.id.play)
        {
            // Until the bind completes, the play button does nothing.
            if (playerService != null)
            {
                // The playlist is handed to the service before the play intent, so TRACK_INDEX
                // refers to it. Without a playlist, index 0 is sent.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                // The playlist is handed over even when the service holds another one, so play
                // always switches the player to this screen's list.
                playerService.setPlaylist(this.playlist);
                // Every hand-over of a playlist to the service in this class also zeroes
                // errorCount; keep the two steps together.
                playerService.errorCount = 0;
                // Start playing through the service
                Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", index);
                // The same PLAYER_TYPE value 0 is sent by onStart and by GROUP_CACHE_AND_PLAY.
                intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                // startService delivers the intent to the running service even while it is bound;
                // every transport command reaches the service this way.
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (playerService != null)
            {
                // Pause playing through the service
                Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (playerService != null)
            {
                // Stop playing through the service
                Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next go to the service only while it plays this list; otherwise they would
            // move the cursor of the list the service is playing.
            if (isPlayingOurPlaylist())
            {
                // Move to previous track through the service
                Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Moving the local cursor only changes which row is current; nothing starts
                // playing.
                this.playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // Rebinding every row lets each one reflect the new current index.
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // The playlist is still null while the manager is loading or expanding it.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingOurPlaylist())
            {
                // Move to next track through the service
                Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles from the saved preference rather than the playlist field, so the result
            // follows what updateShuffleIcon shows. Any mode other than SEQUENTIAL turns shuffle
            // off.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // off -> one -> all -> off
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // There is no default branch, so a mode outside these three changes nothing.
            switch (repeatMode)
            {
                // setRepeatMode also updates the service, the icon and the saved preference, so
                // the next tap reads the mode it just set. Example: two taps from OFF give
                // ONE_TRACK, then ALL_TRACKS.
                case OFF:
                    // repeat one
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // repeat all
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // repeat off
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Order matters. broadcastManager must exist before onStart registers receivers. The controls
     * stub is inflated before the buttons are looked up. recyclerView and layoutManager must exist
     * before the playlist is built, because refreshTrackList needs both.
     */
    @Override
    public void onCreate(Bundle state)
    {
        // AndromoActivity.onCreate sets the layout and the toolbar, so the views looked up below
        // only exist after this call.
        super.onCreate(state);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // title
        this.setToolbarTitle(R.string.Audio572668_activity_title);

        // play controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // A ViewStub accepts its layout resource only before inflate, so it is assigned here
            // first.
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            // inflate removes the stub from the hierarchy and puts the controls in its place.
            View primary = stub.inflate();
            if (primary == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already have been found; findViewById runs only while a field is unset.
        if (playButton == null)
        {
            // Play and pause are kept in fields, because updatePlayPauseButtons swaps their
            // visibility on every state change.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next and the two mode indicators are only wired to onClick here; their icons are
        // found again in applyThemeColors and the icon updaters.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // List
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The list view is used without a null check here and in later methods, so the layout must
        // provide R.id.recycler.
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the name id as not yet set. The value is later passed to AppInfo.getAppName for
        // the generic share text.
        if (this.appNameId == -1)
        {
            // labelRes is 0 when the manifest label is a literal, in which case AppInfo.getAppName
            // loads the label through the package manager instead.
            this.appNameId = AppInfo.getAppNameId(this);
        }
        boolean needFreshPlaylist = false;
        // Only a recreated activity has saved state; a fresh launch keeps the field defaults.
        if (state != null)
        {
            // Each key read here is written in onSaveInstanceState; a missing key yields false,
            // null or the given default.
            this.showingTrackInfo = state.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.lastFailedUrl = state.getString(STATE_LAST_BAD_HTML);
            this.pendingItem = (AudioItem)state.getParcelable(STATE_GETTING_TRACK_INFO);
            // True when a track-info fetch was running when state was saved. This forces freshness
            // 0 below, so the playlist is re-read instead of taken from a file up to a day old.
            needFreshPlaylist = this.pendingItem != null;
            this.infoTitle = state.getString(STATE_TRACK_INFO_TITLE);
            this.infoAlbum = state.getString(STATE_TRACK_INFO_ALBUM);
            this.infoArtist = state.getString(STATE_TRACK_INFO_ARTIST);
            this.infoYear = state.getString(STATE_TRACK_INFO_YEAR);
            this.infoShoutcast = state.getString(STATE_TRACK_INFO_SHOUTCAST);
            this.infoDescription = state.getString(STATE_TRACK_INFO_DESCRIPTION);
            this.infoScrollY = state.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = state.getString(STATE_STATUS_TEXT);
            // Restored so an error or now-playing text survives recreation.
            if (this.statusText != null)
            {
                this.setTrackTitleText(this.statusText);
            }
            // After recreation these three flags stand as saved when the manager is busy, because
            // the busy branch below recomputes them only on a fresh launch.
            this.progressWhenReady = state.getBoolean(STATE_PROGRESS_WHEN_READY);
            this.refreshNeeded = state.getBoolean(STATE_REFRESH_NEEDED);
            this.playlistExpandable = state.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Starting a track?
        Intent myIntent = getIntent();
        // Only a fresh launch reads the extra, so a recreated activity does not start the same
        // track a second time.
        if (myIntent != null && state == null)
        {
            // -1 when the extra is absent. The track is started by refreshTrackList or
            // onServiceConnected, whichever first has both a playlist and a bound service.
            this.autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
            myIntent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // Load playlist
        if (!Audio572668_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check playlist type
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio572668_track_types, R.array.Audio572668_track_files);
            // Expandability is worked out from the track type and file arrays. Only an expandable
            // list goes through the manager and its saved file; any other list is built right
            // here.
            if (this.playlistExpandable)
            {
                // refreshNeeded keeps the refresh item in the options menu.
                this.refreshNeeded = true;
                // If the track info is not onscreen a playlist up to a day old will do,
                // otherwise re-read the data.
                long freshness = (this.showingTrackInfo || needFreshPlaylist) ? 0 : ONE_DAY_IN_MILLISECS;
                // Freshness is a maximum age in milliseconds. 0 forces a re-read;
                // ONE_DAY_IN_MILLISECS (24 * 60 * 60 * 1000 = 86,400,000) accepts a saved file up
                // to a day old.
                this.loadPlaylistFile(freshness);
            }
            else
            {
                // Playlist needs no expansion
                // Create the Playlist object and put it in the adapter
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same key, expand mode, saved modes and ownerClassName as
                // startPlaylistExpansion; keep the two builders in step.
                expander.key = "Audio572668/playlist_1012574_879380_572668";
                // addTracks returns the expander to keep using, hence the reassignment.
                expander = expander.addTracks(this, R.array.Audio572668_track_files, R.array.Audio572668_track_titles, R.array.Audio572668_track_descriptions, R.array.Audio572668_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // Built synchronously, so the list can be shown during this same onCreate.
                this.playlist = expander.build();
                // refreshTrackList attaches the adapter. Any auto-play waits for the service,
                // which is not bound yet at this point.
                this.refreshTrackList();
            }
        }
        else
        {
            // While the manager is loading, the playlist arrives later through
            // PlaylistManagerReceiver. On a fresh launch the flags are worked out here; after
            // recreation the restored values stand.
            if (state == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio572668_track_types, R.array.Audio572668_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // Before the options menu exists, this only sets progressWhenReady.
            if (Audio572668_PlaylistManager.isExpanding(this))
            {
                // Expansion is underway, so show the progress spinner
                this.startRefreshSpinner();
            }
        }

        // Set volume control stream so changes in track volume correctly affect music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Get display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The base class posts this from onCreate, so it runs after the layout and the ad
        // container exist.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Each key written here is read back in onCreate. pendingItem is stored only when set, so
     * getParcelable returns null otherwise and no fresh playlist is forced.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate() if the process is
        // killed and restarted.
        super.onSaveInstanceState(state);

        // Info gathering in progress
        if (this.pendingItem != null)
        {
            state.putParcelable(STATE_GETTING_TRACK_INFO, this.pendingItem);
        }
        // A null URL is stored as null and read back as null, so "no failed URL" survives
        // recreation.
        state.putString(STATE_LAST_BAD_HTML, this.lastFailedUrl);

        // Track info
        state.putBoolean(STATE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is written only while the info dialog is showing and its view exists;
        // otherwise onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The live offset is also copied into infoScrollY, so the field and the saved
                // value agree.
                this.infoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, this.infoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, this.infoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, this.infoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, this.infoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, this.infoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, this.infoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, this.infoDescription);

        state.putBoolean(STATE_PROGRESS_WHEN_READY, this.progressWhenReady);
        state.putBoolean(STATE_REFRESH_NEEDED, this.refreshNeeded);
        state.putBoolean(STATE_PLAYLIST_EXPANDABLE, this.playlistExpandable);

        // statusText is the last text given to setTrackTitleText; onCreate writes it back to the
        // title view.
        state.putString(STATE_STATUS_TEXT, this.statusText);
    }

    @Override
    protected void onPause()
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onPause();

        // Stores the list scroll position and the current track before the activity can be killed.
        savePlaybackPosition();

        this.retainingInstance = false;
    }

    /**
     * The playlist is saved while this.playlist is still the live object. Receivers are
     * unregistered and nulled so onStart registers each one exactly once. titleView and seekBar
     * are dropped so they are looked up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save playlist, so that expansion won't have to be done again
        if (this.playlistExpandable && !Audio572668_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is already saving or expanding.
            this.savePlaylistState();
        }

        // Stop caching
        if (this.cacheTask != null)
        {
            // The task checks isCancelled between playlist items, so it stops partway through the
            // list.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags are checked, so a bind still waiting to connect is released too.
        if (this.serviceBound || this.serviceBinding)
        {
            // Let the service go on its merry way on its own
            this.unbindService(this.serviceConnection);
            // Clearing the flags lets the next onStart bind again.
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            // cacheService is dropped with the binding, so cache actions fall back to intents
            // until the next bind connects.
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // A null titleView makes the next updatePlayerState rewrite the title from the service.
        this.titleView = null;
        // updatePlayerState finds the seek bar again in onStart; while it is null, the one-second
        // progress loop stops.
        this.seekBar = null;

        // Also clears progressWhenReady, so a stale request cannot restart the spinner.
        this.stopRefreshSpinner();
    }

    /**
     * Only playlists that go through the manager are refreshed here. Status EXPANDED starts a new
     * expansion, SAVED reloads the file only if it is more than a day old, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.refresh();
            // The manager's status, not this activity's fields, decides which refresh runs.
            PlaylistStatus mode = Audio572668_PlaylistManager.getStatus(this);
            if (mode == PlaylistStatus.EXPANDED)
            {
                // The manager saves the expanded result, since startPlaylistExpansion sends
                // SAVE_AFTER_EXPANDING, and the new list comes back as PLAYLIST_EXPANDED.
                this.startPlaylistExpansion();
            }
            else if (mode == PlaylistStatus.SAVED)
            {
                // Reload the saved playlist if it is more than a day old
                long freshness = ONE_DAY_IN_MILLISECS;
                this.loadPlaylistFile(freshness);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        if (this.pendingTask != null)
        {
            // The info task is cancelled before the activity goes, and pendingItem is dropped with
            // it.
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        // Later callbacks then find playerService null and skip their service calls.
        this.playerService = null;
        super.onDestroy();
    }

    /**
     * Binds with BIND_AUTO_CREATE, which creates the service if needed, and registers the three
     * local receivers. updatePlayerState runs before the asynchronous bind completes, so it
     * usually shows the neutral player; onServiceConnected redraws the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            // Bind to LocalService
            Intent intent = new Intent("com.elravia.super_music_2pac.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound)
        {
            // The cache service keeps the download state of each row
            Intent intent = new Intent("com.elravia.super_music_2pac.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService's result is kept, so a bind that is refused leaves cacheBound false and
            // the next onStart tries again.
            this.cacheBound = this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            // These five actions are the ones AudioServiceReceiver handles; other player
            // broadcasts never reach it.
            filter.addAction("com.elravia.super_music_2pac.broadcast.STATE_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED");
            filter.addAction("com.elravia.super_music_2pac.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.super_music_2pac.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            // These are the manager's five answers that PlaylistManagerReceiver handles, all under
            // this screen's own action prefix.
            filter.addAction("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlayerState();
    }

    /**
     * swatchColor -1 means no swatch, so the control bar keeps its background. contrastColor goes
     * straight to applyThemeColors, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
    {
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null)
            {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(contrastColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Always true, so the layout's toolbar becomes the action bar and the Up arrow can appear.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio572668_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy state
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The refresh item stays only when a refresh is needed. Its reference is kept for the spinner,
     * and a spinner requested earlier starts now. The share item is either pinned to the action
     * bar or removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        // The full menu is inflated first; the items this screen does not need are removed
        // afterwards.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareIconEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // SHOW_AS_ACTION_ALWAYS keeps share in the bar even when space is short.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded)
        {
            // startRefreshSpinner and stopRefreshSpinner act on this reference; a spinner
            // requested before the menu existed starts just below.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
            {
                this.startRefreshSpinner();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base call returns true, so the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // handled decides whether the superclass also sees the item.
        boolean handled = false;
        switch (id)
        {
            case R.id.goto_current_track:
            {
                // goto_current_track always answers with a toast; it never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first, so when the new playlist arrives refreshTrackList
            // scrolls back to the same row.
            case R.id.refresh:
            {
                // Stash where we were in the list and then go fetch the playlist again
                this.savePlaybackPosition();
                // Refresh the playlist with expansion and read it back into the
                // activity
                this.startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Launch the Activity chooser with a suitable app for broadcasting the track title
                String shareText = "";
                // The service's current track is preferred, since it can differ from the local
                // cursor, and a title equal to the no_track placeholder is not shared. Next comes
                // the local playlist's current item, and last the generic text with the app name.
                if (this.playerService != null && this.playerService.hasTrack())
                {
                    // Something has already been started, so the current item may
                    // differ from what's in the Playlist
                    String title = this.playerService.getNowPlayingText();
                    // Example: now-playing text "Song" gives listening_to with "Song". An empty
                    // text or the no_track placeholder leaves shareText empty, and the generic
                    // text is used unless a remote URI follows.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                    {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.playerService.getCurrentItem();
                    // Only a remote item's URI is appended, after a space when text is already
                    // there.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // We have a playlist to pull the track name from
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    shareText = this.describeTrack(currentItem);
                }
                // describeTrack already wraps its text in listening_to, so this fallback mainly
                // covers the service branch yielding nothing.
                if (shareText.length() == 0)
                {
                    // Fall back on generic text
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Neither shuffle entry sets handled, so after the mode changes the item also
                // passes to the superclass, which acts only on Up.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (this.playlist != null)
                {
                    // Without a playlist the repeat mode stays as it is and the item passes to the
                    // superclass.
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (this.playerService != null)
                {
                    // Stop playing through the service
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                // Reported as handled even when no service is bound.
                handled = true;
            }
            break;
            default:
                break;
        }
        if (handled != true)
        {
            // Only items this method did not handle reach AndromoActivity, which acts on Up alone.
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;

        // Carry on with the normal behaviour
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and map to RingtoneManager types here.
     * grantResults is empty when the request was cancelled. The pending values are cleared after
     * every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // pendingTrackIndex still holds the position set in setRingtoneWithPermission;
                    // it is cleared only after this switch.
                    this.setAsRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setAsRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        // The position comes straight from the adapter, so it indexes the playlist the adapter
        // shows.
        this.playTrackAt(position);
        Audio572668.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row. Each entry's id is the playlist position and its group id names
     * the action; onContextItemSelected reads both back. An invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = this.playlist.getItem(position);
        if (item != null)
        {
            // The Track Info entry is offered only when the row has an item.
            menu.setHeaderTitle(item.title);
            // Add the Track Info item
            menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled)
        {
            // Ringtones can't be set on devices without telephony
            boolean isPhone = this.isPhoneDevice();

            // Only the ringtone entry depends on isPhoneDevice; notification and alarm entries do
            // not.
            if (isPhone)
            {
                // It's a phone
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationMenuEnabled)
        {
            menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position. Managed dialogs are created once per id until removeDialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // The info dialog is built empty; onPrepareDialog fills it each time it is shown.
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    // Both ways of closing clear showingTrackInfo. onSaveInstanceState then stops
                    // storing the scroll offset, and onCreate accepts a playlist up to a day old
                    // again.
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Stop regular updates
                        Audio572668.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Stop regular updates
                        Audio572668.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            }
            case DIALOG_PROGRESS:
            {
                // The progress dialog only shows a message; the fetch itself starts in
                // onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Only acts while a task is pending. Clearing pendingItem keeps it out of saved
                // state, so onCreate will not force a fresh playlist. removeDialog makes the next
                // showDialog build a new dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User pressed the back key, so kill current task
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                break;
        }
        // Other ids go to Activity, which returns null for an id it does not know.
        return super.onCreateDialog(dialogId);
    }

    /**
     * For DIALOG_PROGRESS, preparing the dialog is what starts the info fetch, so every
     * showDialog(DIALOG_PROGRESS) launches a new task and replaces pendingTask. For
     * DIALOG_TRACK_INFO, the view is filled from the info fields. Each optional section (heading,
     * line and text) is shown only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does just
            // before it shows this dialog.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    // An empty or null title falls back to track_has_no_title, unlike the other
                    // fields, which are hidden instead.
                    view.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : this.getString(R.string.track_has_no_title));
                }

                // Artist is only shown if we know it
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Example: infoArtist "" hides the artist heading, line and text together; "A"
                // shows all three with "A" as the text.
                if (this.infoArtist != null && this.infoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(this.infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album is only shown if we know it
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(this.infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year heading only shown if there actually is one
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(this.infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast stats heading only shown if there actually are some
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                // infoShoutcast is non-empty only when fillTrackInfo had real stream info.
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(this.infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description heading only shown if there actually is a description
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                // The description is the last section, and it is the only one that restores the
                // scroll offset.
                if (this.infoDescription != null && this.infoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(this.infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text has been laid out.
                            // infoScrollY is 0 for newly fetched info and the saved offset after
                            // recreation.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio572668.this.infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_PROGRESS)
        {
            // The context menu sets pendingItem before showDialog, so here it names the row being
            // asked about.
            AudioItem item = this.pendingItem;
            if (item != null)
            {
                // Live streams go to ShoutcastInfoLoader with the stream URI; other items have
                // their tags read by AssetInfoLoader or FileProbeTask.
                boolean isLive = item.type.isLiveStream();
                if (isLive)
                {
                    // A uri equal to lastFailedUrl skips the network fetch and shows empty stream
                    // info straight away.
                    if (!this.hasNewUrl(item.uri))
                    {
                        // This stream's page is already known to be bad, so don't fetch it again
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        this.pendingItem = item;
                        Audio572668_StreamInfoListener listener = new Audio572668_StreamInfoListener(this, item);
                        ShoutcastInfoLoader loader = new ShoutcastInfoLoader(listener);
                        this.pendingTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    this.pendingItem = item;

                    Audio572668_TrackInfoCallback callback = new Audio572668_TrackInfoCallback(this, item);
                    // Assets are opened here on the main thread, because AssetInfoLoader takes an
                    // open descriptor rather than a path.
                    if (item.isAsset())
                    {
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        this.pendingTask = loader;
                        // Fetch file size / mimeType
                        try
                        {
                            String baseFileUri = item.uri;
                            String folder = this.playlist == null ? null : this.playlist.folder;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3". A null
                            // or empty folder opens "a.mp3" as is.
                            String fileUri = folder == null || "".equals(folder) ? baseFileUri : folder + "/" + baseFileUri;
                            // openFd throws FileNotFoundException, an IOException, for an asset
                            // stored compressed, and that lands in the catch below.
                            AssetFileDescriptor descriptor = this.getAssets().openFd(fileUri);
                            loader.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e)
                        {
                            // Pending state is cleared before the retry task is posted, so
                            // cancelling the progress dialog finds no task to stop.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            // Report the failure on the UI thread
                            if (handler != null)
                            {
                                Runnable r = new Audio572668_ItemOnlyInfoTask(this, item);
                                handler.post(r);
                            }
                            return;
                        }
                    }
                    else
                    {
                        // Other non-live items are probed by FileProbeTask from their URI, with
                        // the same callback as assets.
                        FileProbeTask probeTask = new FileProbeTask(callback);
                        this.pendingTask = probeTask;
                        // Fetch file size / mimeType
                        probeTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // No item to get the info for
                if (handler != null)
                {
                    Runnable r = new Audio572668_InfoUnavailableTask(this);
                    handler.post(r);
                }
            }

        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu agrees
     * with the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu itemMenu = null;
        if (item != null)
        {
            itemMenu = item.getSubMenu();
            if (itemMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                MenuItem mode = itemMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null)
                {
                    mode.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            itemMenu = item.getSubMenu();
            if (itemMenu != null)
            {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                // OFF is the starting choice, so a mode that no case matches checks the off entry.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = itemMenu.findItem(resId);
                if (mode != null)
                {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The item id is the playlist position set in onCreateContextMenu. -1 means there is no
        // position, and the item goes to the superclass.
        if (id != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case GROUP_INFO:
                {
                    if (this.playlist != null)
                    {
                        AudioItem selectedItem = this.playlist.getItem(id);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            this.pendingItem = selectedItem;
                            this.showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                }
                case GROUP_RINGTONE:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // Setting a sound needs WRITE_SETTINGS first (enforced from API 23) and
                        // storage permission second. The ringtone, notification and alarm groups
                        // differ only in their request code.
                        if (this.canWriteSystemSettings())
                        {
                            this.setRingtoneWithPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
                        }
                        else
                        {
                            this.requestWriteSettingsAccess(REQUEST_PERMISSION_SET_RINGTONE, id);
                        }
                        // Returns true even while waiting on a permission. The work resumes from
                        // onActivityResult or onRequestPermissionsResult.
                        return true;
                    }
                    break;
                }
                case GROUP_NOTIFICATION_SOUND:
                {
                    if (notificationMenuEnabled)
                    {
                        if (this.canWriteSystemSettings())
                        {
                            this.setRingtoneWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION, id);
                        }
                        else
                        {
                            this.requestWriteSettingsAccess(REQUEST_PERMISSION_SET_NOTIFICATION, id);
                        }
                        return true;
                    }
                    break;
                }
                case GROUP_ALARM_SOUND:
                {
                    if (alarmMenuEnabled)
                    {
                        if (this.canWriteSystemSettings())
                        {
                            this.setRingtoneWithPermission(REQUEST_PERMISSION_SET_ALARM, id);
                        }
                        else
                        {
                            this.requestWriteSettingsAccess(REQUEST_PERMISSION_SET_ALARM, id);
                        }
                        return true;
                    }
                    break;
                }
                case GROUP_SHARE:
                {
                    // intent stays null when the row or the playlist is missing; a toast reports
                    // it and the case still ends as handled.
                    Intent intent = null;
                    int resId;
                    if (shareMenuEnabled)
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null)
                            {
                                String shareText = this.describeTrack(audioItem);
                                if (shareText.length() == 0)
                                {
                                    // Fall back on generic text
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                                }
                                // Launch the Activity chooser with a suitable app for broadcasting the track title
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                resId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            resId = R.string.error_no_playlist;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Only remote, non-live items qualify. Any other item breaks out of the switch and
                // is still reported as handled at the end.
                case GROUP_CACHE_AND_PLAY:
                {
                    // Cache the file and start playing it when the download is done
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, an existing PendingIntent for an equal intent (extras are
                            // not compared) and the same code is returned with its old extras. A
                            // repeated code could therefore carry an earlier track index.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.elravia.super_music_2pac.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_MANAGER_PREFIX", Audio572668_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.elravia.super_music_2pac.extra.TITLE", title);
                            }
                            // The load intent is built by
                            // Audio572668_PlaylistManager.createLoadIntent for PLAYLIST_FILENAME
                            // and wrapped with its own fresh request code.
                            Intent loadIntent = Audio572668_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                if (this.cacheService != null)
                                {
                                    this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    // Without a bound cache service, the download is requested
                                    // through an explicit DOWNLOAD intent that carries the play
                                    // PendingIntent as AUTOPLAY_INTENT.
                                    Intent downloadIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                Audio572668.getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                // Both play groups start the track the same way.
                case GROUP_PLAY:
                case GROUP_PLAY_NO_CACHE:
                {
                    this.playTrackAt(id);
                    Audio572668.getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                case GROUP_CACHE:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote())
                        {
                            if (!audioItem.type.isLiveStream())
                            {
                                if (this.cacheService != null)
                                {
                                    // Caching without playing uses downloadFile when the service
                                    // is bound, or a DOWNLOAD intent with AUTOPLAY false when it
                                    // is not.
                                    this.cacheService.downloadFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                }
                case GROUP_DELETE_CACHED:
                {
                    // Delete the cached file
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                case GROUP_STOP_CACHING:
                {
                    // Stop caching on a file that's pending caching
                    if (this.playlist != null)
                    {
                        if (this.cacheService != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(id);
                            if (audioItem != null)
                            {
                                // There is no intent fallback here; without a bound cache service
                                // the row is left as it is.
                                this.cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                }
                case GROUP_PAUSE:
                {
                    // Pause
                    if (this.playerService != null && this.playlist != null)
                    {
                        // Pause, stop and restart act on the player only while it plays this
                        // playlist and the row can be played.
                        boolean isPlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                        boolean canPlay = isPlaylist && this.playlist.isCurrentIndex(id);
                        if (canPlay)
                        {
                            this.playerService.errorCount = 0;
                            // Disable autoplay, as we're explicitly pausing
                            this.playerService.setAutoResume(false);
                            Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                }
                case GROUP_STOP:
                {
                    // Stop
                    if (this.playerService != null && this.playlist != null)
                    {
                        boolean isPlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                        boolean canPlay = isPlaylist && this.playlist.isCurrentIndex(id);
                        if (canPlay)
                        {
                            this.playerService.errorCount = 0;
                            // Disable autoplay, as we're explicitly stopping
                            this.playerService.setAutoResume(false);
                            Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                }
                case GROUP_RESTART:
                {
                    // Restart the track from the beginning
                    if (this.playerService != null && this.playlist != null)
                    {
                        boolean isPlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                        boolean canPlay = isPlaylist && this.playlist.isCurrentIndex(id);
                        boolean isRestarted = false;
                        if (canPlay)
                        {
                            this.playerService.errorCount = 0;
                            this.playerService.setAutoResume(false);
                            // The player seeks to the start and the stored cache progress is reset
                            // as well, so both agree on position 0.
                            this.playerService.seekTo(0);
                            if (this.cacheService != null)
                            {
                                this.cacheService.setProgress(this.playlist.getUri(id), 0);
                            }
                            isRestarted = true;
                        }
                        else if (this.cacheService != null)
                        {
                            // Save cache position so that the track starts from zero next time you play
                            // it
                            this.cacheService.setProgress(this.playlist.getUri(id), 0);
                            // With the player elsewhere, only the stored cache progress is reset
                            // to 0, so the next play of this row starts at the beginning.
                            isRestarted = true;
                        }

                        if (isRestarted)
                        {
                            // Without an adapter the redraw is skipped and the case still ends as
                            // handled below.
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group ends here with true, even when it did nothing (no playlist, no
            // cache service, a row that can't be played). Only unknown groups reach the
            // superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Redraws the control bar from the service. Without a bound service, or with the service on
     * another playlist, the controls show a disabled neutral state. The seek bar is looked up on
     * each call because onStop drops it.
     */
    private void updatePlayerState()
    {
        // Leaves player in disabled state and just returns if service is
        // not ready.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar == null)
        {
            return;
        }

        if (this.playerService == null || !this.isPlayingOurPlaylist())
        {
            // Show the player in neutral state until we know what's happening
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitleText(this.getString(R.string.no_track));
            this.stopTimeBlink();
            // Get list to refresh from cache
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        this.seekBar.setEnabled(true);
        if (this.playerService.hasTrack())
        {
            // The bar's maximum is the duration, so positions from getPosition map straight onto
            // it.
            this.seekBar.setMax(this.playerService.getDuration());
            // The title is replaced only when the view was dropped or nothing meaningful is shown.
            // This keeps an error or now-playing text set by a broadcast on screen.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
            {
                // Show current track title
                String trackTitle = this.playerService.getNowPlayingText();
                this.setTrackTitleText(trackTitle);
            }
            String text;
            int pos = this.playerService.getPosition();
            if (pos != -1)
            {
                this.seekBar.setProgress(pos);
                text = TimeFormat.format(pos);
            }
            else
            {
                // No position known yet
                this.seekBar.setProgress(0);
                text = "0:00";
            }
            this.setCurrentTimeText(text);
            int total = this.playerService.getDuration();
            // A duration of -1 shows 0:00, as an unknown position does.
            this.setTotalTimeText(total != -1 ? TimeFormat.format(total) : "0:00");
            // Starts the one-second progressUpdater loop.
            if (this.playerService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // With no track loaded the bar stays enabled and sits at 0.
            seekBar.setProgress(0);
        }
        // The listener is installed again on each call. Seeks reach the service only while it
        // plays this playlist, but the time label follows the thumb in every case.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // fromUser is false for the changes this class makes through setProgress, so only
                // drags by the user seek or move the label.
                if (fromUser && playerService != null)
                {
                    if (isPlayingOurPlaylist())
                    {
                        playerService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        // Set play, pause widgets
        this.updatePlayPauseButtons(playerService.isPlaying());
    }

    /**
     * Writes to the per-activity preferences from getPreferences, which are separate from the
     * getPrefs file that holds the modes. commit writes synchronously, so the values are stored
     * before onPause returns.
     */
    private void savePlaybackPosition()
    {
        // Before onCreate has made the layout manager there is nothing to save.
        if (this.layoutManager == null)
        {
            return;
        }
        // First visible item, used to store position in list
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, so 0 is stored instead.
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }
        // Save the index of the first visible item in SharedPreferences
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // refreshTrackList reads listIndex back to scroll the list.
                editor.putInt("listIndex", listIndex);
                if (this.playlist != null)
                {
                    // playerState and currentTrack are written only with a playlist; without one
                    // the values stored earlier stay.
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void resetProgress()
    {
        // onStop may have dropped the seek bar, so it is found again first.
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void startTimeBlink()
    {
        if (this.blinkTimer != null)
        {
            this.blinkTimer.start();
        }
    }

    private void stopTimeBlink()
    {
        if (this.blinkTimer != null && this.currentTimeView != null)
        {
            this.blinkTimer.stop();
            // Left visible so that stopping mid-blink never leaves the time hidden. Does nothing
            // until currentTimeView has been looked up.
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the refresh item is not there yet, the request is kept in progressWhenReady and
     * onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshSpinner()
    {
        if (this.refreshItem != null)
        {
            // Once the item exists, the request is carried out at once and the pending flag is
            // spent.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        }
        else
        {
            // Start it when it becomes ready to go
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        // Cleared even without the item, so a later onCreateOptionsMenu does not restart a spinner
        // that was already stopped.
        this.progressWhenReady = false;
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. The list scrolls
     * back to the row saved by savePlaybackPosition.
     */
    private void refreshTrackList()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null)
        {
            // The activity is passed as the context and as both listeners the adapter calls back.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio572668));
        }
        else
        {
            PlaylistAdapter myAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (myAdapter != null)
            {
                // The existing adapter is kept and only switched to the new playlist.
                myAdapter.setPlaylist(this.playlist);
            }
        }

        // Restore the index of the first visible item from SharedPreferences
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // 0, the top row, when no position has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.playerService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                // Used from notification
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                // Auto-play happens only when the service is stopped, or is paused on another
                // playlist, so a paused track of this playlist is not restarted. The requested
                // track is consumed either way.
                if (this.playerService.isStopped() || (this.playerService.isPaused() && !isSamePlaylist))
                {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // Unset the auto-play track
                this.autoPlayTrack = -1;
            }
            else
            {
                if (!this.pendingAutoPlay)
                {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                if (this.playerService.isStopped() || (this.playerService.isPaused() && !isSamePlaylist))
                {
                    this.playTrackAt(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * -1 takes the text colour from the toolbar theme's primary colour; without that theme,
     * activeIconColor keeps its current value. Transport controls and times use the active colour.
     * The shuffle and repeat indicators start in the inactive colour until their update methods
     * recolour them per mode.
     */
    private void applyThemeColors(int textColor)
    {
        // Respect custom tint for toolbar
        if (textColor == -1)
        {
            // A toolbar theme attribute that resolves to 0 leaves activeIconColor as it was.
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.activeIconColor = textColor;
            }
        }
        else
        {
            this.activeIconColor = textColor;
        }
        // Without a toolbar theme the inactive colour equals the active one, so the mode icons
        // look the same whatever the mode.
        this.inactiveIconColor = this.activeIconColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), this.activeIconColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.activeIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.activeIconColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * The gate for every action sent to the service and for AudioServiceReceiver. It is true only
     * when both playlists exist and the service's playlist counts as the same as ours.
     */
    private boolean isPlayingOurPlaylist()
    {
        return this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist());
    }

    /**
     * Keeps the request code and the track position, then asks before opening the system screen.
     * The answer arrives in onActivityResult with REQUEST_PERMISSION_WRITE_SETTINGS; declining or
     * cancelling clears both values.
     */
    private void requestWriteSettingsAccess(final int requestCode, final int position)
    {
        // Both values must survive the trip to the settings screen, because onActivityResult needs
        // them to resume.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name is spelled out here rather than read from
                        // getPackageName(), so it must match the application id.
                        intent.setData(Uri.parse("package:com.elravia.super_music_2pac"));
                        Audio572668.this.startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel
                        Audio572668.this.pendingRequestCode = -1;
                        Audio572668.this.pendingTrackIndex = -1;
                        return;
                    // Any other button value clears the request, just like Cancel.
                    default:
                        Audio572668.this.pendingRequestCode = -1;
                        Audio572668.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        this.showConfirmDialog(message, listener, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Audio572668.this.pendingRequestCode = -1;
                Audio572668.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * After the system settings screen, the ringtone step resumes only if the permission is now
     * granted and a request is still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS)
        {
            if (this.canWriteSystemSettings())
            {
                // Both values must still be set; a request cleared by a cancel in the meantime is
                // not resumed.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                {
                    // This goes on to the storage permission check, so the settings grant alone
                    // does not set the sound.
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * index is a playlist position. External storage must be mounted. Live streams are refused,
     * and a ringtone (but not a notification or alarm sound) is refused on devices without
     * telephony.
     */
    private void setAsRingtoneOfType(int index, int ringtoneType)
    {
        // Checked first, so without mounted external storage no playlist lookup is made.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                // An index outside the playlist leaves item null and gives the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Example: a live item chosen as alarm gives unable_to_set_live_stream
                        // with the alarm_sound name.
                        String typeName = this.getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The outcome comes back as a RINGTONE_SET or ERROR broadcast, which
                        // SetRingtoneReceiver receives without showing anything.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each switch to SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled
     * only when its items differ from ours. After onServiceConnected the two can be one object,
     * which the local shuffle has already covered. The mode is then persisted; it drives the icons
     * and the menu checks.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        Playlist list = this.playlist;
        if (list != null)
        {
            list.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                list.shuffle();
            }
        }
        Playlist serviceList = playerService != null ? playerService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            // With no local playlist, the service's list is shuffled without the order check.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !serviceList.hasSameOrder(this.playlist) : true))
            {
                serviceList.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes before it returns, so an immediate getSavedShuffleMode already
                // reads the new name.
                editor.putString(PREFERENCE_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            this.showToast(msg);
        }
    }

    /**
     * true shows pause only while the service plays this playlist; otherwise play is shown.
     * Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        // Example: true while the service plays another list gives playing false, so play shows
        // and pause hides.
        boolean playing = visible ? this.isPlayingOurPlaylist() : false;
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (playing)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (playing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int colour = 0;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colour = this.inactiveIconColor;
                    break;

                // SHUFFLE keeps the current drawable and only switches to the active colour.
                case SHUFFLE:
                    colour = this.activeIconColor;
                    break;

                // Any other mode gets the sequential look and returns early.
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        // Both icons follow the saved preferences rather than the playlist fields, the same source
        // the menu checks use.
        this.updateShuffleIcon(this.getSavedShuffleMode());
        this.updateRepeatIcon(this.getSavedRepeatMode());
    }

    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(text);
        }
    }

    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        // OK and Cancel share one click listener, which tells them apart by its which value; back
        // or an outside touch goes to the cancel listener.
        android.support.v7.app.AlertDialog.Builder adBuilder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        Dialog adDialog = adBuilder.create();
        adDialog.show();
    }

    /**
     * false for a null uri or for the URL last recorded in lastFailedUrl, which lets
     * onPrepareDialog skip a repeat fetch.
     */
    private boolean hasNewUrl(String uri)
    {
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    private boolean isCachedFileAvailable(String path)
    {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. A
     * service playlist from a different source is left alone. If the service playlist equals the
     * local one, only the player state is copied. If the service has no playlist, newPlaylist is
     * handed over as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.playerService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Called right before isEqualTo; keep the two calls together.
                Playlist.prepareComparison();
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played. Otherwise the item is searched for in newPlaylist, first as an
                    // item and then by uri. A result of -1 leaves newPlaylist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.playerService.getCurrentItem()))
                    {
                        // Example: the service's index is 4 but its item 4 is no longer the
                        // playing item; if the playing item is found at 6 in newPlaylist, 6
                        // becomes current there.
                        AudioItem currentItem = this.playerService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so that savePlaybackPosition stores the service's state with this
                // playlist.
                newPlaylist.playerState = this.playerService.getState();
            }
            // Reached in every case but the different-source one, including a service that had no
            // playlist.
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.errorCount = 0;
        }
    }

    /**
     * Stream info is compared with ShoutcastInfo.empty() by reference, so only that instance counts
     * as empty. Example: item title "Radio" and song "Song" give "Radio", two line breaks, then
     * "Song"; an empty song title leaves just "Radio". Artist, album and year are blanked, so
     * their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String infoString = "";
        if (info != null && info != ShoutcastInfo.empty())
        {
            String newLine = System.getProperty("line.separator");
            String title = info.getSongTitle();
            this.infoTitle = title.length() > 0 ? item.title + newLine + newLine + title : item.title;
            // Any nonzero online value counts as online.
            String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            infoString = status + newLine;

            // The current and unique counts share one line; peak, maximum and bitrate follow on
            // lines of their own, with no break after the bitrate.
            String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            infoString += listeners + newLine;
            listeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            infoString += listeners + newLine;
            listeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            infoString += listeners + newLine;
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            infoString += bitrate;
        }
        else
        {
            this.infoTitle = item.title;
        }
        // infoShoutcast stays empty for null or empty info, which hides the stream section.
        this.infoShoutcast = infoString;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * Pending state is cleared at once and the dialog swap is posted to the handler. The progress
     * dialog is removed before the info dialog appears, and new info starts scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Cleared at once, so cancelling the progress dialog while the swap is still queued finds
        // no task to stop.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null)
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    // removeDialog drops the progress dialog for good, so the next request builds
                    // a fresh one.
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the view from the fields just
                    // set.
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewUrl(item.uri);
                }
            };
            this.handler.post(r);
        }
    }

    /**
     * Example: title "T", artist "A", year "Y" and no album give "T (A, Y)". With isRemote, the
     * uri follows after a space. Without a title, the uri alone is used. The result is always
     * wrapped in listening_to, even when empty.
     */
    private String describeTrack(AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String performer = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = performer != null && performer.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Example: title "T" with only album "B" gives "T (B)"; with only year "Y" it
                // gives "T (Y)".
                if (showArtist || showAlbum || showYear)
                {
                    title += " (";
                    if (showArtist)
                    {
                        title += performer;
                        if (showAlbum)
                        {
                            title += ", " + album;
                        }
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showAlbum)
                    {
                        title += album;
                        if (showYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (showYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                shareText = title;
                if (item.isRemote())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    shareText = item.uri;
                }
            }
        }
        // Example: an item with neither a title nor a URI gives listening_to with an empty
        // argument.
        return this.getString(R.string.listening_to, shareText);
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of showing several
     * toasts in turn.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Reads the name stored by setRepeatMode, defaulting to OFF. The playlist and service
     * fallbacks apply only when no preferences are available. valueOf throws on a name that is not
     * a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            // OFF is the default name, so repeat starts off until the user picks a mode.
            String repeat = prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.playerService != null)
            {
                repeatMode = this.playerService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            int colour = 0;
            switch (repeatMode)
            {
                case OFF:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colour = this.inactiveIconColor;
                    break;
                // ONE_TRACK is the only mode with its own drawable.
                case ONE_TRACK:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colour = this.activeIconColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colour = this.activeIconColor;
                    break;
                // Any other mode gets the off look and returns early.
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service, the local playlist, the icon and the preference are all updated, so they agree
     * even when the service or the playlist is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (this.playerService != null)
        {
            // The service is told directly here, while shuffle reaches the service only through
            // its playlist's field.
            this.playerService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            this.showToast(msg);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * The local cursor moves first. The item is fetched through the adapter, and nothing plays if
     * it is missing or no service is held. The playlist is handed over before the play intent, so
     * the index refers to it.
     */
    private void playTrackAt(int index)
    {
        if (this.playlist != null)
        {
            // The cursor moves even when nothing ends up playing, so the chosen row becomes
            // current either way.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A missing adapter or a null item from getItem stops here, before any call to the
        // service.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && this.playerService != null)
        {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.errorCount = 0;
            this.playerService.setAutoResume(false);
            // Start playing through the service
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updatePlayerState to write the title of the new track.
            this.titleView = null;
            // When not yet bound, the same play intent is used for the bind, and updatePlayerState
            // then runs from onServiceConnected.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                // bind to LocalService
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updatePlayerState();
            }
        }
    }

    private void setTrackTitleText(String title)
    {
        // Kept even when the view is missing, because it is saved in instance state and compared
        // against the no_track placeholder.
        this.statusText = title;

        if (this.titleView == null)
        {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. A rationale dialog, when the platform asks for one, comes
     * before the system request, and the answer reaches onRequestPermissionsResult with the same
     * code. If the permission is already granted, the work runs at once and the pending values are
     * cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        // Stored before any dialog, so the request lasts until onRequestPermissionsResult or a
        // cancel clears it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // true after an earlier refusal that did not ask never to be asked again; the dialog
            // explains before the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // pendingRequestCode still equals requestCode here, so the answer
                            // comes back with the same code.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio572668.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio572668.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel
                                Audio572668.this.pendingRequestCode = -1;
                                Audio572668.this.pendingTrackIndex = -1;
                                return;
                            default:
                                Audio572668.this.pendingRequestCode = -1;
                                Audio572668.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                this.showConfirmDialog(message, listener, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio572668.this.pendingRequestCode = -1;
                        Audio572668.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The permission has already been granted
            switch (requestCode)
            {
                // A code outside 1 to 3 matches no case and only clears the pending values.
                case REQUEST_PERMISSION_SET_ALARM:
                    this.setAsRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION:
                    this.setAsRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_RINGTONE:
                    this.setAsRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The new Playlist reaches the manager through its static slot, not the intent, and is placed
     * there before the EXPAND intent is sent. SAVE_AFTER_EXPANDING asks for the result to be
     * written to PLAYLIST_FILENAME, and PLAYLIST_EXPANDED brings it back.
     */
    private void startPlaylistExpansion()
    {
        // Intent to start expansion
        Intent expandIntent = new Intent("com.elravia.super_music_2pac.Audio572668.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio572668_PlaylistManager.class);

        // Build new Playlist object here
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio572668/playlist_1012574_879380_572668";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The playlist is handed over directly rather than through the intent
        Audio572668_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572668_track_files);
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572668_track_titles);
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572668_track_descriptions);
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572668_track_types);
        // This is the same file that loadPlaylistFile reads, so a later LOAD finds the saved
        // result.
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(expandIntent);
        // Spin the refresh icon to show we're getting new stuff
        this.startRefreshSpinner();
    }

    /**
     * this.playlist is placed in the manager's static slot, not the intent, before the SAVE intent
     * is sent.
     */
    private void savePlaylistState()
    {
        // Save playlist before we lose it - may have been extended from its
        // original size. Get the service to do this as it has the playlist
        // object
        Intent intent = new Intent("com.elravia.super_music_2pac.Audio572668.PlaylistManager.action.SAVE", null, this, Audio572668_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio572668_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Defaults to SEQUENTIAL, and the key PLAYLIST_MODE holds the shuffle mode. The fallbacks
     * apply only without preferences; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            String shuffle = prefs.getString(PREFERENCE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffle);
        }
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.playerService != null)
            {
                shuffleMode = this.playerService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSystemSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * timeToCache is the maximum age in milliseconds. The answer arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylistFile(long timeToCache)
    {
        Intent readIntent = new Intent("com.elravia.super_music_2pac.Audio572668.PlaylistManager.action.LOAD", null, this, Audio572668_PlaylistManager.class);
        readIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        readIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS", timeToCache);
        this.startService(readIntent);
    }

    /**
     * The modes live in this named file, apart from the per-activity file used by
     * savePlaybackPosition.
     */
    private SharedPreferences getPrefs()
    {
        // MODE_PRIVATE limits the file to this app.
        return this.getSharedPreferences("com.elravia.super_music_2pac.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPhoneDevice()
    {
        // Ringtones can't be set on devices without telephony
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules a device out.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        String event = "Audio".toLowerCase();
        event += "_event";
        return event;
    }

    private String getRingtoneTypeName(int type)
    {
        int resId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Callers here pass only the three RingtoneManager types.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(resId);
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for both ringtone outcomes; neither is shown to the user.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Let's not bother the user for this successful event
            }
            else if ("com.elravia.super_music_2pac.SetRingtoneService.ERROR".equals(action))
            {
                // Let's not bother the user for this unsuccessful event
            }
        }
    }

    /**
     * Receives the manager's answers to LOAD, SAVE and EXPAND requests. It is registered from
     * onStart to onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the playlist to the service if it has none or the same one
                boolean updateService = true;
                // This is decided before this.playlist is replaced, because the check compares the
                // service's playlist with the old local one. updateService is false when no
                // service is bound, or when the service holds a different playlist, which is then
                // left alone.
                if (Audio572668.this.playerService == null || Audio572668.this.playerService.getPlaylist() != null && !Audio572668.this.playerService.getPlaylist().isSamePlaylist(Audio572668.this.playlist))
                {
                    // && binds tighter than ||, so a bound service whose playlist is null makes
                    // the test false and updateService stays true.
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Replace existing playlist
                Playlist foundPlaylist = Audio572668_PlaylistManager.getCurrentPlaylist();
                // The loaded object arrives through the manager's static slot, not through the
                // intent. A null leaves the current playlist and the controls untouched. The saved
                // shuffle and repeat modes override whatever the file stored.
                if (foundPlaylist != null)
                {
                    Audio572668.this.playlist = foundPlaylist;

                    Audio572668.this.playlist.repeatMode = repeatMode;
                    Audio572668.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the new list's cursor to the playing track before
                    // the adapter is given the list.
                    Audio572668.this.syncServicePlaylist(Audio572668.this.playlist);

                    Audio572668.this.refreshTrackList();
                    // Shuffle state may have changed, so reflect this in GUI
                    Audio572668.this.updateModeIcons();
                    // Save playlist to file so that we don't have to run the expander every
                    // time
                    Audio572668.this.savePlaylistState();
                    // syncServicePlaylist above can already have handed the playlist over; this
                    // repeats it only for the cases decided before the swap.
                    if (updateService)
                    {
                        Audio572668.this.playerService.setPlaylist(Audio572668.this.playlist);
                        Audio572668.this.playerService.errorCount = 0;
                    }
                    // The controls are redrawn now that isPlayingOurPlaylist compares against the
                    // new list.
                    Audio572668.this.updatePlayerState();

                    // Shows a paused track with a blinking time, the same as after a Paused
                    // STATE_CHANGED broadcast.
                    if (Audio572668.this.playerService != null && Audio572668.this.isPlayingOurPlaylist() && Audio572668.this.playerService.getState() == AudioService.PlayerState.Paused)
                    {
                        Audio572668.this.startTimeBlink();
                    }
                }
            }
            else if ("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Need to expand the playlist
                Audio572668.this.startPlaylistExpansion();
            }
            else if ("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Only hand the playlist to the service if it has none or the same one
                boolean updateService = true;
                // Same rule as the PLAYLIST_LOADED branch, and it must likewise run before the
                // swap below.
                if (Audio572668.this.playerService == null || Audio572668.this.playerService.getPlaylist() != null && !Audio572668.this.playerService.getPlaylist().isSamePlaylist(Audio572668.this.playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Replace existing playlist
                Playlist foundPlaylist = Audio572668_PlaylistManager.getCurrentPlaylist();
                // Whether or not a playlist came back, the spinner below is stopped.
                if (foundPlaylist != null)
                {
                    Audio572668.this.playlist = foundPlaylist;

                    Audio572668.this.playlist.repeatMode = repeatMode;
                    Audio572668.this.playlist.shuffleMode = shuffleMode;

                    Audio572668.this.syncServicePlaylist(Audio572668.this.playlist);

                    Audio572668.this.refreshTrackList();
                    // Shuffle state may have changed, so reflect this in GUI
                    Audio572668.this.updateModeIcons();
                    // No savePlaylistState here, because the expansion request already set
                    // SAVE_AFTER_EXPANDING.
                    if (updateService)
                    {
                        Audio572668.this.playerService.setPlaylist(Audio572668.this.playlist);
                        Audio572668.this.playerService.errorCount = 0;
                    }
                }
                // Stop refresh animation
                Audio572668.this.stopRefreshSpinner();
            }
            else if ("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.elravia.super_music_2pac.Audio572668.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is read only for ERROR; an error without the extra is ignored.
                String value = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only expansion failures stop the spinner; load and save failures are
                        // ignored. The status extra must hold a PlaylistStatus name, because
                        // valueOf throws on anything else.
                        case ERROR_EXPANDING:
                        {
                            // Stop spinner on error
                            Audio572668.this.stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Player broadcasts are dropped while the service plays another playlist, so they never change
     * this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!Audio572668.this.isPlayingOurPlaylist())
            {
                return;
            }

            if ("com.elravia.super_music_2pac.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateStr = intent.getStringExtra("com.elravia.super_music_2pac.extra.STATE");
                intent.getIntExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                // The state extra must hold an AudioService.PlayerState name, because valueOf
                // throws otherwise.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState)
                {
                    // The gate above ensures isPlayingOurPlaylist, so updatePlayPauseButtons(true)
                    // shows pause at once while the track prepares.
                    case Preparing:
                        if (Audio572668.this.playerService != null)
                        {
                            Audio572668.this.setTrackTitleText(Audio572668.this.playerService.getNowPlayingText());
                        }
                        Audio572668.this.updatePlayPauseButtons(true);
                        Audio572668.this.stopTimeBlink();
                        if (Audio572668.this.seekBar != null)
                        {
                            Audio572668.this.seekBar.setProgress(0);
                        }
                        Audio572668.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // resetProgress finds the seek bar again if onStop dropped it, unlike the
                        // Preparing case, which skips a missing bar.
                        Audio572668.this.resetProgress();
                        Audio572668.this.updatePlayPauseButtons(false);
                        Audio572668.this.stopTimeBlink();
                        // Stopped blanks the title but leaves the no_track placeholder in place.
                        if (Audio572668.this.statusText != null && !Audio572668.this.statusText.equals(Audio572668.this.getString(R.string.no_track)))
                        {
                            Audio572668.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // updatePlayerState also restarts the one-second progress loop while the
                        // service plays.
                        Audio572668.this.updatePlayerState();
                        Audio572668.this.updatePlayPauseButtons(true);
                        Audio572668.this.stopTimeBlink();
                        break;
                    case Paused:
                        // Show the Play widget, hide Pause, start blinking
                        Audio572668.this.updatePlayPauseButtons(false);
                        Audio572668.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Get list to refresh from cache
                RecyclerView.Adapter adapter = Audio572668.this.recyclerView.getAdapter();
                // Row states follow the player, so the list is redrawn on every state change.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio572668.this.seekBar != null)
                {
                    // 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.elravia.super_music_2pac.extra.SEEK_POSITION", 0);
                    Audio572668.this.seekBar.setProgress(seekPosition);
                    Audio572668.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.elravia.super_music_2pac.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Once the player has stopped, a real title is
                // blanked, matching the Stopped case above.
                if (text == null || text.length() == 0)
                {
                    text = Audio572668.this.getString(R.string.no_track);
                }
                // Once stopped, clear the title instead of showing the now playing text
                else if (Audio572668.this.playerService != null && Audio572668.this.playerService.getState() == AudioService.PlayerState.Stopped)
                {
                    if (Audio572668.this.statusText != null && !Audio572668.this.statusText.equals(Audio572668.this.getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                Audio572668.this.setTrackTitleText(text);
            }
            else if ("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.elravia.super_music_2pac.broadcast.ERROR".equals(action))
            {
                // Show the error text prominently
                String errorMsg = intent.getStringExtra("com.elravia.super_music_2pac.extra.ERROR_MESSAGE");
                // The message stays on screen because updatePlayerState only rewrites a dropped
                // view or a null or placeholder title.
                if (errorMsg != null)
                {
                    Audio572668.this.setTrackTitleText(errorMsg);
                }
            }
        }
    }
    /**
     * Reconciles cache records with the files on disk and with the player, off the main thread.
     * activity must be set before execute. It returns true when any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Set by cacheConnection right before execute; doInBackground reaches the playlist and
         * both services through it.
         */
        Audio572668 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean modified = false;
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                // With caching disabled, every cached flag counts as stale.
                boolean isCacheEnabled = NetworkPrefs.isCacheEnabled();
                // Both settings are read once per run, so a change made while the loop runs is not
                // seen until the next task.
                boolean isAutoDownload = NetworkPrefs.isAutoDownload();
                if (this.activity.playerService != null)
                {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When the service plays another playlist, no item can match as the current
                    // one.
                    AudioItem currentItem = isPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    // Check that all indicated cached files are actually present
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Rows without a cache record skip the repairs below but can still be
                            // marked by the current-track step.
                            final AudioCacheService audioCacheService = this.activity.cacheService;
                            // Fix any bogus Download states
                            if (audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A cached flag survives only while caching is on and the cache
                                // file exists; otherwise it is cleared.
                                if (cacheItem.cached)
                                {
                                    boolean needCache = false;
                                    if (isCacheEnabled && audioCacheService != null)
                                    {
                                        if (cacheItem.path != null && cacheItem.path.length() > 0)
                                        {
                                            String cachePath = audioCacheService.getCachePath(cacheItem.path);
                                            File cache = new File(cachePath);
                                            if (cache.exists())
                                            {
                                                needCache = true;
                                            }
                                        }
                                    }
                                    if (!needCache)
                                    {
                                        // Example: a cached flag whose file has been deleted is
                                        // cleared and counts as a change.
                                        audioCacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Item is downloaded but not flagged as cached
                                    boolean needCache = false;
                                    if (isCacheEnabled && audioCacheService != null)
                                    {
                                        if (cacheItem.path != null && cacheItem.path.length() > 0)
                                        {
                                            String cachePath = audioCacheService.getCachePath(cacheItem.path);
                                            File cache = new File(cachePath);
                                            if (cache.exists())
                                            {
                                                needCache = true;
                                            }
                                        }
                                    }
                                    // A DOWNLOADED item whose file exists becomes cached; without
                                    // the file its state drops to NONE. Both count as a change.
                                    if (needCache)
                                    {
                                        audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued remote, non-live items restart only with auto-download
                                // on.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            // Restart queued downloads
                                            audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // Reset items that are no longer being played
                                    if (!isPlaylist || !isCurrentItem)
                                    {
                                        // A PLAYING or STREAMING state left on a row that is no
                                        // longer current becomes STOPPED.
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // Reflect the player's state on the current track
                            if (isPlaylist && isCurrentItem)
                            {
                                // The current row mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused. In any other state it is left as
                                // it is.
                                CacheItem.CacheState status = null;
                                if (this.activity.playerService.isPlaying())
                                {
                                    // isStreaming picks STREAMING over PLAYING for the row being
                                    // played.
                                    status = this.activity.playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (this.activity.playerService.isPaused())
                                {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // continue skips the status write and leaves modified as it
                                    // was.
                                    continue;
                                }
                                audioCacheService.setStatus(uri, status);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // no player service
                    // Check that all indicated cached files are actually present
                    int count = this.activity.playlist.size();
                    // Without a player service only the file checks run, and play states are left
                    // alone.
                    for (int i = 0; i < count && !this.isCancelled(); ++i)
                    {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            final AudioCacheService audioCacheService = this.activity.cacheService;
                            if (audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean needCache = false;
                                    if (isCacheEnabled && audioCacheService != null)
                                    {
                                        if (cacheItem.path != null && cacheItem.path.length() > 0)
                                        {
                                            String cachePath = audioCacheService.getCachePath(cacheItem.path);
                                            File cache = new File(cachePath);
                                            if (cache.exists())
                                            {
                                                needCache = true;
                                            }
                                        }
                                    }
                                    if (!needCache)
                                    {
                                        audioCacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Item is downloaded but not flagged as cached
                                    boolean needCache = false;
                                    if (isCacheEnabled && audioCacheService != null)
                                    {
                                        if (cacheItem.path != null && cacheItem.path.length() > 0)
                                        {
                                            String cachePath = audioCacheService.getCachePath(cacheItem.path);
                                            File cache = new File(cachePath);
                                            if (cache.exists())
                                            {
                                                needCache = true;
                                            }
                                        }
                                    }
                                    if (needCache)
                                    {
                                        audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts it back.
            return modified;
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            final Boolean modified = (Boolean)obj;
            // A cancelled task skips the redraw even if it changed records.
            if (!this.isCancelled())
            {
                if (modified)
                {
                    if (this.activity.recyclerView != null)
                    {
                        // Update Playlist display
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each must differ from the others so
     * no saved value overwrites another.
     */
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_LAST_BAD_HTML = "LastBad7Html";
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String STATE_REFRESH_NEEDED = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_STATUS_TEXT = "StatusText";
    /**
     * Load, save, expansion and the cache-and-play load intent all use this name; they must agree.
     */
    private final static String PLAYLIST_FILENAME = "Audio572668_playlist.json";
    /**
     * Codes 1 to 3 select the RingtoneManager type in setRingtoneWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen, kept apart from the permission
     * codes.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Keys in the getPrefs file; PLAYLIST_MODE holds the shuffle mode. Renaming a key loses the
     * stored choice.
     */
    static final String PREFERENCE_SHUFFLE_MODE = "PLAYLIST_MODE";
    static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    // The length of a day expressed in milliseconds
    private static final long ONE_DAY_IN_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * showDialog, removeDialog and the two dialog callbacks all key on these ids, so each must
     * stay distinct.
     */
    private static final int DIALOG_PROGRESS = 3;
    // Context menu groups
    private static final int GROUP_INFO = 6;
    /**
     * The group id names the context-menu action while the item id holds the playlist position, so
     * all group values must stay distinct.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_CACHE = 12;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_DELETE_CACHED = 19;
    private static final int GROUP_STOP_CACHING = 13;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_PLAY_NO_CACHE = 15;
    // Colours
    private int toolbarColor;
    /**
     * -1 until onCreate fills it.
     */
    private int appNameId = -1;
    private String statusText;
    /**
     * -1 means no ringtone request is open. Otherwise it holds a REQUEST_PERMISSION_SET_* code. It
     * is cleared together with pendingTrackIndex when the request finishes, is refused or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position of the chosen track, which is the context-menu item id.
     * onRequestPermissionsResult passes it on as the index.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private AudioCacheController cacheBinder;
    /**
     * Both colours keep their initial value until applyThemeColors replaces them from the theme or
     * from a toolbar swatch.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    // Menu display prefs
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags and ringtoneMenuEnabled are all true and are not changed in this class, so every
     * optional context entry is offered, with ringtone still subject to isPhoneDevice.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    private View trackInfoView;
    /**
     * Set by showTrackInfo and cleared when the info dialog closes. onSaveInstanceState stores it
     * and onCreate reads it back.
     */
    boolean showingTrackInfo;
    // Remember what track info was displayed as rotation re-creates the view
    int infoScrollY; // Position of text in the window
    /**
     * These are the fields the info dialog shows; showTrackInfo and onCreate's restore fill them,
     * and onSaveInstanceState saves them.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Declared volatile, so a write made on another thread is seen by the next read on the main
     * thread.
     */
    volatile String lastFailedUrl;
    /**
     * Set while track info is being fetched. If it survives into saved state, onCreate asks for a
     * fresh playlist.
     */
    AudioItem pendingItem;
    /**
     * The running info loader, cancelled from the progress dialog and from onDestroy.
     */
    TrackInfoTask pendingTask;
    // Misc bits, pieces and status flags
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    /**
     * -1 means no track was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Media Play control service
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on every successful bind, including one started from playTrackAt. The controls are
        // redrawn first, so they stop showing the neutral state set in onStart. The playlists are
        // reconciled next, and a requested auto-play runs only after that.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder)service;
            Audio572668.this.playerService = (AudioService)binder.serviceReference.get();
            Audio572668.this.serviceBound = true;

            // Force state in service to match or it'll differ from what we're
            // displaying
            Audio572668.this.updatePlayerState();
            // A paused player shows the blinking time as soon as the bind completes.
            if (Audio572668.this.playerService != null && Audio572668.this.isPlayingOurPlaylist())
            {
                if (Audio572668.this.playerService.getState() == AudioService.PlayerState.Paused)
                {
                    Audio572668.this.startTimeBlink();
                }
            }

            // Keep the activity's and the service's playlists in sync
            if (Audio572668.this.playlist != null && Audio572668.this.playerService != null)
            {
                Playlist servicePlaylist = Audio572668.this.playerService.getPlaylist();

                // There are three outcomes. If the service holds the same non-empty playlist, the
                // activity adopts the service's object. If it holds a different non-empty
                // playlist, neither side changes and isPlayingOurPlaylist stays false. If it holds
                // none or an empty one, ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Only take over the service's playlist if it is the same one
                    if (Audio572668.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Connect both playlists
                        Audio572668.this.playlist = servicePlaylist;
                        // From here this.playlist and the service's playlist are one object, so
                        // moving the cursor or shuffling either one changes both.
                        Audio572668.this.playerService.errorCount = 0;
                        Audio572668.this.playerService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio572668.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Audio572668.this.playerService.setPlaylist(Audio572668.this.playlist);
                    Audio572668.this.playerService.errorCount = 0;
                    Audio572668.this.playerService.setAutoResume(false);
                }

                // Start the requested track now
                if (Audio572668.this.autoPlayTrack >= 0)
                {
                    // An AutoPlayTrack extra takes priority over pendingAutoPlay. Both are cleared
                    // so refreshTrackList does not start the track a second time.
                    Audio572668.this.playTrackAt(Audio572668.this.autoPlayTrack);
                    Audio572668.this.autoPlayTrack = -1;
                    Audio572668.this.pendingAutoPlay = false;
                }
                else if (Audio572668.this.pendingAutoPlay)
                {
                    Audio572668.this.playTrackAt(0);
                    Audio572668.this.pendingAutoPlay = false;
                }
            }
            // Icons are refreshed last, after any playlist swap, from the saved modes.
            Audio572668.this.updateModeIcons();
        }

        // Called when the connection is lost, not after unbindService.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio572668.this.serviceBound = false;
        }
    };

    // Service to handle the downloading of files to local cache
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Selects the shared "audio_cache.dat" first, then calls mergeCache with this class's own
        // cache file.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            AudioCacheService audioCacheService = (AudioCacheService)binder.serviceReference.get();
            Audio572668.this.cacheService = audioCacheService;
            Audio572668.this.cacheBound = true;

            Audio572668.this.cacheService.selectCache("audio_cache.dat");
            Audio572668.this.cacheService.mergeCache("Audio572668_cache.dat");
            // Reconcile the rows with the cache records
            Audio572668.this.cacheTask = new PlaylistCacheTask();
            Audio572668.this.cacheTask.activity = Audio572668.this;
            // execute returns at once; onPostExecute redraws the list later if any record changed.
            Audio572668.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio572668.this.cacheBound = false;
            Audio572668.this.cacheBinder = null;
        }
    };
}
