/*
 * Shows one playlist of audio tracks in a scrolling list under a control bar with play, pause,
 * previous, next, seek, shuffle and repeat, and drives playback by sending intents to a bound
 * AudioService while a bound AudioCacheService tracks downloads. The playlist is either built at
 * once from four resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio572671_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Both services and three local receivers are bound or registered in
 * onStart and released in onStop, so audioService, audioCacheService and seekBar may be null at
 * many points. Shuffle and repeat modes are stored in shared preferences and pushed into both the
 * local playlist and the service's playlist, while the list position is saved in onPause.
 * Long-pressing a row offers track info dialogs, setting the track as ringtone, notification or
 * alarm after permission checks, sharing, and cache actions.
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
import java.util.Map;

public class Audio572671 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance; only isParentReachable uses it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist comes from the playlist manager, so the options menu keeps its
	 * refresh item. Saved and restored across recreation, and recomputed in onCreate on a fresh
	 * start.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the track resource arrays need the playlist manager; decides whether onStop saves
	 * the playlist and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh action should expand but the menu item does not exist yet;
	 * onCreateOptionsMenu replays the request once the item is found.
	 */
	private boolean progressPending;
	/**
	 * When true, the next point where both playlist and service are available starts track 0,
	 * unless autoPlayTrack names another track.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	private AudioCacheService audioCacheService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Resource id of the app name, resolved lazily in onCreate; -1 means not yet looked up. Used
	 * for the fallback share text.
	 */
	int appNameId = -1;
	/**
	 * The ringtone type and track index of a sound request, kept while permission dialogs, the
	 * system permission prompt or the write-settings screen are open. Both are -1 when no request
	 * is pending, and every path that ends a request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * One Toast instance is reused by showToast, which only swaps its text before showing it
	 * again.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound once the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a binding still in flight is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Holds the return value of bindService from onStart, so a failed bind is retried on the next
	 * onStart.
	 */
	private boolean cacheBound;
	private AudioCacheController audioCacheController;
	/**
	 * True while the track info dialog is meant to be visible; saved across recreation so a
	 * restored activity refills it, and cleared by the dialog's OK button and cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched for the progress dialog. It is saved as a parcelable, and
	 * a restored non-null value makes onCreate load the playlist with a zero age limit.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewBadUrl: a live stream whose URL equals this value skips the network lookup
	 * and opens the info dialog with empty stream details.
	 */
	volatile String lastFailedUrl;
	private CacheSyncTask cacheTask;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected;
	 * all start enabled.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. The service connection or
	 * refreshAdapter, whichever first has both playlist and service, consumes it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Receives the bound AudioService, reconciles its playlist with the local one, and runs any
	 * pending auto-play before refreshing the mode icons.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands over the service through a reference; the null checks on
			// audioService below cover a reference that yields nothing.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateControls();

			// A paused track from this playlist makes the elapsed time blink, matching the Paused
			// case in AudioServiceReceiver.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// An empty service receives the local playlist. If the service already holds the same
			// playlist, the service's instance replaces the local one and is also given to the
			// adapter, so list and service share one object. A service holding a different
			// playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit auto-play index wins over pendingAutoPlay. Both are cleared here so
				// that refreshAdapter, which checks the same fields, does not start playback a
				// second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// The icons are chosen from the stored preferences, which getShuffleMode and
			// getRepeatMode read before the playlist or service.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIcon(shuffleMode);

			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio572671_cache.dat");
			// The rows' cache states are reconciled once the cache service is there.
			cacheTask = new CacheSyncTask();
			// The task reads the playlist and both service fields through this reference from its
			// background thread.
			cacheTask.activity = Audio572671.this;
			cacheTask.execute();
		}

	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	    	cacheBound = false;
	    	audioCacheController = null;
	    }
	};
	/**
	 * Each tick flips the elapsed time between visible and invisible; stopBlinking halts the timer
	 * and forces the view visible, so blinking never ends with the time hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Both start as the same translucent white and are replaced in applyThemeColors. activeColor
	 * tints the player buttons and an enabled shuffle or repeat icon, inactiveColor the off state.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Last text given to the title view. It is compared with the no_track string to decide whether
	 * the title may be overwritten, and is saved across recreation.
	 */
	private String statusText;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	/**
	 * Reposts itself every 1000 ms while the service reports playing, so the seek bar and elapsed
	 * time advance between position broadcasts. It stops by itself once playback halts or the
	 * service or seek bar is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int seekPosition = audioService.getPosition();
			// -1 means the service has no position; the bar still receives -1, which SeekBar
			// clamps to its minimum, and the text shows 0:00.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormat.format(seekPosition));
			}
			else {
				seekBar.setProgress(seekPosition);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000l);
			}
		}
	};
	/**
	 * Contents of the track info dialog, held in fields so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can restore it; an empty string hides its section.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Builds the share text: the title, then any of album, artist and year in parentheses joined
	 * by commas, then the URI when the item is remote. For title Song, album Disc, no artist and
	 * year 1999 on a remote item with URI U, the placeholder receives "Song (Disc, 1999) U". With
	 * no title only the URI is used; with a null item, or neither title nor URI, the placeholder
	 * receives an empty string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String link = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) {
							name += ", " + artist;
						}
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
					}
					else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				if (audioItem.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					link = name + audioItem.uri;
				}
				else {
					link = name;
				}
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					link = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, link);
	}
	/**
	 * Records the request first, so the permission callback or the rationale dialog can finish it
	 * later, then either asks for WRITE_EXTERNAL_STORAGE and returns, or sets the sound at once.
	 * The ringtone type doubles as the permission request code, and onRequestPermissionsResult
	 * maps it back to a RingtoneManager type.
	 */
	private void setAudioWithPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingRequestIndex = trackIndex;
		// Check if the Audio572671 has permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the system prompt appears only after the user confirms with
			// OK; the negative button or cancelling the dialog drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingRequestIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// Ask for the permission.
				                    ActivityCompat.requestPermissions(Audio572671.this,
				                    		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRequestIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestIndex = -1;
							}
						}
				);
			}
			else {
			    // Ask for permission
			    ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
			// The pending fields stay set while the system prompt is open;
			// onRequestPermissionsResult reads the index and clears both.
			return;
		}

		// A code other than the three sound types sets nothing and only clears the pending
		// request.
		switch (ringtoneType) {
		case PERMISSIONS_REQUEST_RINGTONE:
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSIONS_REQUEST_ALARM_SOUND:
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}
	/**
	 * Starts the playlist manager service with the LOAD action, the JSON filename and the age
	 * limit as extras. onCreate passes one day, or 0 while a track info dialog is shown or being
	 * fetched, and onRestart passes one day. PlaylistManagerReceiver listens for the LOADED and
	 * NOT_LOADED broadcasts.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		String filename = "Audio572671_playlist.json";
		Intent intent = new Intent("com.elravia.super_music_2pac.Audio572671.PlaylistManager.action.LOAD", null, this,
				Audio572671_PlaylistManager.class);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}
	/**
	 * Clears the pending lookup at once, then posts the dialog work to the handler, which was
	 * created with the activity, so the method can be called from a background callback as well as
	 * from onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo trackInfo) {
		// Do any necessary cleanup.
		pendingTask = null;
		pendingTrackItem = null;
		// Schedule dialog on main thread.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS_ID);

					String shoutcast = "";
					String newline = System.getProperty("line.separator");
					// Info is treated as missing when it is null or the same reference as
					// ShoutcastInfo.empty(). In that case the title stays plain and the shoutcast
					// section is left empty, which hides it in onPrepareDialog.
					if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
						String trackTitle = trackInfo.getSongTitle();
						if (trackTitle.length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + trackTitle;
						}
						else {
							trackInfoTitle = audioItem.title;
						}

						// online is treated as a flag, so any nonzero value selects the online
						// text. Each statistic then goes on its own line: listeners, peak, maximum
						// and bitrate.
						shoutcast = getString(trackInfo.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline + getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
								+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
								+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides their sections;
					// the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// A fresh dialog starts scrolled to the top; a restored one uses the offset
					// saved in onSaveInstanceState instead.
					trackInfoScrollY = 0;

					// Show the dialog.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);

					isNewBadUrl(audioItem.uri);
				}
			});
		}
	}
	/**
	 * SHUFFLE tints the icon with activeColor; SEQUENTIAL and any other mode reset the drawable
	 * and tint it with inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int drawableId = R.drawable.ic_shuffle_black_24dp;
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(drawableId));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(drawableId));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the icon,
	 * stores the mode name under PLAYLIST_MODE and shows the toast when text is given. When
	 * shuffling, the service's playlist is reshuffled only when there is no local playlist or
	 * hasSameOrder reports that its order differs from the local one, which has just been
	 * shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Update local playlist, if available.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			// Update Playlist in Service too.
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
	 * activeColor, and ALL_TRACKS the plain icon in activeColor. Any other value falls back to the
	 * plain icon in inactiveColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int drawableId = R.drawable.ic_repeat_black_24dp;
			int color;
			switch (repeatMode) {
			case OFF:
				drawableId = R.drawable.ic_repeat_black_24dp;
				color = inactiveColor;
				break;
			case ONE_TRACK:
				drawableId = R.drawable.ic_repeat_one_black_24dp;
				color = activeColor;
				break;
			case ALL_TRACKS:
				drawableId = R.drawable.ic_repeat_black_24dp;
				repeatButton.setImageDrawable(getResources().getDrawable(drawableId));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				drawableId = R.drawable.ic_repeat_black_24dp;
				repeatButton.setImageDrawable(getResources().getDrawable(drawableId));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatButton.setImageDrawable(getResources().getDrawable(drawableId));
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * The service receives the mode through its setter, while the local playlist field is set
	 * directly. The name stored under REPEAT_MODE is what getRepeatMode reads first afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog with back or an outside touch goes to cancelListener.
	 */
	private void showChoiceDialog(String title, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}
	/**
	 * Shows exactly one of play and pause. Pause appears only when the service is playing and its
	 * playlist is this one, so playback started from another screen leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			int visibility = isPlaying ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int visibility = isPlaying ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}
	/**
	 * Static so the background CacheSyncTask can call it with its activity reference. True only
	 * when the cache service is bound, the path is nonempty and the file it resolves to exists.
	 */
	private static boolean isCachedFile(Audio572671 audioActivity, String cachePath) {
		return audioActivity.audioCacheService != null && cachePath != null && cachePath.length() > 0
				&& new File(audioActivity.audioCacheService.getCachePath(cachePath)).exists();
	}
	/**
	 * True for any non-null URL other than lastFailedUrl; a null URL counts as not new, so no
	 * stream lookup is started for it.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}
	/**
	 * Records the request, then offers the system screen where WRITE_SETTINGS is granted, opened
	 * for this package. onActivityResult resumes the request from the pending fields when the user
	 * comes back with the permission granted.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingRequestIndex = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							String packageName = "com.elravia.super_music_2pac";
							Uri uri = Uri.parse("package:" + packageName);
							intent.setData(uri);
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestIndex = -1;
					}
				}
		);
	}
	// Hands the new playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service already holds an equal playlist, no index mapping is needed.
				// Otherwise only a reload of the same playlist is handed over: for a different
				// playlist the method returns without touching the service.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept only if it still points at the item the
					// service is playing. Otherwise the playing item is looked up in the new
					// playlist with indexOf and then by URI; a track that was at index 4 and sits
					// at index 2 after a reload is found at 2.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as
					// built.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's player state is copied into the new playlist before it replaces
				// the service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	/**
	 * Null or empty text shows nothing; otherwise the shared toast is created on first use and
	 * reused.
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
	 * An argument of -1 means no accent color is known; activeColor then becomes the toolbar
	 * theme's text color when that theme attribute resolves. inactiveColor is the theme's
	 * secondary text color derived from activeColor, or equals activeColor without a toolbar
	 * theme. Shuffle and repeat start in inactiveColor until updateShuffleIcon and
	 * updateRepeatIcon retint them.
	 */
	private void applyThemeColors(int accentThemeColor) {
		if (accentThemeColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			activeColor = accentThemeColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTrackView = (TextView)findViewById(R.id.track_title);
		if (currentTrackView != null) {
			currentTrackView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: mounted external storage, a loaded playlist, a valid item, that the item is
	 * not a live stream, and for ringtones that the device has telephony. Each failure shows a
	 * long toast and stops. On success SetRingtoneService receives the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				// Only ringtones are refused without telephony; notification and alarm sounds
				// still go through.
				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	private void setTotalTime(String title) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(title);
		}
	}
	/**
	 * Marks the track current in the local playlist, hands the whole playlist to the service and
	 * sends a play intent carrying the index. The item is taken from the adapter, so nothing plays
	 * before refreshAdapter has installed one, and nothing plays without a service.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);

			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", trackIndex);
			startService(audioIntent);
			// Dropping titleView makes updateControls see it as null and refresh the title from
			// the service's now-playing text.
			titleView = null;
			// Without a bound service, the same intent is used to bind, and the connection
			// callback then updates the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}
	private void setCurrentTime(String title) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		String eventAction = "Audio".toLowerCase() + "_event";
		return eventAction;
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers pass only the ringtone, notification and alarm types.
	 */
	private String getSoundTypeLabel(int soundType) {
		int resId = R.string.ringtone;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}
	/**
	 * statusText is updated even when the view cannot be found, so later checks and the saved
	 * state still see the latest title.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	/**
	 * Builds an expander with this playlist's key, automatic expansion and the stored modes,
	 * registers its result as the manager's current playlist, and starts the EXPAND action with
	 * the four track resource arrays, the JSON filename and a save-after-expanding flag. The
	 * refresh action stays expanded until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
	 * it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.elravia.super_music_2pac.Audio572671.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio572671_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio572671/playlist_1012574_879380_572671";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio572671_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID", R.array.Audio572671_track_files);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio572671_track_titles);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio572671_track_descriptions);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio572671_track_types);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572671_playlist.json");
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, then
	 * scrolls to the row saved by savePlaybackState, 0 by default. Last it consumes any pending
	 * auto-play when a playlist and service are both present.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio572671));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences positionPrefs = getPreferences(Context.MODE_PRIVATE);
		if (positionPrefs != null) {
			final int listPosition = positionPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
		// Auto-play only when the service is stopped or paused on another playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different playlist. Paused on this same playlist keeps
				// the pause and only clears the request.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}
	/**
	 * A preferences file shared by name, holding the shuffle and repeat modes. It differs from
	 * getPreferences, which is private to this activity and holds the list position.
	 */
	private SharedPreferences getAppPreferences() {
		String prefsName = "com.elravia.super_music_2pac.AudioActivity";
		return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	/**
	 * The stored name wins, with OFF as the default, and valueOf never returns null, so the
	 * playlist and service are consulted only if getSharedPreferences returned null. A stored name
	 * that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAppPreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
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
	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default; the playlist and service are
	 * reached only if getSharedPreferences returned null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAppPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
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
	protected LinearLayoutManager layoutManager;
	/**
	 * Stores in this activity's own preferences the first fully visible row, 0 when none is, plus
	 * the playlist's player state and current track index. refreshAdapter reads listIndex back to
	 * restore the scroll position.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1) {
				listPosition = 0;
			}
			SharedPreferences positionPrefs = getPreferences(Context.MODE_PRIVATE);
			if (positionPrefs != null) {
				SharedPreferences.Editor editor = positionPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True whenever the service's playlist is this one, whatever its player state; a paused or
	 * stopped service also counts.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}
	/**
	 * Before Android M no runtime grant for system settings exists, so writing is assumed allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Expands the refresh item's action view; without the menu item yet, the request is kept in
	 * progressPending for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	/**
	 * progressPending is cleared in both cases, so a collapsed action is not expanded again when
	 * the menu is next built.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}
	/**
	 * Rebuilds the control bar from the service. With no service or another playlist playing,
	 * everything resets to 0:00 and no_track, blinking stops and the list is redrawn. Otherwise
	 * the bar's maximum becomes the duration, the title is refreshed if none is shown, position
	 * and total time are set, and the one-second progress updater starts while playing. The seek
	 * listener is installed again on each call.
	 */
	private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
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
				int maxPosition = audioService.getDuration();
				seekBar.setMax(maxPosition);
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String nowPlayingText = audioService.getNowPlayingText();
					setTrackTitle(nowPlayingText);
				}
				String text;
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					text = TimeFormat.format(seekPosition);
				}
				else {
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTime(text);
				int totalTime = audioService.getDuration();
				text = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
				setTotalTime(text);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000l);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// setProgress calls made by this code also reach this listener, and fromUser
					// keeps them from seeking. Dragging while another playlist plays only moves
					// the time text.
					if (fromUser && audioService != null) {
						if (isPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						String progressText = TimeFormat.format(progress);
						setCurrentTime(progressText);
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
		}
	}
	/**
	 * The playlist travels through the manager's static current-playlist slot, which must be set
	 * before the SAVE intent starts, since the intent carries only the filename.
	 */
	private void savePlaylist() {
		String filename = "Audio572671_playlist.json";
		Intent intent = new Intent("com.elravia.super_music_2pac.Audio572671.PlaylistManager.action.SAVE", null, this,
				Audio572671_PlaylistManager.class);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", filename);
		Audio572671_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Forces the time visible after stopping the timer, so a blink never ends with the time
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onItemClick(int trackIndex) {
		// Do nothing if no file was touched.
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				String title = audioItem.title;
				menu.setHeaderTitle(title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (contextRingtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (contextNotificationEnabled) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarmEnabled) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio572671_activity_title);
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
		return activityHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * Returning from the write-settings screen, the pending sound request resumes if writing is
	 * now allowed and is dropped otherwise. The result code is not consulted, only
	 * canWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
					setAudioWithPermission(pendingRequestCode, pendingRequestIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play hands the local playlist to the service and starts its current track, or index 0
		// without a playlist, whatever playlist the service held before.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				audioIntent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
				startService(audioIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
		}
		else if (viewId == R.id.prev) {
			// When this playlist is not the one in the service, previous and next only move the
			// local current index and redraw the list, without starting playback.
			if (isPlaylistPlaying()) {
				Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two modes; any stored mode other than SEQUENTIAL turns shuffle
			// off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
			}
			else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode each
			// time.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index and the group id selects the action. An id of -1 and
		// unknown groups go to the superclass; the handled groups return true even when nothing
		// was done.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		case 1: // Ringtone
			// The three sound actions check WRITE_SETTINGS first, then setAudioWithPermission
			// checks storage permission, so up to two permission steps can precede setting the
			// sound.
			if (contextRingtoneEnabled) {
				if (canWriteSettings()) {
					setAudioWithPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
					return true;
				}
				requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
				return true;
			}
			break;
		case 2: // Notification sound
			if (contextNotificationEnabled) {
				if (canWriteSettings()) {
					setAudioWithPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, trackIndex);
					return true;
				}
				requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, trackIndex);
				return true;
			}
			break;
		case 3: // Alarm sound
			if (contextAlarmEnabled) {
				if (canWriteSettings()) {
					setAudioWithPermission(PERMISSIONS_REQUEST_ALARM_SOUND, trackIndex);
					return true;
				}
				requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, trackIndex);
				return true;
			}
			break;
		case 4: // Share
			if (contextShareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String snipText = buildListeningText(audioItem);
						// An empty share text falls back to listening_to with the app name.
						if (snipText.length() == 0) {
							snipText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, snipText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		case 6: // Track info
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The progress dialog's onPrepareDialog picks up this item and starts the
					// lookup.
					pendingTrackItem = audioItem;
					showDialog(DIALOG_PROGRESS_ID);
				}
			}
			break;
		case 11: // Download and play
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from IdGenerator; PendingIntent
					// matching ignores extras, so a shared code would hand back an earlier intent
					// with its old track index.
					final int actionDownloadCompleteId = IdGenerator.nextId();

					final Playlist playlist = this.playlist;
					final String title = audioItem.title;
					Intent action = new Intent("com.elravia.super_music_2pac.audio.action.PLAY", null, this, AudioService.class);
					action.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", trackIndex);
					action.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						action.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_ID", playlist.id);
					}
					action.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_MANAGER_PREFIX",
							Audio572671_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						action.putExtra("com.elravia.super_music_2pac.extra.TITLE", title);
					}
					// The play intent carries the playlist id, the manager's action prefix, the
					// title when present, and a PendingIntent that reloads the playlist JSON.
					Intent actionLoadPlaylist = Audio572671_PlaylistManager.buildLoadIntent(this, "Audio572671_playlist.json");
					int actionLoadPlaylistId = IdGenerator.nextId();
					PendingIntent pendingActionLoadPlaylist = PendingIntent.getService(this, actionLoadPlaylistId, actionLoadPlaylist, 0);
					action.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_LOAD_INTENT", pendingActionLoadPlaylist);
					PendingIntent pendingActionPlay = PendingIntent.getService(this, actionDownloadCompleteId, action, 0);
					if (pendingActionPlay == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// With the cache service bound, the download is requested directly; otherwise
					// the same request is sent as a DOWNLOAD intent that starts the cache service.
					if (audioCacheService != null) {
						String url = audioItem.uri;
						final boolean confirm = false;
						final boolean autoPlay = true;
						audioCacheService.download(url, confirm, autoPlay, pendingActionPlay);
					}
					else {
						String url = audioItem.uri;
						Intent downloadIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", url);
						downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", true);
						downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT", pendingActionPlay);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12: // Download
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					}
					else {
						Intent downloadIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri);
						final boolean autoPlay = false;
						downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", autoPlay);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13: // Cancel download
			if (this.playlist != null && audioCacheService != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 15: // Now playing
		// Now playing and play share the same handling and start the track.
		case 14: // Play
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // Pause
			// Pause and stop act only when this row is the current track of the playlist the
			// service holds.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // Stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// For the current track of the playlist in the service, reset seeks to 0 and clears the
		// saved cache progress; for any other track only the saved progress is cleared, which
		// needs the cache service. The list is redrawn only when something was reset.
		case 18: // Reset
			if (audioService != null && playlist != null) {
				boolean reset = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}
					reset = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Remove
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						// With the cache service bound the cache entry is deleted directly;
						// otherwise a DELETE intent starts the service.
						audioCacheService.deleteCache(audioItem.uri);
					}
					else {
						Intent deleteIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri);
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

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio572671_activity_title);
		// The control bar is inflated from a stub; NO_ID leaves the inflated layout's own id in
		// place.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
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
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton indicatorShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null) {
			indicatorShuffleButton.setOnClickListener(this);
		}
		ImageButton indicatorRepeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeatButton != null) {
			indicatorRepeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout manager is kept in a field because refreshAdapter scrolls it and
		// savePlaybackState reads its first visible row.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Restore state from the savedInstanceState.
		boolean gettingDescription = false;
		// Restores the track info dialog contents, the lookup in progress, the title and the
		// refresh flags written by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress when the activity was destroyed restarts when the dialog is
			// shown again; gettingDescription also forces a zero age limit on the playlist load
			// below.
			gettingDescription = pendingTrackItem != null;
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
			// The refresh icon doen't exist yet in this method. Remember that we need to show it again.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist;
		// otherwise the playlist is loaded from the saved file or built at once.
		if (!Audio572671_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio572671_track_types, R.array.Audio572671_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; while a track info dialog is
				// showing or being fetched the limit becomes 0.
				long maxAgeMillis = 24L * 60l * 60l * 1000l;
				maxAgeMillis = showingTrackInfo || gettingDescription ? 0 : maxAgeMillis;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Expand the playlist as necessary and show it immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio572671/playlist_1012574_879380_572671";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio572671_track_files,
						R.array.Audio572671_track_titles, R.array.Audio572671_track_descriptions,
						R.array.Audio572671_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();

				this.playlist = trackExpander.build();
				refreshAdapter();
			}
		}
		else {
			// On a fresh start the refresh flags are recomputed from the resources; after
			// recreation the restored values are kept.
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio572671_track_types, R.array.Audio572671_track_files);
				playlistExpandable = refreshNeeded;
			}
			// An expansion already running shows the refresh action, or queues it until the menu
			// exists.
			if (Audio572671_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Set the volume control stream type to STREAM_MUSIC
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
		// Colors start from the theme; onToolbarSwatchReady may replace them later with an accent
		// color.
		applyThemeColors(-1);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		// This method is only called once for each id. Use onPrepareDialog to change contents.
		switch (id) {
		case DIALOG_PROGRESS_ID: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and clears it; with no
			// task the dialog just closes.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS_ID);
					}
				}
			});
			return progressDialog;
		}
		case DIALOG_TRACK_INFO_ID:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clearing the flag stops onSaveInstanceState from reading the
									// scroll offset and a restored activity from refilling the
									// dialog.
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
		default:
			break;
		}
		return super.onCreateDialog(id);
	}
	/**
	 * The refresh item is kept only for manager-backed playlists, and an expansion requested
	 * before the menu existed is shown now. Without a refresh need the item is removed and
	 * refreshMenuItem nulled, so showRefreshAction only records the request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels any running info lookup and drops the service reference before the activity is torn
	 * down.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Repeat items act only with a playlist, while shuffle items work without one. The shuffle
	 * cases leave done false, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		switch (item.getItemId()) {
		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				done = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				done = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				done = true;
			}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		}
		// Sharing prefers the service's now-playing text, skipping the no_track placeholder, then
		// appends the URI of a remote item. Now playing Song from remote URI U gives
		// listening_to(Song) followed by a space and U. Without a loaded service track the text is
		// built from the local current item, and an empty result falls back to the app name.
		case R.id.share: {
			String snipText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					snipText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (snipText.length() > 0) {
						snipText += " ";
					}
					snipText += audioItem.uri;
				}
			}
			else {
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						snipText = buildListeningText(audioItem);
					}
				}
			}
			if (snipText.length() == 0) {
				snipText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, snipText);
			startActivity(intent);
			done = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			done = true;
			break;
		case R.id.goto_current_track:
			// Always shows a toast saying there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			done = true;
			break;
		case R.id.refresh:
			// Recreate the playlist from scratch.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			done = true;
			break;
		}
		if (done) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}
	/**
	 * savePlaybackState runs on every pause, so the list position is stored before the activity
	 * can be stopped or destroyed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO_ID:
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String text = null;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text = trackInfoTitle;
				}
				else {
					text = getString(R.string.track_has_no_title);
				}
				titleText.setText(text);
			}
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
			}
			else {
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
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
			}
			else {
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
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
			}
			else {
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
			View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutCastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutCastHeading != null) {
					shoutCastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutCastLine != null) {
					shoutCastLine.setVisibility(View.VISIBLE);
				}
				if (shoutCastText != null) {
					shoutCastText.setText(trackInfoShoutcast);
					shoutCastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutCastHeading != null) {
					shoutCastHeading.setVisibility(View.GONE);
				}
				if (shoutCastLine != null) {
					shoutCastLine.setVisibility(View.GONE);
				}
				if (shoutCastText != null) {
					shoutCastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
					// The scroll is posted so it runs after layout, when the restored offset can
					// take effect.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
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
			break;
		case DIALOG_PROGRESS_ID:
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams use the Shoutcast loader unless the URL equals lastFailedUrl, in
				// which case the dialog opens at once with empty stream info.
				if (audioItem.type.isLiveStream()) {
					if (isNewBadUrl(audioItem.uri)) {
						pendingTrackItem = audioItem;
						ShoutcastInfoLoader.ItemListener listener = new Audio572671_StreamInfoListener(this, audioItem);
						ShoutcastInfoLoader task = new ShoutcastInfoLoader(listener);
						pendingTask = task;
						task.execute(audioItem.uri);
					}
					else {
						ShoutcastInfo trackInfo = ShoutcastInfo.empty();
						showTrackInfo(audioItem, trackInfo);
					}
					break;
				}
				pendingTrackItem = audioItem;
				// A null info takes the error path. Otherwise the description starts with the MIME
				// type and adds each nonempty metadata entry as key, space, value on its own line:
				// audio/mpeg with artist X gives audio/mpeg, a line break, then "artist X".
				TrackInfoCallback infoListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						if (info == null) {
							onGetFileInfoError(0);
							return;
						}
						String mimeType = info.mimeType;
						Map<String, String> metaData = info.metadata;
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_PROGRESS_ID);
						String newline = System.getProperty("line.separator");
						String description = mimeType != null ? mimeType : "";

						// Add metadata to the message.
						if (metaData != null) {
							for (Map.Entry<String, String> entry : metaData.entrySet()) {
								String metaValue = entry.getValue();
								if (metaValue != null && metaValue.length() > 0) {
									description += newline + entry.getKey() + " " + metaValue;
								}
							}
						}

						trackInfoTitle = audioItem.title;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = description;
						trackInfoScrollY = 0;

						// Show the dialog.
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO_ID);
					}
					// Clears the pending lookup at once and posts the dialog removal and toast to
					// the handler.
					void onGetFileInfoError(int resultCode) {
						pendingTask = null;
						pendingTrackItem = null;
						// Schedule the error message on the main thread.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS_ID);
									String errorText = getString(R.string.error_read_error_message, audioItem.uri);
									Toast.makeText(Audio572671.this, errorText, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				};
				// Assets are opened by path, prefixed with the playlist folder when there is one:
				// folder music and URI a.mp3 give music/a.mp3. A missing asset fails here with
				// IOException and is reported like a failed lookup.
				if (audioItem.isAsset()) {
					AssetInfoLoader task = new AssetInfoLoader(infoListener);
					pendingTask = task;
					try {
						String assetFolder = playlist == null ? null : playlist.folder;
						String realAssetFile = audioItem.uri;
						if (assetFolder != null && !"".equals(assetFolder)) {
							realAssetFile = assetFolder + "/" + realAssetFile;
						}
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(realAssetFile);
						task.execute(assetFileDescriptor);
					} catch (IOException e) {
						e.printStackTrace();
						// Do any necessary cleanup.
						pendingTask = null;
						pendingTrackItem = null;
						// Schedule the error message on the main thread.
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_PROGRESS_ID);
									String errorText = getString(R.string.error_read_error_message, audioItem.uri);
									Toast.makeText(Audio572671.this, errorText, Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
				else {
					// Any other item is probed by its URI in the background, reporting through the
					// same callback.
					FileProbeTask task = new FileProbeTask(infoListener);
					pendingTask = task;
					task.execute(audioItem.uri);
				}
			}
			else {
				// Schedule the error message on the main thread.
				if (handler != null) {
					// Without an item there is nothing to look up, so the progress dialog is
					// removed and a generic read error shown.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS_ID);
							String errorText = getString(R.string.error_read_error_simple);
							Toast.makeText(Audio572671.this, errorText, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem;
		SubMenu shuffleMenu;
		MenuItem modeMenuItem;
		SubMenu modeMenu;
		modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			shuffleMenu = modeMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				shuffleMenuItem = shuffleMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
							? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			modeMenu = modeMenuItem.getSubMenu();
			if (modeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatItem = modeMenu.findItem(repeatModeId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            		setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
            }
        }
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio572671_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60l * 60l * 1000l;
				loadPlaylist(maxAgeMillis);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.elravia.super_music_2pac.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// A false result leaves cacheBound false, so the bind is tried again on the next
			// onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elravia.super_music_2pac.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elravia.super_music_2pac.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elravia.super_music_2pac.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateControls();
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio572671_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * Local broadcast receiver for Audio ringtone events. */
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
	 * Local broadcast receiver for Playlist events for this Audio572671. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if ("com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the local playlist is replaced, so the service is compared with
				// the previous local playlist.
				boolean playlistServiceUpdateNeeded = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio572671_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					Playlist.ShuffleMode newShuffleMode = getShuffleMode();
					updateShuffleIcon(newShuffleMode);

					Playlist.RepeatMode newRepeatMode = getRepeatMode();
					updateRepeatIcon(newRepeatMode);

					// The loaded playlist, now carrying the stored modes, is saved back through
					// the manager.
					savePlaylist();

					if (playlistServiceUpdateNeeded) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					// A paused track from this playlist makes the elapsed time blink, as on
					// service connection.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
	    		return;
			}
	    	else if ("com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
	    		return;
			}
	    	else if ("com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistServiceUpdateNeeded = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio572671_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					Playlist.ShuffleMode newShuffleMode = getShuffleMode();
					updateShuffleIcon(newShuffleMode);

					Playlist.RepeatMode newRepeatMode = getRepeatMode();
					updateRepeatIcon(newRepeatMode);

					if (playlistServiceUpdateNeeded) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
	    		return;
			}
	    	else if ("com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    		return;
			}
	    	else if ("com.elravia.super_music_2pac.Audio572671.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		String statusName = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS");
	    		if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
					}
				}
	    		return;
			}
	    }
	}
	/**
	 * Local broadcast receiver for AudioCacheService events. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    }
	}
	/**
	 * Local broadcast receiver for AudioService events. */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				// Another playlist is playing.
				return;
			}
	    	// STATE_CHANGED updates buttons, elapsed time and blinking for the new player state
	    	// and always redraws the list.
	    	if ("com.elravia.super_music_2pac.broadcast.STATE_CHANGED".equals(action)) {
	    		String stateName = intent.getStringExtra("com.elravia.super_music_2pac.extra.STATE");
	    		intent.getIntExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
				// A missing state extra makes valueOf throw, as does a name that is not a
				// PlayerState constant.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
		    			seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopping clears a real title to an empty line but leaves the no_track text
					// in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    		return;
	    	}
	    	else if ("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED".equals(action)) {
	    		if (seekBar != null) {
	    			int seekPosition = intent.getIntExtra("com.elravia.super_music_2pac.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(seekPosition);
	    			setCurrentTime(TimeFormat.format(seekPosition));
				}
	    		return;
	    	}
	    	else if ("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	    		// While stopped, a new title is replaced by an empty line if a real title is
	    		// shown; a null or empty text falls back to no_track.
	    		String text = intent.getStringExtra("com.elravia.super_music_2pac.extra.NOW_PLAYING_TEXT");
	    		if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
	    		}
	    		else {
	    			text = getString(R.string.no_track);
	    		}
	    		setTrackTitle(text);
	    		return;
	    	}
	    	else if ("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED".equals(action)) {
	    		return;
	    	}
	    	else if ("com.elravia.super_music_2pac.broadcast.ERROR".equals(action)) {
	    		// A null error message leaves the title unchanged.
	    		String message = intent.getStringExtra("com.elravia.super_music_2pac.extra.ERROR_MESSAGE");
	    		if (message != null) {
	    			setTrackTitle(message);
				}
	    		return;
	    	}
	    }
	}
	/**
	 * Request codes 1 to 3 double as permission request codes and are matched in
	 * setAudioWithPermission and onRequestPermissionsResult; 50 identifies the write-settings
	 * screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;
	/**
	 * Ids passed to showDialog for the managed progress and track info dialogs.
	 */
	private static final int DIALOG_PROGRESS_ID = 3;
	private static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * Reconciles the cache service's records with the files present and with current playback, off
	 * the main thread, and redraws the list if any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio572671 activity;
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			// Runs only with a playlist and a bound cache service; each loop stops early once
			// onStop cancels the task.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean autoCache = NetworkPrefs.isCacheEnabled();
				boolean autoQueue = NetworkPrefs.isAutoDownload();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, no row counts as current, because every
					// check below also requires isCurrentPlaylist.
					AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.matches(currentAudioItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked cached stays so only when caching is enabled and
								// its file exists. A DOWNLOADED record becomes cached when both
								// hold and resets to NONE otherwise.
								if (cacheItem.cached) {
									if (!(autoCache && Audio572671.isCachedFile(activity, cacheItem.path))) {
										activity.audioCacheService.setCached(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCache && Audio572671.isCachedFile(activity, cacheItem.path)) {
										activity.audioCacheService.setCached(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable items that are not
								// live streams are started; a PLAYING or STREAMING mark on any row
								// other than the current one becomes STOPPED.
								if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current item's state mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left untouched in any other
							// state.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState cacheState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									}
									else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, cacheState);
								result = true;
							}
						}
					}
				}
				else {
					// No audio service, probably not playing:
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// Only the cached flag is reconciled here, as in the branch
									// above, without touching playback states.
									if (autoCache && Audio572671.isCachedFile(activity, cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (autoCache && Audio572671.isCachedFile(activity, cacheItem.path)) {
										activity.audioCacheService.setCached(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			return result;
		}
		@Override
		protected void onCancelled() {
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
