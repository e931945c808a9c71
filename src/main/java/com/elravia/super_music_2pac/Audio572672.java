/*
 * Runs one audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService tracks
 * downloaded copies of the tracks. Playback commands go out as service intents (play, pause, stop,
 * previous, next). The results come back as local broadcasts, which AudioServiceReceiver turns
 * into seek bar, time, title and button updates. Loading, expanding and saving the playlist are
 * left to a playlist manager service, and PlaylistManagerReceiver handles its broadcasts by
 * swapping in the new list and handing it to the audio service. Both services and all receivers
 * are attached in onStart and released in onStop, and the shuffle and repeat modes are kept in
 * shared preferences.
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
 * Implements the row-click and context-menu listener interfaces of PlaylistAdapter, so the adapter
 * reports a tapped row through onItemClick and builds each row's context menu through
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio572672
        extends
            AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until onCreate resolves it through AppInfo; the share actions pass it to
     * AppInfo.getAppName when no track label is available.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, carries a ringtone request (code 1, 2 or 3 and the playlist
     * index) across the rationale dialog, the system permission prompt and the write-settings
     * screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; the intents built in this class send player type 0
     * regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put in the title view by setTrackTitle; saved across recreation and compared with
     * the no_track string to tell whether a real track name is showing.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so quick mode changes replace the message shown instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for modes that are off; both start as the same translucent
     * white and are replaced by applyToolbarColors from the toolbar theme or the toolbar swatch.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested records that bindService was
     * already called, so onStart does not bind twice and onStop still unbinds a request whose
     * connection has not arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the playlist view refreshes;
     * onCreate sets it false and each use clears it.
     */
    private boolean autoPlayPending;
    /**
     * Visibility the blinker applies to the current time on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run
     * there; the metadata and dialog code posts its UI work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when a refresh progress indicator was asked for before the refresh menu item existed;
     * onCreateOptionsMenu shows it once the item is there. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; reset to -1 after
     * it has been played or skipped.
     */
    private int autoPlayTrack = -1;
    private Audio572672.CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the return value of bindService for the cache service, so it is true from the request
     * on, not only after onServiceConnected runs.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheController audioCacheController;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are found lazily with findViewById and cached; onStop and playTrack drop seekBar
     * or titleView so that the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // toggles the current time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The flag is applied first and flipped afterwards: starting from false, the first
                // tick hides the time and the second shows it again.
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
     * Polls the service position once a second while it plays. Each run updates the bar and the
     * time text, then reposts itself on the seek bar only while isPlaying is still true, so the
     * loop ends by itself when playback pauses or stops. refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the time then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, the album, artist and year that are
     * present follow in parentheses, comma-separated in that order, and a remote item adds a space
     * and its URI; without a title, the URI alone is used. Example: title Song, album Live and
     * year 1999 give Song (Live, 1999). The result is always passed through the listening_to
     * format string, even when the label is empty.
     */
    private String getTrackLabel(AudioItem item) {
        String label = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one detail exists; a bare title stays
                // as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = trackTitle + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    trackTitle = details;
                }
                // Remote items get their address appended, so the shared text includes where the
                // track comes from.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                label = trackTitle;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    label = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * The request is stored first because both the rationale dialog and the system prompt finish
     * asynchronously; onRequestPermissionsResult reads pendingTrackIndex back. Request codes 1, 2
     * and 3 stand for ringtone, notification and alarm.
     */
    private void runWithStoragePermission(int requestCode, int selectedTrack) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedTrack;
        // Without storage permission the work continues in onRequestPermissionsResult under the
        // same request code; with it, the ringtone is started at once below.
        if (ContextCompat.checkSelfPermission(Audio572672.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            Audio572672.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The rationale dialog's OK button issues the real permission request; its negative
            // button and a cancel both clear the pending values, so a later result finds nothing
            // stored.
            if (showRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio572672.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
            } else {
                ActivityCompat.requestPermissions(Audio572672.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: act at once and clear the pending values, since no callback
            // will follow.
            switch (requestCode) {
                case 1:
                    startSetRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file and passes maxAgeMillis as
     * its max-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * for PlaylistManagerReceiver, which expands the list afresh on NOT_LOADED.
     */
    private void loadPlaylistCached(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.elravia.super_music_2pac.Audio572672.PlaylistManager.action.LOAD",
                null,
                this,
                Audio572672_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME",
                "Audio572672_playlist.json");
        intent.putExtra(
                "com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Reconciles each row's cache record with the files on disk, the cache settings and the
     * player's state on a background thread. It returns whether anything changed, so onPostExecute
     * redraws the list at most once. It reads the activity's fields through its activity field,
     * which cacheServiceConnection sets before execute, and it checks for cancellation before each
     * row, since onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio572672 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;

            if (list != null && activity.audioCacheService != null) {
                // The settings are read once per run, so a change made while the task runs counts
                // on the next sync.
                boolean cachingEnabled = NetworkPrefs.isCacheEnabled();
                boolean autoDownload = NetworkPrefs.isAutoDownload();
                if (activity.audioService != null) {
                    // The playing-state fixes apply only when the service holds this same
                    // playlist; otherwise currentItem is AudioItem.empty() and the current-item
                    // block below is skipped because havePlaylist is false.
                    boolean havePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = havePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.matches(currentItem);

                        // Rows without a cache record skip the cached and state checks but still
                        // reach the current-item block below.
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Example: a row flagged as cached whose file was deleted, or whose
                            // caching was turned off, is unflagged and counts as a change.
                            if (cacheItem.cached) {
                                if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // cached audio: if caching is no longer enabled or if the
                                // stuff in the cache has been deleted, clear the state
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setCached(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // The auto-download starts only for rows already QUEUED that are
                            // downloadable and not live streams.
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload &&
                                    state == CacheItem.CacheState.QUEUED) {
                                // auto-download is on: queue the download
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // make sure we aren't leaving this in one of the playing states
                                // if this list isn't playing or the track is not the current one
                                if (!havePlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // make sure the current item is in one of the playing states
                        if (havePlaylist && isCurrent) {
                            // Playing maps to STREAMING or PLAYING, depending on isStreaming, and
                            // paused maps to PAUSED; any other player state leaves the row as
                            // stored.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(
                                        url,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // cached audio: if caching is no longer enabled or if the
                                // stuff in the cache has been deleted, clear the state
                                if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path)) {
                                    activity.audioCacheService.setCached(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return (changed ? Boolean.TRUE : Boolean.FALSE);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task redraws nothing, even if it found changes.
            boolean changed = !isCancelled() && ((Boolean) result).booleanValue();
            if (changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Routes the control bar's buttons. Play, pause and stop need a bound service and do nothing
     * without one. Previous and next go to the service only while it plays this list; otherwise
     * they just move the local selection. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The service gets this list before the play intent, so TRACK_INDEX refers to
                    // its rows; a null playlist sends index 0. errorCount is reset to 0 with every
                    // list hand-over and play request in this class.
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio572672.this, audioService.getClass());
                    intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio572672.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio572672.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio572672.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio572672.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // The shuffle mode is read back from preferences rather than from the list, so the
                // toggle follows the last stored choice.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    default:
                        break;
                }
            }
        }
    }

    /**
     * SHUFFLE only recolors the current icon with activeTint; the other cases also reset the icon
     * to the plain shuffle drawable and dim it with inactiveTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(
                            activeTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the indicator,
     * stores the mode under PLAYLIST_MODE in the named preferences, and shows the toast when one
     * is given. getShuffleMode reads that stored value, so it decides later list builds and menu
     * checks. Options-menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = (audioService != null)
                ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder finds that it differs from the
            // activity's freshly shuffled list, or when there is no activity list, so lists that
            // already agree are not reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !svcList.hasSameOrder(playlist))) {
                svcList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before anything
                // reads it back.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use activeTint with the repeat and repeat-one icons; OFF and any
     * other value use the repeat icon with inactiveTint. In the ALL_TRACKS case the later
     * setColorFilter call, with activeTint, is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                                    R.attr.colorPrimary));
                    indicator.setColorFilter(
                            activeTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(
                            activeTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(
                            inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same steps as setShuffleMode, for repeat: the service first, then the activity's list, the
     * indicator, the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share okHandler, which tells them apart by its which argument; cancelHandler
     * covers dismissing the dialog without pressing a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. The playing flag is forced to false unless the service
     * is playing this list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());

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
     * True only for a non-null id that differs from lastFailedUrl.
     */
    private boolean hasNewUrl(String id) {
        return (id != null && !id.equals(lastFailedUrl));
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                        Audio572672.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Explains the need, then opens the system screen for this package's write-settings
     * permission. The answer comes back in onActivityResult under SETTINGS_REQUEST_CODE, which
     * resumes the stored request; declining the dialog clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedTrack) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedTrack;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.elravia.super_music_2pac"));
                                startActivityForResult(intent,
                                        SETTINGS_REQUEST_CODE);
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
    }

    /**
     * On connect it takes the service from the binder's reference, syncs the controls and
     * reconciles the playlists. A non-empty service list for the same playlist replaces the
     * activity's list object, so both sides share one instance, while an empty or missing service
     * list receives the activity's list. A non-empty list for another playlist is left as it is. A
     * pending auto-play then starts, and the mode indicators are refreshed last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService =
                    (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshControls();
            // A player already paused on this list resumes the blinking time display.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    if (playlist.isSamePlaylist(svcList)) {
                        playlist = svcList;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track from the launch intent takes precedence over the generic first-track
                // auto-play; each flag is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file, merges this screen's own cache file into it, then starts a
     * CacheSyncTask so the rows match what is on disk.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache(AUDIO_CACHE_FILENAME);

            final String filename = "Audio572672" +
                    "_cache.dat";
            audioCacheService.mergeCache(filename);

            // bring the rows' cache states in line with the files and the player
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio572672.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A false cacheBound lets onStart bind again.
            cacheBound = false;
            audioCacheController = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones only, that the device has a
     * phone radio; each failure shows its own toast. Otherwise it sends the item, the playlist
     * folder and the RingtoneManager type to SetRingtoneService, whose RINGTONE_SET and ERROR
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void startSetRingtone(int selectedTrack, int ringtoneRequestType) {
        // make sure we have external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // launch intent to set device ringtone
            if (playlist != null) {
                // An invalid index yields null and the could-not-get-item toast.
                AudioItem item =
                        (playlist.isValidIndex(selectedTrack)) ?
                                playlist.getItem(selectedTrack) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // we can't set a live stream as ringtone/notification/alarm
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneRequestType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else if (!isCellularDevice() &&
                                ringtoneRequestType == RingtoneManager.TYPE_RINGTONE) {
                        // we can only set a ringtone if the device has a phone radio
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(
                            this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.elravia.super_music_2pac.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.elravia.super_music_2pac.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneRequestType);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneRequestType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; a layout without it turns the call into a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * A textColor of -1 means no color was given: the toolbar theme's text color is used if a
     * theme is set, otherwise activeTint keeps its value. inactiveTint starts equal to activeTint
     * and becomes the theme's secondary text color when a toolbar theme exists. Example: -1 with
     * no toolbar theme leaves both tints at their initial translucent white. Transport buttons,
     * title and times get activeTint; shuffle and repeat get inactiveTint until
     * updateModeIndicators recolors them.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // a toolbar style may override the text color
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                            R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeTint = textColor;
            }
        } else {
            activeTint = textColor;
        }
        inactiveTint = activeTint;

        // a toolbar style may override the muted color
        int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    activeTint);
        }

        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeTint);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeTint);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        time = (TextView)findViewById(R.id.time_total);
        if (time != null) {
            time.setTextColor(activeTint);
        }
    }

    /**
     * A bgColor of -1 leaves the control bar's background alone; the text colors are applied in
     * both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlBlock =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (controlBlock != null) {
                controlBlock.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    private static boolean enabled = true;
    private static String getAnalyticsEvent() { return ("Audio" + "_event").toLowerCase(); }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, and startSetRingtone, its only caller, passes only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getTypeLabel(int ringtoneRequestType) {
        switch (ringtoneRequestType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneRequestType);
        }
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * storage-permission step runs next; otherwise the pending request is dropped. super receives
     * every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    runWithStoragePermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses the pendingTrackIndex stored by runWithStoragePermission, since the callback carries
     * only the request code. A denial or an empty result array does nothing, and the pending
     * values are cleared for every code, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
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
     * Reacts to the playlist manager: a loaded or expanded list replaces the activity's list, a
     * failed load starts an expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list: true
                // when a service is bound and holds either no list or this same playlist. Example:
                // a bound service with no list gives true; one holding another playlist gives
                // false; no bound service gives false.
                boolean isUsingSameList =
                        !(audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are put on the incoming list, so a reload keeps the user's
                // shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerList =
                        Audio572672_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over into the new
                    // list before the list is shown.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // A freshly loaded list is written back through the manager; the expanded
                    // branch below does not save, and the expand request is sent with
                    // SAVE_AFTER_EXPANDING set.
                    savePlaylist();

                    // The service gets the new list only when it held the old one or none.
                    if (isUsingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // loading failed, so expand the playlist afresh
                expandPlaylist();
            } else if ("com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isUsingSameList =
                        !(audioService == null
                                || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerList =
                        Audio572672_PlaylistManager.getCurrentPlaylist();
                if (managerList != null) {
                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isUsingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs even when the manager had no list, so an EXPANDED broadcast always stops
                // the refresh indicator.
                stopRefreshAction();
            } else if ("com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                        intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here: it stops
                    // the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the control bar. Every broadcast is ignored unless
     * the service is playing this screen's list, so another list's playback leaves these controls
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.elravia.super_music_2pac.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.elravia.super_music_2pac.extra.STATE");
                intent.getIntExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state =
                        AudioService.PlayerState.valueOf(stateStr);
                // Playing refreshes the controls, which restarts position polling; Paused shows
                // the play button and blinks the time; Stopped resets progress and clears a real
                // title; Preparing shows the now-playing text with time 0:00.
                switch (state) {
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it holds a track name; the no_track text
                        // stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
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
                    default:
                        break;
                }

                // make sure list reflects latest state
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int value = intent.getIntExtra(
                            "com.elravia.super_music_2pac.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormat.format(value));
                }
            } else if ("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra(
                        "com.elravia.super_music_2pac.extra.NOW_PLAYING_TEXT");
                // Example: while the player is stopped and a track name is showing, any incoming
                // text becomes an empty title; if no_track is showing, the incoming text is used
                // as sent.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlayerState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.elravia.super_music_2pac.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.elravia.super_music_2pac.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds the control bar from its ViewStub, wires its buttons to onClick, sets up the list and
     * restores the dialog and status state. It then gets the playlist in one of three ways: it
     * loads the cached file for an expandable playlist, builds the list from resource arrays
     * otherwise, or, when the manager is already busy, waits for the manager's broadcast. Services
     * and receivers are not touched here; onStart attaches them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(
                this);

        setToolbarTitle(R.string.Audio572672_activity_title);

        // set up control block of main UI layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it, instead of
            // taking a new one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // recycler is used without null checks here and in several handlers, so the layout must
        // contain R.id.recycler.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean needDialogRestart = false;

        // Restores the track-info dialog state; needDialogRestart is true when the info dialog was
        // showing or a metadata lookup was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO_ID);
            needDialogRestart = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(LAST_BAD_7_ID);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO_ID);
            if (pendingTrackItem != null) {
                needDialogRestart = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_ID);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_ID);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_ID);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_ID);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_ID);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_ID);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_ID, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_ID);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(
                    START_PROGRESS_WHEN_ACTION_READY_ID);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_OPTIONS_MENU_ID);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The launch extras are read only on a fresh start, so recreation does not auto-play a
        // second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Manager idle: choose between a cached, expandable playlist and one built directly from
        // resources.
        if (!Audio572672_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio572672_track_types,
                    R.array.Audio572672_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // load the cached playlist; it is expanded afresh if that fails
                boolean hasIncomingInstance = (showingTrackInfo || needDialogRestart);
                // The max age is 0 while a track-info dialog is being restored and one day
                // (86,400,000 ms) otherwise.
                long maxAgeMillis = (hasIncomingInstance
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS);

                loadPlaylistCached(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the track resource arrays
                // under a fixed key, with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(
                                this);
                expander.key = "Audio572672/playlist_1012574_879380_572672";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio572672_track_files,
                        R.array.Audio572672_track_titles,
                        R.array.Audio572672_track_descriptions,
                        R.array.Audio572672_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        } else {
            // Manager busy: its broadcast will deliver the list. Expandability is recomputed only
            // on a fresh start, since restored state already carries it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio572672_track_types,
                        R.array.Audio572672_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio572672_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read once here and kept in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 is the track-info box, whose content view is kept in trackInfoView for
     * onPrepareDialog to fill; dialog 3 is the indeterminate progress dialog during whose
     * preparation the metadata lookup starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds a new one and prepares it
                        // again.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 it fills five sections, hiding the heading, divider line and text together
        // whenever a value is null or empty; the title falls back to track_has_no_title. For
        // dialog 3 it starts the lookup that fits the pending item: a stream-info request for live
        // streams, an asset reader for packaged files, and a file probe for anything else.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URL equal to lastFailedUrl skips the metadata request and shows the
                    // info dialog with empty metadata. hasNewUrl is also false for a null URL, so
                    // such an item takes the same path.
                    if (hasNewUrl(item.uri)) {
                        pendingTrackItem = item;
                        Audio572672_StreamInfoListener streamListener = new Audio572672_StreamInfoListener(this, item);
                        ShoutcastInfoLoader shoutcastTask = new ShoutcastInfoLoader(streamListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                Audio572672_TrackInfoCallback fileListener = new Audio572672_TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(fileListener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist == null ? null : playlist.folder;
                        // Example: folder music and file a.mp3 open music/a.mp3; a null or empty
                        // folder opens a.mp3 from the asset root.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileProbeTask urlTask = new FileProbeTask(fileListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example after a cancel: the progress dialog is removed in a
            // posted step, after this prepare call has returned.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * With real stream metadata, the title gains two line breaks and the current song title, and
     * the stream text lists online status, current and unique listeners, peak, maximum and bitrate
     * on five lines. Example: item title Radio and song title Tune give Radio, a blank line, then
     * Tune. Artist, album and year are cleared in both branches, so those sections stay hidden,
     * and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcastText;
        // This is an identity comparison: only the very instance returned by
        // ShoutcastInfo.empty() takes the else branch.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared at once, so state saved from here on no longer
     * restores the progress dialog. The dialog work is posted to uiHandler, which runs it on the
     * main thread whichever thread calls: it removes dialog 3, stores the info, resets the scroll
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio572672_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the info dialog's fields and scroll
     * position, the refresh flags, the expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(
                    GETTING_TRACK_INFO_ID,
                    pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_ID, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_ID, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_ID, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_ID, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_ID, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_ID, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_ID, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_ID, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_ID, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_ID, progressPending);
        outState.putBoolean(NEED_REFRESH_OPTIONS_MENU_ID, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE,playlistExpandable);
        outState.putString(STATUS_TEXT_ID, statusText);
    }

    /**
     * Bundle key for lastFailedUrl.
     */
    private static final String LAST_BAD_7_ID =
            "LastBad7Html";

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // pick up a playlist that the manager expanded or saved while stopped
            AdManager.refresh();
            // EXPANDED re-runs the expansion and SAVED reloads the file with a one-day limit; any
            // other status leaves the list alone.
            PlaylistStatus status = Audio572672_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // re-load the cached playlist
                loadPlaylistCached(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Persists the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Cancels a running metadata lookup and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores, in this activity's private preferences, the first fully visible row (0 when none is
     * fully visible, because RecyclerView.NO_POSITION is -1) and, when a playlist exists, its
     * player state name and current index. refreshPlaylistView reads listIndex back to restore the
     * scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // remember the list position and the player state
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Has the manager service rebuild the playlist: an expander carrying the stored modes becomes
     * the manager's current playlist, and the EXPAND intent names the resource arrays and the file
     * to save to, and asks for a save afterwards. The result arrives as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.elravia.super_music_2pac.Audio572672.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio572672_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio572672/playlist_1012574_879380_572672";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The expander is registered before the intent starts, because the intent itself carries
        // only resource ids and the file name.
        Audio572672_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio572672_track_files);
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio572672_track_titles);
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio572672_track_descriptions);
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio572672_track_types);
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME",
                "Audio572672_playlist.json");
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * The SAVE intent carries only the file name, so the list to save is handed to the manager
     * through setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.elravia.super_music_2pac.Audio572672.PlaylistManager.action.SAVE",
                null,
                this,
                Audio572672_PlaylistManager.class);
        intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME",
                "Audio572672_playlist.json");
        Audio572672_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the new playlist to the service, keeping the currently playing track selected
    private void syncServicePlaylist(Playlist newList) {
        // Needs a bound service. If the service holds a list that is neither equal nor the same as the
        // new one, nothing is handed over. If the service holds no list, newList is handed over
        // with its own selection and state.
        if (audioService != null && newList != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.prepareComparison();
                // isEqualTo() compares the service's list with the playlist field, not with the
                // newList parameter. Both callers assign the field to newList just before calling,
                // so here the two are the same object.
                if (!svcList.isEqualTo(playlist)) {
                    if (!svcList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Example: the service's list has index 3 selected, and its item at 3 is the
                    // one playing, so 3 is carried over. If the selection is -1 or points at
                    // another item, the playing item is looked up in newList, first as an item and
                    // then by URI; found at 5, newList selects 5; not found, newList keeps its own
                    // selection.
                    int currentTrack = svcList.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(svcList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newList.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }
                // Whenever the service already had a list, the new list takes over the service's
                // player state.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * a file exists at the cache service's path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * The central test of whether this screen controls the current playback: a bound service
     * holding the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressPending so onCreateOptionsMenu applies it later.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the timer and leaves
     * the time visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Syncs the control bar with the service. While the service plays this list, the seek bar is
     * enabled, its range, position and both times come from the service, polling starts if it is
     * playing, and a listener forwards user drags as seeks. Otherwise the bar is disabled and
     * reset, both times show 0:00, the title shows no_track, blinking stops and the list is
     * redrawn.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the view is not cached yet or the text is
                    // missing or no_track; playTrack clears titleView to force this.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; the setProgress calls from polling and broadcasts
                        // arrive with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the audio service, with bindRequested keeping repeated onStart calls from binding
     * twice before the connection arrives, and the cache service. It then registers each of the
     * three receivers not yet registered and refreshes the controls. onStop undoes these steps in
     * the same order.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent =
                        new Intent(
                                "com.elravia.super_music_2pac.audio.action.START",
                                null,
                                Audio572672.this,
                                AudioService.class);
                intent.putExtra(
                        "com.elravia.super_music_2pac.extra.PLAYER_TYPE",
                        0);
                bindService(
                        intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound beside the audio service, with its START action; cacheBound
        // stands for the request.
        if (!cacheBound) {
            cacheBound = bindService(
                    new Intent("com.elravia.super_music_2pac.AudioCache.action.START", null,
                            Audio572672.this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so they get only broadcasts
        // sent inside this app's process.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.elravia.super_music_2pac.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.elravia.super_music_2pac.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.elravia.super_music_2pac.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.elravia.super_music_2pac.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.elravia.super_music_2pac.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.elravia.super_music_2pac.Audio572672.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        intentFilter);
            }
        }

        refreshControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, and unregisters the receivers and sets them to null so
     * onStart registers new ones.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skipping the save while the manager is busy avoids starting a second save or
            // expansion alongside the running one.
            if (!Audio572672_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind that was issued but is not yet connected, which still has to
        // be unbound.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(
                    audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(
                    ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(
                    playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes the next refresh look them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share item is pinned to the action bar when enabled and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
        // The refresh item is kept only when refreshNeeded, and refreshItem remembers it so
        // updateRefreshAction can expand it, including for a request recorded before the menu
        // existed.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(
                menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                menuItem = sub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the off entry, which stays selected if the switch matches no case.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                }
                menuItem = sub.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries leave handled false, so they also pass through the base class, whose answer
     * then decides the return value; repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(
                        this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                handled = true;
                // The label is the service's now-playing text when it has a track (ignoring
                // no_track), plus the URI for a remote current item; else the label of the
                // selected row; else listening_to with the app name.
                String trackLabel = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null) {
                        if (trackTitle.length() > 0 &&
                                !trackTitle.equals(getString(R.string.no_track))) {
                            trackLabel = getString(R.string.listening_to,
                                    trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackLabel = getTrackLabel(currentItem);
                }
                if (trackLabel.length() == 0) {
                    trackLabel = AppInfo.getAppName(this, appNameId);
                    trackLabel = getString(R.string.listening_to, trackLabel);
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(share);
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the rebuild, so refreshPlaylistView can
                // restore it afterwards.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio572672.this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return (false);
            }
        }

        return (true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects index in the activity's list, then plays it through the service. Nothing is sent
     * when the adapter has no item at index or no service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem playItem =
                (adapter != null)
                        ? adapter.getItem(index)
                        : null;
        // The item comes from the adapter, so index must be valid for the list the adapter shows.
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio572672.this,
                        audioService.getClass());
                intent.putExtra(
                        "com.elravia.super_music_2pac.extra.TRACK_INDEX",
                        index);
                startService(intent);

                // Clearing titleView makes refreshControls rewrite the title with the new
                // now-playing text; the play intent doubles as the bind intent when the connection
                // is not up yet.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(
                            intent,
                            serviceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Each entry uses its action as the group id and the list position as the item id, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listPosition) {
        if (playlist != null && playlist.isValidIndex(listPosition)) {
            AudioItem item = playlist.getItem(listPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(
                        Menu.FIRST + 5,
                        listPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, the same test
            // startSetRingtone applies.
            if (ringtoneEnabled && isCellularDevice()) {
                menu.add(
                        Menu.FIRST,
                        listPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        Menu.FIRST + 1,
                        listPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        Menu.FIRST + 2,
                        listPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(
                        Menu.FIRST + 3,
                        listPosition,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android M there is no runtime write-settings permission, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isCellularDevice() {
        TelephonyManager telMan =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telMan == null ||
                telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The item id is the list position and the group id the action. Ringtone, notification and
     * alarm first need write-settings access, then storage permission; share builds a text intent;
     * track info stores the item and shows the progress dialog, during whose preparation the
     * lookup starts. The other groups download, cancel, play, pause, stop, restart or delete a
     * cached copy of the row. Each listed group returns true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int id = item.getGroupId();
            switch (id) {
                case Menu.FIRST:
                    if (ringtoneEnabled) {
                        // Write-settings access comes first; runWithStoragePermission is reached
                        // either directly or from onActivityResult.
                        if (canWriteSettings()) {
                            runWithStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                case Menu.FIRST + 1:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;
                case Menu.FIRST + 2:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                case Menu.FIRST + 3:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackLabel = getTrackLabel(audioItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = AppInfo.getAppName(
                                            this, appNameId);
                                    trackLabel = getString(
                                            R.string.listening_to, trackLabel);
                                }
                                share = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    return true;
                // The item is stored before showDialog(3), because onPrepareDialog reads
                // pendingTrackItem to pick the lookup.
                case Menu.FIRST + 5:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                case Menu.FIRST + 10:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // Two PendingIntents are built: one that reloads the saved playlist
                            // file and one that plays this index with the playlist id, manager
                            // prefix and title, handed to the cache service with the download
                            // request.
                            int requestCode = IdGenerator.nextId();
                            final Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.elravia.super_music_2pac.audio.action.PLAY",
                                    null,
                                    Audio572672.this,
                                    AudioService.class);
                            playIntent.putExtra(
                                    "com.elravia.super_music_2pac.extra.TRACK_INDEX",
                                    index);
                            playIntent.putExtra(
                                    "com.elravia.super_music_2pac.extra.PLAYER_TYPE",
                                    0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.elravia.super_music_2pac.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            String playlistManagerPrefix =
                                    Audio572672_PlaylistManager.getActionPrefix();
                            playIntent.putExtra(
                                    "com.elravia.super_music_2pac.extra.PLAYLIST_MANAGER_PREFIX",
                                    playlistManagerPrefix);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra(
                                        "com.elravia.super_music_2pac.extra.TITLE",
                                        trackTitle);
                            }
                            Intent loadIntent =
                                    Audio572672_PlaylistManager.createLoadIntent(
                                            Audio572672.this,
                                            "Audio572672_playlist.json");
                            // With flags 0, getService returns an existing PendingIntent that
                            // matches the intent and request code, keeping its old extras; a fresh
                            // IdGenerator id for each one avoids that reuse.
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    Audio572672.this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    0);
                            playIntent.putExtra(
                                    "com.elravia.super_music_2pac.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(
                                            Audio572672.this,
                                            requestCode,
                                            playIntent,
                                            0);
                            if (playPendingIntent != null) {
                                // With a bound cache service it is called directly; otherwise the
                                // same request goes out as a DOWNLOAD intent with the play
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri,
                                            false,
                                            true,
                                            playPendingIntent);
                                } else {
                                    // queue up a download so we can auto-play
                                    Intent playOnlineFileIntent = new Intent(
                                            "com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    String fromUri = audioItem.uri;
                                    playOnlineFileIntent.putExtra(
                                            "com.elravia.super_music_2pac.extra.FROM_URI",
                                            fromUri);
                                    playOnlineFileIntent.putExtra(
                                            "com.elravia.super_music_2pac.extra.AUTOPLAY",
                                            true);
                                    playOnlineFileIntent.putExtra(
                                            "com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(playOnlineFileIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;
                case Menu.FIRST + 11:
                    if ((playlist != null)) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                // queue up a download
                                Intent downloadIntent = new Intent(
                                        "com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                String fromUri = audioItem.uri;
                                downloadIntent.putExtra(
                                        "com.elravia.super_music_2pac.extra.FROM_URI",
                                        fromUri);
                                downloadIntent.putExtra(
                                        "com.elravia.super_music_2pac.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case Menu.FIRST + 12:
                    if ((playlist != null && audioCacheService != null)) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case Menu.FIRST + 13:
                case Menu.FIRST + 14:
                    // have AudioService start playing the selected track index
                    // from the current playlist
                    playTrack(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();

                    return true;
                case Menu.FIRST + 15:
                    if (audioService != null) {
                        boolean doPause = false;
                        if (playlist != null) {
                            Playlist servicesPlaylist =
                                    audioService.getPlaylist();
                            // Pause, and stop below, act only on the row that is current in the
                            // list the service is playing.
                            doPause =
                                    ((playlist.isSamePlaylist(servicesPlaylist)) &&
                                            playlist.isCurrentIndex(index));
                        }
                        if (doPause) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Audio572672.this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case Menu.FIRST + 16:
                    if (audioService != null) {
                        boolean doStop = false;
                        if (playlist != null) {
                            Playlist servicesPlaylist =
                                    audioService.getPlaylist();
                            doStop =
                                    ((playlist.isSamePlaylist(servicesPlaylist)) &&
                                            playlist.isCurrentIndex(index));
                        }
                        if (doStop) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Audio572672.this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                case Menu.FIRST + 17:
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        Playlist servicesPlaylist =
                                audioService.getPlaylist();
                        boolean isCurrentTrack =
                                ((playlist.isSamePlaylist(servicesPlaylist)) &&
                                        playlist.isCurrentIndex(index));
                        // The current track is seeked to 0 and its stored progress reset; any
                        // other row only has its stored progress reset, which needs the cache
                        // service.
                        if (isCurrentTrack) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter =
                                    recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case Menu.FIRST + 18:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(index);
                        if (audioItem != null) {
                            // With a bound cache service the copy is deleted directly; otherwise a
                            // DELETE intent carries the URI to the service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                                return true;
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.elravia.super_music_2pac.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                String fromUri = audioItem.uri;
                                deleteIntent.putExtra(
                                        "com.elravia.super_music_2pac.extra.FROM_URI", fromUri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Bundle keys for the state saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_ID =
            "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_ID =
            "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_ID =
            "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_ID =
            "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_ID =
            "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_ID =
            "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_ID =
            "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_ID =
            "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_ID =
            "TrackInfoScrollY";
    private static final String STATUS_TEXT_ID =
            "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY_ID =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_OPTIONS_MENU_ID =
            "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE =
            "PlaylistIsExpandable";

    /**
     * True while the track-info dialog is up; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    private android.view.View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata lookup is running or about to run; non-null on save makes onCreate
     * restore the dialogs.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL compared by hasNewUrl: a live stream whose URL equals it skips the lookup. Saved and
     * restored across recreation.
     */
    volatile String lastFailedUrl;
    private boolean retainingConfig;

    /**
     * Named preferences file for the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return(
                getSharedPreferences(
                        "com.elravia.super_music_2pac.AudioActivity",
                        MODE_PRIVATE));
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for a
     * stored name that is not a constant and does not return null, so the fallbacks to the list,
     * then the service, then SEQUENTIAL apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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

        return(mode);
    }

    /**
     * Same as getShuffleMode for REPEAT_MODE, defaulting to OFF, with the same fallbacks.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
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

        return(mode);
    }

    /**
     * Creates the adapter on the first call and later swaps its list, restores the saved scroll
     * row, then handles auto-play. A requested track, or track 0 when autoPlayPending is set,
     * plays only when the service is stopped, or paused on a different list, so a paused track of
     * this list is not restarted. Once a playlist and service both exist, the requests are cleared
     * even if nothing played.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(
                            this, this, this,
                            playlist,
                            R.layout.audio_list_row_audio572672));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(
                    "listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // check to see if we are supposed to auto-play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isUsingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isUsingSameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request at all, return without touching the flags.
                if (!autoPlayPending) {
                    return;
                }
                boolean isUsingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isUsingSameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared cache file selected when the cache service connects; this screen's own cache file is
     * merged into it.
     */
    private static final String AUDIO_CACHE_FILENAME =
            "audio_cache.dat";

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
