/*
 * Owns one MediaPlayer and the current Playlist. startTrack builds a fresh player, picks an asset
 * descriptor, a cached file or the URL, and prepares asynchronously; onPrepared starts playback,
 * onCompletion advances and onError stops. Every state change goes through setState, which mirrors
 * it into the playlist, moves the notification and broadcasts it. A PLAY for a playlist the
 * service does not hold waits in the pending fields until onPlaylistLoaded arrives through the
 * main handler.
 */
package com.elravia.super_music_2pac;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a section hands over, with the platform MediaPlayer: an asset
 * from the playlist's folder, or a remote file or live stream from its URL. The sections bind to
 * it and drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it tells them what
 * happens through local broadcasts, and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    /**
     * Preparing lasts from startTrack until onPrepared; only Playing and Paused have a track whose
     * position can be read.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.elravia.super_music_2pac.audio.action.";
    private static final String EXTRA = "com.elravia.super_music_2pac.extra.";
    private static final String BROADCAST = "com.elravia.super_music_2pac.broadcast.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the PlaylistManagers' worker threads. */
    private static volatile AudioService instance;

    /** Player errors since a section last handed over a playlist (the sections zero it). */
    public int errorCount;

    /**
     * A main-looper handler: the static callbacks from worker threads post through it, so the
     * fields they touch change on the main thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /** The track that startTrack gave the player. */
    private AudioItem playerItem;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText;
    /**
     * True when the data source is a URL; it keeps its value after stop, which is why isStreaming
     * also checks the state.
     */
    private boolean streaming;
    /** Play the pending track once its playlist is loaded. */
    private boolean autoResume;
    private String pendingPlaylistId;
    /**
     * -1 means no pending track; play turns an invalid index into the current or first track.
     */
    private int pendingIndex = -1;
    private BroadcastReceiver loadFailedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Set last, after the handler exists, because the static callbacks use the handler of
        // whatever instance they see.
        instance = this;
    }

    /** The START and PLAY intents bind alike. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action not listed below does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // Example: while holding list A, a PLAY for B loads B first; a PLAY for A, or one with
            // no id, plays the index in the held list at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // The player is restarted only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        clearPending();
        stopForeground(true);
        // The static is cleared only if no newer service has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Called by a PlaylistManager on its worker thread once it has loaded a playlist. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, so a load that ends after clearPending,
                    // setAutoResume(false) or another load has dropped the wait is ignored.
                    if (service.autoResume && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingIndex;
                        // clearPending resets pendingIndex, so the index is read before it.
                        service.clearPending();
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called by a PlaylistManager on its worker thread when it replaces source by its expansion. A
     * stopped service lets go of the old list, so the section hands it the new one.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = instance;
        if (service != null && source != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playing or paused service keeps its list, so the current track is not cut
                    // off.
                    if (source.isSamePlaylist(service.playlist) && service.state == PlayerState.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Another instance of the playlist being played just replaces it; another section's playlist
     * stops the player first.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        // When isSamePlaylist holds, only the list object is swapped and playback goes on;
        // otherwise stop runs before the swap.
        if (playlist != null && !playlist.isSamePlaylist(newPlaylist)) {
            stop();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The new list takes the current state at once, without waiting for the next setState.
            playlist.playerState = state;
        }
    }

    /** False drops a download-and-play still waiting for its playlist. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
        if (!autoResume) {
            clearPending();
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlayerState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /** A track is prepared: its position and duration are known. */
    public boolean hasTrack() {
        // During Preparing there is no track yet, so position, duration and seek are kept off the
        // player until onPrepared.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The current track comes from the network. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** In ms, -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Plays the track at index; a bad index plays the current track, or the first. When it is the
     * player's track, a paused one resumes and one that is playing goes on.
     */
    private void play(int index) {
        // A missing or empty list only sends an error, and the state is left unchanged.
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index 7 in a 5-track list whose current index is 2 plays track 2; with no
            // valid current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // For the same track by URI that is not stopped, Paused resumes and Playing or Preparing
        // is left alone, so a repeated PLAY never restarts the track.
        if (player != null && AudioItem.areSame(playerItem, playlist.getItem(index)) && state != PlayerState.Stopped) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        // The old player is released first, so its callbacks cannot reach the service for the new
        // track.
        releasePlayer();
        player = new MediaPlayer();
        playerItem = item;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setNowPlayingText(item.title);
        // The broadcasts go out in this order: the text, TRACK_CHANGED, then STATE_CHANGED with
        // Preparing.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        // Only the map published as audio_cache.dat is consulted; when none is published, every
        // remote track streams.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // A playlist with no folder opens the uri at the asset root; otherwise it opens
                // folder/uri. Example: folder songs and uri a.mp3 open songs/a.mp3.
                AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
                streaming = false;
            } else if (cacheMap != null && cacheMap.isCached(item.uri)) {
                // A remote file downloaded to the audio cache plays from there.
                player.setDataSource(cacheMap.getPath(item.uri));
                streaming = false;
            } else {
                // Other remote tracks stream from their URL.
                player.setDataSource(item.uri);
                streaming = true;
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failure to set the source goes through onError, so it adds to errorCount, stops
            // and reports like a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Only Playing can pause; a pause during Preparing is ignored, and the track then starts
        // once it is prepared.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // A second stop sends no second STATE_CHANGED.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** Advances by the playlist's repeat mode; at the end of the list it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next with COMPLETED lets the playlist apply its repeat mode; false means no track
        // follows.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        AudioItem item = getCurrentItem();
        stop();
        sendError(item != null && item.title != null ? getString(R.string.error_read_error_message, item.title)
                : getString(R.string.error_read_error_simple));
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // The position is read from the player after the seek rather than taken from the request.
        intent.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition());
        send(intent);
    }

    /**
     * The playlist's state changes first, since the sections redraw their rows from it. Playing
     * holds the notification in the foreground; Paused leaves it; Stopped removes it.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlayerState.Playing) {
            // startForeground both posts the notification and keeps the service in the foreground
            // while it plays.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlayerState.Paused) {
            // stopForeground(false) leaves the notification up, and notify then updates it in
            // place under the same id.
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlayerState.Stopped) {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // PLAYER_TYPE is always STREAM's ordinal, whatever the source of the track.
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        send(intent);
    }

    /** Opens the playing section (its class name is the playlist's id) on its current track. */
    private Notification buildNotification() {
        Intent open = new Intent();
        // The activity is named by class within this app, so the playlist id must be a full
        // activity class name.
        open.setClassName(this, playlist.id);
        open.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so the newest
        // track index is used; FLAG_IMMUTABLE exists only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Download and play of a playlist the service does not hold: shows the track's title, has the
     * section's PlaylistManager load the saved playlist, and plays the track once onPlaylistLoaded
     * hands it over. The manager's NOT_LOADED or ERROR broadcast ends the wait.
     */
    private void loadAndPlay(String playlistId, int index, Intent intent) {
        // The current track is stopped and any earlier wait is dropped before the new wait is set
        // up.
        stop();
        clearPending();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        autoResume = true;
        // The title shows before the list exists, so the sections can display the coming track.
        setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
        String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        if (managerPrefix != null) {
            // The receiver stays registered until clearPending unregisters it, whether the load
            // succeeds or fails.
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent failure) {
                    clearPending();
                    sendError(getString(R.string.error_no_playlist));
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            if (load == null) {
                // A missing load intent is handled like a cancelled one: both end the wait with
                // the same error.
                throw new PendingIntent.CanceledException();
            }
            load.send();
        } catch (PendingIntent.CanceledException e) {
            clearPending();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingIndex = -1;
        // The null check keeps unregisterReceiver to a receiver that is still registered.
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }
}
