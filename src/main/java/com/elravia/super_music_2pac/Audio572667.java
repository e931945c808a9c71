/*
 * Runs a music player screen. It lists a playlist in a RecyclerView, controls a bound AudioService
 * through intents and direct calls, and keeps a bound AudioCacheService's download states in step
 * with the rows. The playlist is either built at once from resource arrays or handled by
 * Audio572667_PlaylistManager, which loads, expands and saves a JSON file and reports back through
 * local broadcasts. onStart binds both services and registers three local receivers, and onStop
 * undoes all of it, so the service references are only live between those two calls. Shuffle and
 * repeat choices are stored in shared preferences and applied to both the local playlist and the
 * service's playlist.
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
 * One onClick switch routes every transport and indicator button, and one onContextItemSelected
 * switch routes every long-press action. This works because the activity is also the adapter's
 * item-click and context-menu listener.
 */
public class Audio572667 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    private static boolean isFirstRun = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached,
     * using the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * True while the track-info dialog (id 2) is up. Its OK and cancel handlers clear it. It is
     * saved across recreation, and onCreate reads it to choose a zero max age for the playlist
     * load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState captures it,
     * onPrepareDialog applies it again after layout, and showTrackInfo resets it to 0 for each
     * fresh result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2. setTrackInfo fills them, and they survive recreation through the
     * TrackInfo* bundle keys. A null or empty value hides its row in onPrepareDialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched. It is non-null while dialog 3 waits. It is saved as a
     * parcelable, so a recreated activity counts the fetch as active again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader. It is kept so that cancelling dialog 3 or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The location that isNewUrl compares against. A live stream whose uri equals it gets empty
     * info at once, with no metadata query. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager.
     * It gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 plays once both the playlist and the service are ready. onCreate always
     * clears it, so only later code can raise it.
     */
    private boolean pendingAutoPlay;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared against the no_track placeholder in several places.
     */
    private String statusText;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * The refresh menu item. It is null until the options menu is built, and stays null when
     * needRefreshAction removes the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was requested before refreshItem existed.
     * onCreateOptionsMenu then starts it once the item is available.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable in onCreate
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheController cacheRef;
    /**
     * Background pass that reconciles cache entries with the playlist. It starts when the cache
     * service connects and is cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toolbar background from the last swatch. onToolbarSwatchReady also paints the controls bar
     * with it.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate looks up the app name resource. The fallback share text uses it.
     */
    int appNameId = -1;
    /**
     * The sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm) and, below,
     * its row index. -1 in both means nothing is pending. Several dialogs and callbacks reset
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast on screen instead of
     * stacking another toast.
     */
    private Toast toast = null;
    /**
     * activeColor tints the transport icons and time labels. inactiveColor tints shuffle and
     * repeat when they are off. Both start equal and are recomputed by applyThemeColors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bind call still
     * waiting for its callback. Together they stop onStart from binding twice and let onStop
     * unbind even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu and the options menu share item. All start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the paused-time blink. The next tick shows the label when this is true and hides it
     * when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that builds the activity.
     * Track-info results and fallback tasks are posted through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private AudioService audioService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used up
     * once, by either the connection callback or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    private AudioCacheService cacheService;
    /**
     * Takes bindService's return value in onStart first. The connection callbacks then set it true
     * or false.
     */
    private boolean cacheBound;
    /**
     * Process-local broadcast hub. All three receivers register with it, so only broadcasts sent
     * through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Connects the activity to AudioService once bound, then reconciles the two playlists and
     * handles any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. get() may return null, and the steps
            // below check for that before using audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first show whatever the
            // service is already playing.
            refreshPlaybackUi();
            // A service that is paused on this playlist starts the elapsed-time blink straight
            // away.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                // A service with an empty playlist takes ours. A service holding the same playlist
                // wins, and its instance replaces ours so both sides share one cursor. A service
                // playing any other playlist is left alone.
                if (localPlaylist == null || localPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(localPlaylist)) {
                    // Adopting the service's object keeps the current index and player state that
                    // the service updates. The adapter is pointed at the same object.
                    playlist = localPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(localPlaylist);
                    }
                }
                // An intent-supplied track plays first. Otherwise a pending auto-play starts at
                // index 0. Both flags are cleared, so this happens only once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even when no playlist exists yet, so the indicator icons always match the
            // stored modes.
            updateShuffleAndRepeat(Audio572667.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connects the cache service. Once connected, it prepares the cache file and starts a sync
     * pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's own cache file is merged into
            // it. Only then does the sync task compare the list with disk.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio572667_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio572667.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheRef = null;
        }
    };
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toggles the elapsed time label on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so the label alternates between
            // shown and hidden. With no label found yet, ticks change nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It stops rescheduling itself as
     * soon as isPlaying turns false.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // A position of -1 is still passed to the seek bar, but the label shows 0:00.
                    // Any other value is also formatted by TimeFormat for the label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572667_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play gives the service our playlist first, so it plays this list from its current
            // index, or 0 when there is no playlist. Without a service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service as actions.
            // Otherwise only the local cursor moves and the rows redraw, with nothing played. With
            // no playlist a toast explains the failure.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode stored in
            // preferences rather than on the playlist object.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step is persisted
            // and announced by a toast.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Sound groups 1 to 3 need write-settings access first. Without it, the
                    // request is parked and the user is offered the system screen, and the flow
                    // resumes in onActivityResult.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    // Share builds its text from the row's title, tags and location. An empty
                    // result falls back to the listening_to text with the app name. A missing item
                    // or playlist shows a toast and sends nothing.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // Stores the item and opens progress dialog 3. The actual fetch starts in
                        // onPrepareDialog.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Download-and-play applies only to downloadable tracks that are not live
                    // streams. A play intent for this row, with the playlist id, manager prefix,
                    // title and a PendingIntent that loads the playlist file, is wrapped in a
                    // PendingIntent and handed to the download request as its autoplay intent.
                    if (trackItem != null && trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        // Request codes for both PendingIntents come from IdGenerator.nextId().
                        int requestCode = IdGenerator.nextId();
                        Playlist localPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent intent = new Intent("com.elravia.super_music_2pac.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", position);
                        intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            intent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio572667_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.elravia.super_music_2pac.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio572667_PlaylistManager.createLoadIntent(
                                this, "Audio572667_playlist.json");
                        intent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        if (pending != null) {
                            // With the cache service bound, the download is a direct call.
                            // Otherwise the same request goes to AudioCacheService as a DOWNLOAD
                            // intent with the AUTOPLAY extras.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Plain download, with the same eligibility rules and the same
                        // bound-or-intent choice, but without autoplay.
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs a bound cache service. No intent fallback is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14: // play
            // Groups 14 and 15 both play the row.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds. They reset the error count and auto-resume before sending the
                // action.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18: // restart from the beginning
                // Restart rewinds the service when the row is its current track, and also clears
                // the saved progress in the cache. For any other row only the cached progress is
                // cleared, which needs the cache service. Rows redraw only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // remove download
                // Remove download deletes the cached copy, either directly or through a DELETE
                // intent when the cache service is not bound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio572667_activity_title);

        // The controls layout is inflated into the stub. If inflation yields no view, the stub is
        // hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout.
            stub.setInflatedId(View.NO_ID);
            View newView = stub.inflate();
            if (newView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Each button is optional in the layout, so listeners attach only to the buttons that are
        // found.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoActive;
        // Restores dialog and title state. A saved pending track item counts as active track info,
        // which later forces a zero max age on the playlist load.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a recreated activity does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file with a
        // one-day max age, or 0 while track info is active. A plain playlist is built now from the
        // resource arrays and shown. When the manager is busy, the activity waits for its
        // broadcast and shows the spinner only during an expansion.
        if (!Audio572667_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio572667_track_types,
                    R.array.Audio572667_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio572667/playlist_1012574_879380_572667";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio572667_track_files,
                        R.array.Audio572667_track_titles, R.array.Audio572667_track_descriptions,
                        R.array.Audio572667_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio572667_track_types,
                        R.array.Audio572667_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Attach to expanding process
            if (Audio572667_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the loader, forgets the item and removes dialog 3, so
                // the next request builds it fresh. With no loader running, the dialog just
                // closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                String text = "";
                // Share prefers the service's now-playing text followed by the item location. For
                // example, title T and location L give listening_to with T, then a space and L.
                // Without a service track it uses the playlist's current item, and with nothing at
                // all it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.uri != null && trackItem.uri.length() > 0) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(trackItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Refresh saves the list position first, then asks the manager to expand the
                // playlist again.
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows the track_has_no_title text instead.
                        String text = trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    // The artist, album, year, Shoutcast and description rows follow one pattern.
                    // Heading, divider line and text are shown together when the value is
                    // non-empty, and all set GONE otherwise.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted, so it runs after the new description is laid
                            // out and the saved offset can take effect.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // The track-info fetch starts here, each time dialog 3 is shown. Live streams query
            // Shoutcast metadata unless the location equals lastFailedUrl, in which case empty info
            // is shown at once. Assets and URLs read tags through file loaders.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (!isNewUrl(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            pendingTrackItem = item;
                            Audio572667_StreamInfoListener callback = new Audio572667_StreamInfoListener(this, item);
                            ShoutcastInfoLoader shoutcastLoader = new ShoutcastInfoLoader(callback);
                            trackInfoTask = shoutcastLoader;
                            shoutcastLoader.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingTrackItem = item;
                        final Audio572667_TrackInfoCallback callback = new Audio572667_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(callback);
                            trackInfoTask = assetLoader;
                            try {
                                String fileName = item.uri;
                                // Asset names are relative to the playlist folder when one is set.
                                // For example, folder music and uri a.mp3 open music/a.mp3. With
                                // no playlist or an empty folder, the uri is used as is.
                                String assetFolder = playlist == null ? null : playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetLoader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException io) {
                                io.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio572667_ItemOnlyInfoTask(this, item));
                                }
                            }
                        } else {
                            FileProbeTask urlLoader = new FileProbeTask(callback);
                            trackInfoTask = urlLoader;
                            urlLoader.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio572667_InfoUnavailableTask(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int singleId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        singleId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        singleId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(singleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio572667_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read again on each start, so a changed preference is picked up after returning.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and player
        // type 0 travel in the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.elravia.super_music_2pac.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when none is held, and onStop nulls them, so each
        // start/stop cycle registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_2pac.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elravia.super_music_2pac.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls right away from whatever service state is known. The connection
        // callback redraws them once the service arrives.
        refreshPlaybackUi();
    }

    /**
     * Called when the activity is no longer visible to the user
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio572667_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // bindRequested covers a bind still waiting for its callback, so unbindService is called
        // for that case too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        // Dropping the cached title view and seek bar makes the next start look them up again and
        // rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int accent) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text from an item's title, optional artist, album and year, and location,
     * wrapped in the listening_to string. For example, title Song, artist A, no album, year 1999
     * and location L give Song (A, 1999) L. With no title the location alone is used. With
     * neither, the format receives an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                String text = trackTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    // The present tags are joined by a comma and a space inside one pair of
                    // parentheses, always in artist, album, year order.
                    String metaTag = trackTitle + " (";
                    if (haveArtist) {
                        metaTag += trackArtist;
                        if (haveAlbum) {
                            metaTag += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            metaTag += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        metaTag += trackAlbum;
                        if (haveYear) {
                            metaTag += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        metaTag += trackYear;
                    }
                    metaTag += ")";
                    text = metaTag;
                }
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = (text.length() > 0 ? text + " " : text) + item.uri;
                } else {
                    nowPlaying = text;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    // Without a title, share the location
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request, then applies the sound at once if storage write access is already
     * granted. Otherwise it asks for the permission, first through a rationale dialog when the
     * platform suggests one. The sound code doubles as the permission request code, so
     * onRequestPermissionsResult can map it back.
     */
    private void checkPermissionAndSetSound(int code, int index) {
        pendingRequestCode = code;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio572667.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio572667.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Codes outside 1 to 3 apply nothing but still clear the pending pair.
            switch (code) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On Android 6.0 and later the system write-settings grant is checked. Earlier versions report
     * true unconditionally.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Treats the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE. A
     * missing manager therefore counts as telephony.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Publishes a playlist definition built from the current modes to the manager, then asks it to
     * expand the resource arrays and save the result to the JSON file. The PLAYLIST_EXPANDED
     * broadcast installs the result. The spinner runs until that broadcast or an expansion error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.elravia.super_music_2pac.Audio572667.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio572667_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio572667/playlist_1012574_879380_572667";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist definition = expander.build();
        Audio572667_PlaylistManager.setCurrentPlaylist(definition);
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572667_track_files);
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572667_track_titles);
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio572667_track_descriptions);
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio572667_track_types);
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572667_playlist.json");
        expandIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Derives activeColor from the accent, or from the toolbar theme's text color when the accent
     * is -1. inactiveColor becomes that theme's secondary text color. Without a toolbar theme,
     * activeColor keeps its previous value and inactiveColor equals it.
     */
    private void applyThemeColors(int accent) {
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = accent;
            }
        } else {
            activeColor = accent;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Transport icons and time labels get activeColor. Shuffle and repeat start with
        // inactiveColor until their update methods tint them by mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView elapsedText = (TextView) findViewById(R.id.time_current);
        if (elapsedText != null) {
            elapsedText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Checks that external storage is mounted, the index is valid and the track is not a live
     * stream. It then hands the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check shows its own toast. Ringtones also need telephony,
     * other sound types do not.
     */
    private void setAsSound(int index, int type) {
        String ext = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(ext)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the elapsed label lazily and keeps it. Without the view, the text is dropped.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the type name and appends _event, giving audio_event.
     */
    private static String getEventName() {
        String analyticsName = "Audio".toLowerCase() + "_event";
        return analyticsName;
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * True only when the service and a local playlist both exist and the service holds the same
     * playlist. Every service broadcast and several playback actions are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Asks the manager to load the JSON playlist file, passing maxAge as the age limit in
     * milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED replies, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.elravia.super_music_2pac.Audio572667.PlaylistManager.action.LOAD", null,
                this, Audio572667_PlaylistManager.class);
        loadIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572667_playlist.json");
        loadIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Moves the local cursor first. Then, when the adapter has an item at the index and the
     * service is known, it gives the playlist to the service and starts playback at that index.
     * Without a bound service the same intent is also used to bind, otherwise the controls redraw
     * at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces refreshPlaybackUi to take the new title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Writes to this activity's private preferences: listIndex (the first fully visible row, 0
     * when none) and, when a playlist exists, playerState by enum name and currentTrack.
     * refreshPlaylistView reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        // Save the list position and the playback state
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, restores the
     * saved scroll row, then handles any pending auto-play. It does nothing before the
     * RecyclerView exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio572667));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // An auto-play index plays only if the service is stopped, or is paused on another
            // playlist. For example, index 2 with the service paused on this playlist is dropped.
            // Either way the index is used up.
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play there is nothing more to do, so the method returns
                // early.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * is missing or plays another playlist, the controls reset to no track, the blink stops and
     * the rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no text is set, or
                    // the placeholder is showing. An error or status text shown earlier therefore
                    // survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String elapsedTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        elapsedTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(elapsedTime);
                    int duration = audioService.getDuration();
                    String durationTime = "0:00";
                    if (duration != -1) {
                        durationTime = TimeFormat.format(duration);
                    }
                    setTotalTimeText(durationTime);
                    // Starts the one-second progress loop. progressUpdater keeps it going while
                    // playback lasts.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this list.
                        // The label follows the drag in either case.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
     * Parks the sound request and asks the user to open the system write-settings page for this
     * package. Confirming launches it with request code 50. Any other choice, or a cancel, clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(final int code, final int position) {
        pendingRequestCode = code;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.elravia.super_music_2pac.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded or expanded lists replace the shown one, a
     * failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. The service gets the new list only if it
                // has none, or if it holds the same playlist as the one shown until now.
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the stored shuffle and repeat modes, is reconciled with
                // the service, shown and saved back. Then the controls and the paused blink are
                // refreshed.
                Playlist localPlaylist = Audio572667_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio572667.this, playlist);
                    refreshPlaylistView();
                    updateShuffleAndRepeat(Audio572667.this);
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built afresh from the resource arrays.
                expandPlaylist();
            } else if ("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audio572667_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as after a load, except that nothing is saved here and the
                    // playback controls are not redrawn.
                    syncPlaylist(Audio572667.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops whether or not a playlist was produced.
                stopRefreshAnimation();
            } else if ("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.elravia.super_music_2pac.Audio572667.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant. Only an expansion
                    // error changes the UI, by stopping the spinner.
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
                    switch (enumStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist, then asks the manager to write it
     * to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.elravia.super_music_2pac.Audio572667.PlaylistManager.action.SAVE", null,
                this, Audio572667_PlaylistManager.class);
        saveIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572667_playlist.json");
        Audio572667_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Applies the mode to the local playlist and reshuffles it on SHUFFLE. The service's playlist
     * also takes the mode, but is reshuffled only when it does not contain all local items or no
     * local list exists. Then the icon updates, PLAYLIST_MODE stores the mode name, and the toast
     * shows if text was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist != null ? !aPlaylist.containsAll(playlist) : true;
                if (shuffle) {
                    aPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and dims it. SHUFFLE keeps the current drawable and
     * tints it with activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with live playback,
     * off the main thread. It returns whether anything changed. It reads activity fields directly,
     * so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio572667 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = NetworkPrefs.isCacheEnabled();
                final boolean autoDownloadEnabled = NetworkPrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, and the playback updates below also require current.
                    AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int max = activity.playlist.size();
                    for (int index = 0; index < max && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            boolean itemMatches = item.matches(currentItem);
                            if (activity.cacheService.containsItem(filename)) {
                                CacheItem itemEntry = activity.cacheService.getCacheItem(filename);
                                // A cached entry whose file is gone, or whose caching is disabled,
                                // loses its cached flag. A DOWNLOADED entry becomes cached if its
                                // file exists and drops to NONE otherwise.
                                if (itemEntry.cached) {
                                    boolean exists = cacheEnabled && isCacheFileExisting(activity, itemEntry.path);
                                    if (!exists) {
                                        activity.cacheService.setCached(filename, false);
                                        changed = true;
                                    }
                                } else if (itemEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && isCacheFileExisting(activity, itemEntry.path);
                                    if (exists) {
                                        activity.cacheService.setCached(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = itemEntry.state;
                                // Queued entries are downloaded when auto-download is on. A
                                // PLAYING or STREAMING mark on any row other than the service's
                                // current track becomes STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!(current && itemMatches)) {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while it plays, and PAUSED when it is paused.
                            if (current && itemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(filename, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check all files when service is not running
                    int max = activity.playlist.size();
                    // With no service, only file existence is reconciled. Rows with nothing to fix
                    // skip the change flag through continue.
                    for (int index = 0; index < max && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.containsItem(filename)) {
                                CacheItem itemEntry = activity.cacheService.getCacheItem(filename);
                                if (itemEntry.cached) {
                                    boolean exists = cacheEnabled && isCacheFileExisting(activity, itemEntry.path);
                                    if (!exists) {
                                        activity.cacheService.setCached(filename, false);
                                    } else {
                                        // No changes
                                        continue;
                                    }
                                } else if (itemEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = cacheEnabled && isCacheFileExisting(activity, itemEntry.path);
                                    if (exists) {
                                        activity.cacheService.setCached(filename, true);
                                    } else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // No changes
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Rows redraw only after a pass that was not cancelled and changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls. Every broadcast is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.elravia.super_music_2pac.broadcast.STATE_CHANGED".equals(action)) {
                // Update play/pause buttons
                String state = intent.getStringExtra("com.elravia.super_music_2pac.extra.STATE");
                intent.getIntExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    // Preparing shows the pause button and zeroes progress before the track
                    // starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused leaves the position in place and starts the blinking elapsed label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // Stopped zeroes progress and blanks a real title, but keeps the no_track
                        // placeholder as it is.
                        resetProgress(Audio572667.this);
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Only clear if title is set
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows redraw after every state change, so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar position during playback
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.elravia.super_music_2pac.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.elravia.super_music_2pac.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. While the service is stopped, a
                // real title that is already shown is blanked instead of replaced.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            } else if ("com.elravia.super_music_2pac.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("com.elravia.super_music_2pac.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences, defaulting to SEQUENTIAL. The stored text
     * must be a ShuffleMode name, or valueOf throws. The playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE the same way, defaulting to OFF. The stored text must be a RepeatMode
     * name. The fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * One named preferences file holds the shuffle and repeat modes. It is separate from the
     * per-activity file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.elravia.super_music_2pac.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * OFF shows the plain repeat icon, dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int themedColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(themedColor);
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the icon, persists
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Looks up the total-time label lazily and keeps it. Without the view, the text is dropped.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Empty or null text shows nothing. Otherwise the single reused toast shows the text briefly.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hands fromPlaylist to the service while keeping the service's place in it. If the service's
     * list is neither equal to the activity's nor the same playlist as fromPlaylist, nothing
     * happens. Otherwise the current index comes from the service's list, or is looked up in
     * fromPlaylist by item and then by location; a valid index is applied.
     */
    private static void syncPlaylist(Audio572667 activity, Playlist fromPlaylist) {
        if (activity.audioService != null && fromPlaylist != null) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();
                // Check if the service and activity loaded the same saved playlist
                if (!audioServicePlaylist.isEqualTo(activity.playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(fromPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing. For example, an index of -1, or a row holding another item,
                    // triggers the lookup.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        // Get the index from the current playing item
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            index = fromPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try by location only
                                index = fromPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (fromPlaylist.isValidIndex(index)) {
                        fromPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new list reports the service's current state, then the list is
                // installed with a zero error count.
                fromPlaylist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(fromPlaylist);
            activity.audioService.errorCount = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and a file at the location the
     * service resolves.
     */
    private static boolean isCacheFileExisting(Audio572667 activity, String filePath) {
        return activity.cacheService != null && filePath != null && filePath.length() > 0
                && new File(activity.cacheService.getCachePath(filePath)).exists();
    }

    /**
     * Refreshes both indicator icons from the stored modes.
     */
    private static void updateShuffleAndRepeat(Audio572667 activity) {
        activity.updateShuffleIcon(activity.getShuffleMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and resets the elapsed label to 0:00.
     */
    private static void resetProgress(Audio572667 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTimeText("0:00");
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing is true and the service
     * holds this playlist, so a service playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and leaves the label visible. It acts only once the label has been looked
     * up.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the text in statusText even if the view cannot be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it remembers the
     * request in progressPending for onCreateOptionsMenu.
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
     * Collapses the action view if the item exists, and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * False for a null location and for the one that equals lastFailedUrl.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Fills the dialog fields from a stream's info. For example, item title Radio and song title
     * Hit give Radio, a blank line, then Hit. With a null or empty info, only the item title and
     * an empty Shoutcast text are set. Artist, album and year are cleared, and the description
     * comes from the item.
     */
    private static void setTrackInfo(Audio572667 activity, AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            activity.trackTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The status reads online when info.online is non-zero. It is followed by current and
            // unique listeners, peak, max and bitrate, each on its own line.
            shoutcast = activity.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += separator;
            shoutcast += activity.getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcast += separator;
            shoutcast += activity.getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += separator;
            shoutcast += activity.getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += separator;
            shoutcast += activity.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            activity.trackTitle = item.title;
            shoutcast = "";
        }
        activity.trackShoutcast = shoutcast;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = item.description;
    }

    /**
     * Clears the fetch state at once. Then, on the handler's thread, it swaps dialog 3 for dialog
     * 2, filled through setTrackInfo with the scroll at the top. It is package-visible, so other
     * classes in the package can call it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(Audio572667.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }
}
