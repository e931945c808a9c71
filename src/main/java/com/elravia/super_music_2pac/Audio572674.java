/*
 * Shows a playlist of audio tracks with a player bar, and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio572674_PlaylistManager, which replies
 * with local broadcasts that PlaylistManagerReceiver turns into a new playlist for the list and
 * the service. Player changes come back as broadcasts to AudioServiceReceiver and through a
 * once-a-second progress runnable. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the activity's playlist and the service's. Setting a ringtone passes through
 * permission steps before SetRingtoneService is started, and track info is loaded by background
 * tasks shown through managed dialogs 3 (progress) and 2 (details). Services are bound and
 * receivers registered in onStart, and all are released in onStop.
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
 * One activity acts as click listener for the player buttons and as item-click and context-menu
 * listener for the PlaylistAdapter rows, so each of those callbacks arrives here.
 */
public class Audio572674 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable takes
	 * its answer entirely from it.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.elravia.super_music_2pac.R.string.Audio572674_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.elravia.super_music_2pac.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected void setContentView() {
		setContentView(com.elravia.super_music_2pac.R.layout.audio_main);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * An accentColor of -1 means no accent was found, so the controls bar keeps its background.
	 * applyToolbarTheme runs in both cases, and a swatch of -1 makes it fall back to the toolbar
	 * theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int swatchColor) {
		if (accentColor != -1) {
			toolbarColor = accentColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(com.elravia.super_music_2pac.R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Note: We do nothing on home button pressed.
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * -1 until onCreate resolves the app name resource; the share actions use it when there is no
	 * track text.
	 */
	int appNameId = -1;

	private int toolbarColor;

	/**
	 * Menu type (1 ringtone, 2 notification, 3 alarm) and list row of a ringtone request that is
	 * waiting on a permission dialog or the system settings screen; both are -1 when nothing is
	 * waiting. They live in fields because those answers arrive in later callbacks.
	 */
	private int pendingType = -1, pendingPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The activity's own playlist. When the service already plays a list with the same id, this
	 * field is pointed at the service's instance so both share one object.
	 */
	private Playlist playlist;

	/**
	 * The stored name wins. Because getString is given a non-null default and valueOf never
	 * returns null, the fallback chain below only runs when getPrefs returns null. A stored name
	 * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, then persists
	 * it with commit, which writes synchronously. A null or empty toastText shows no toast, which
	 * is how the options menu changes the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Only ONE_TRACK swaps in the repeat-one drawable; OFF and any other value get the dimmed
	 * inactive tint, while ONE_TRACK and ALL_TRACKS end with the active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(com.elravia.super_music_2pac.R.id.indicator_repeat);
		if (repeatIndicator == null)
			return;
		switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.elravia.super_music_2pac.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.elravia.super_music_2pac.R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.elravia.super_music_2pac.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.elravia.super_music_2pac.R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(com.elravia.super_music_2pac.R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Same lookup as getRepeatMode but under "PLAYLIST_MODE", defaulting to SEQUENTIAL; an unknown
	 * stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Turning SHUFFLE on reshuffles the local list at once. Turning it off only records
	 * SEQUENTIAL; the current order is not restored here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		// The service's copy is reshuffled only when there is no local list or when its order
		// differs from the local one, so a list shared with, or already matching, the local
		// playlist is not shuffled a second time.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(com.elravia.super_music_2pac.R.id.indicator_shuffle);
		if (shuffleIndicator == null)
			return;
		switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(com.elravia.super_music_2pac.R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(com.elravia.super_music_2pac.R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * One Toast is created lazily and reused, so repeated taps replace its text instead of making
	 * a new toast each time. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	private Toast toast = null;
	/**
	 * Tint for enabled controls; both colours are recomputed by applyToolbarTheme from the toolbar
	 * theme or swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * called and is reset only in onStop. onStart checks both so the player service is not bound
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * On connection the UI is refreshed first, then the activity's playlist and the service's are
	 * reconciled, then any pending autoplay runs, and the mode icons are redrawn last.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			// A paused service that holds this playlist makes the current time blink as soon as
			// the activity reconnects.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				BlinkTimer timer = blinkTimer;
				if (timer != null)
					timer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds a non-empty list with the same id, so the
				// activity adopts the service's instance and rebinds the adapter; the service
				// holds an empty or null list, so it is given the activity's; or it holds a
				// different non-empty list, which is left playing untouched.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// A playlist by the same id is playing in the service.
						playlist = servicePlaylist;
						// The error count is reset and auto-resume switched off each time the
						// service is handed or shares this playlist.
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				// A track index passed in the launch intent takes priority over the generic
				// pending flag, which plays track 0. Both are cleared afterwards so reconnecting
				// does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// Start playing the first track.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Drawn after the reconcile because getShuffleMode and getRepeatMode may consult the
			// playlist or service chosen above.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	/**
	 * On connection the service first selects the shared "audio_cache.dat" and then merges this
	 * activity's cache file into it, and only after that does CacheSyncTask run against the merged
	 * state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio572674_cache.dat");
			// The rows' cache states are then brought in step with the files and the player.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio572674.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			audioCacheController = null;
		}
	};

	private AudioCacheService audioCacheService;
	private AudioCacheController audioCacheController;
	/**
	 * Each tick flips the current-time text between visible and invisible; it is started while
	 * playback is paused and stopped through stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			TextView tv = timeCurrentView;
			if (tv != null) {
				if (blinkVisible)
					tv.setVisibility(View.VISIBLE);
				else
					tv.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private SeekBar seekBar;
	private boolean blinkVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity, so runnables posted from the loader callbacks run on the UI
	 * thread where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent, or -1 when none; it is consumed by the first
	 * successful play in onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * The trackInfo fields hold the contents of the track info dialog, and they are saved in
	 * onSaveInstanceState and restored in onCreate so dialog 2 can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * URL of a stream whose metadata is treated as unusable; isNewUrl compares against it.
	 * Volatile so a write made on another thread is seen by the UI thread.
	 */
	volatile String lastFailedUrl;
	/**
	 * The item whose info is being loaded; non-null while progress dialog 3 is up, and saved
	 * across recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info loader, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * True when showRefreshItem was called before the options menu existed; onCreateOptionsMenu
	 * then starts the spinner.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Whether the refresh menu item is kept; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	/**
	 * True when the track resource arrays need expanding by the playlist manager rather than being
	 * built directly.
	 */
	private boolean playlistIsExpandable;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * per-activity getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.elravia.super_music_2pac.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Last text shown as the track title; several places compare it with the no_track string to
	 * decide whether to overwrite it.
	 */
	private String statusText;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Each of these setters looks its view up once and caches it; trackTitleView is reset in
	 * onStop and playTrack so it is found again.
	 */
	private void setTimeTotal(String time) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(com.elravia.super_music_2pac.R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}
	private void setTimeCurrent(String time) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(com.elravia.super_music_2pac.R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(time);
	}

	private TextView trackTitleView;

	/**
	 * statusText is updated even when the view cannot be found, so the text survives in
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(com.elravia.super_music_2pac.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only when the service is playing and it holds this activity's
		// playlist; exactly one of the two buttons is visible when both exist.
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(com.elravia.super_music_2pac.R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.elravia.super_music_2pac.R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// True if the activity's playlist is the one loaded in the audio service.
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks for a phone radio, not the current connection: true when the device reports a phone
	 * type other than PHONE_TYPE_NONE, and also when no TelephonyManager is available.
	 */
	private boolean isCellularNetwork() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Accepts only the three RingtoneManager types, and any other value throws
	 * IllegalArgumentException. Menu type 3 must therefore be translated to TYPE_ALARM before it
	 * gets here.
	 */
	private String typeLabel(int type) {
		final int labelRes;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = com.elravia.super_music_2pac.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = com.elravia.super_music_2pac.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelRes = com.elravia.super_music_2pac.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelRes);
	}

	/**
	 * The checks run in order: mounted external storage, a playlist, a valid item, not a live
	 * stream, and for TYPE_RINGTONE a phone radio. Each failure shows a long toast and starts nothing.
	 */
	private void setRingtone(int listIndex, int type) {
		final String extStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			Toast.makeText(this, getString(com.elravia.super_music_2pac.R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist != null) {
			// An index outside the playlist leaves item null and ends in the could-not-get-item
			// toast below.
			if (playlist.isValidIndex(listIndex))
				item = playlist.getItem(listIndex);
		} else {
			Toast.makeText(this, com.elravia.super_music_2pac.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(com.elravia.super_music_2pac.R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
				return;
			}
			// Ringtones are refused on devices without a phone radio; notification and alarm
			// sounds are allowed there.
			if ((!isCellularNetwork()) && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, com.elravia.super_music_2pac.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, com.elravia.super_music_2pac.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		// The item, its asset folder and the RingtoneManager type go to SetRingtoneService, which
		// does the work off the activity.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void startSetRingtone(int type, int listIndex) {
		pendingType = type;
		pendingPosition = listIndex;
		// The storage permission is checked first. The menu type (1 to 3) is used directly as the
		// request code so onRequestPermissionsResult can map the answer back to a ringtone type.
		if (ContextCompat.checkSelfPermission(Audio572674.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, the activity's confirm dialog comes first; OK
			// requests the permission with the stored pendingType as code, and Cancel or dismissal
			// clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio572674.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))  {
				showConfirmDialog(getString(com.elravia.super_music_2pac.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio572674.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				// No rationale needed, so the permission is requested at once; the answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(Audio572674.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Permission is already granted, so each menu type becomes its RingtoneManager type.
			// The pending pair is cleared because nothing is waiting.
			switch (type) {
				case 1:
					setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Only on API 23 and later is write-settings access a runtime grant checked with
	 * Settings.System.canWrite; below that it is treated as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(Audio572674.this);
		else
			return true;
	}

	/**
	 * Stores the pending request, then asks for confirmation; OK opens the system screen that lets
	 * the user grant this package write-settings access, and the result returns to
	 * onActivityResult with request code 50.
	 */
	private void requestWriteSettings(int type, int listIndex) {
		pendingType = type;
		pendingPosition = listIndex;
		showConfirmDialog(getString(com.elravia.super_music_2pac.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elravia.super_music_2pac"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * The same click listener serves both buttons, and it tells them apart by the which argument;
	 * back or outside-touch dismissal goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		final android.support.v7.app.AlertDialog alertDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
		alertDialog.show();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.elravia.super_music_2pac.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED falls back to expanding from the resource arrays, and ERROR only matters for a
	 * failed expansion, which stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// mustCopy is computed before the playlist field is replaced, so it compares the
				// service's list with the old one: true when the service has no list or one with
				// the same id. It stays false without a service, which keeps the audioService
				// calls below from running on null.
				boolean mustCopy = false;
				if (audioService != null)
					mustCopy = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes are read from preferences before the swap and written onto the loaded
				// list, so user choices win over whatever modes the saved file carried.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio572674_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistState();
					// The playlist is saved back first, then the service is given the new instance
					// when it was playing this list or nothing.
					if (mustCopy) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						BlinkTimer timer = blinkTimer;
						if (timer != null)
							timer.start();
					}
				}
			} else if ("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED except that no save is started here, since the expand
				// request already asks the manager to save after expanding.
				boolean mustCopy = false;
				if (audioService != null)
					mustCopy = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio572674_PlaylistManager.getLoadedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (mustCopy) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name; valueOf throws on anything else.
				final String status = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Runs only with a bound service and a non-null new list; with no service list the new one
		// is simply handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// At the shown call sites the playlist field already holds newPlaylist, so this
				// compares the service's list with the new one. If they differ and have different
				// ids the method returns, leaving the service on its other playlist.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The new list's cursor is moved to the track the service is actually playing.
					// If the service's index is -1 or points at an item other than getCurrentItem,
					// the item is looked up by identity and then by uri. For example, a
					// current item "b.mp3" at index 4 of the reloaded list sets that list's index
					// to 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						} else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's player state is copied onto the new list so its rows show the real
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// The service always receives the new instance when it reaches here, with its error
			// count reset.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the age limit through. The answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.elravia.super_music_2pac.Audio572674.PlaylistManager.action.LOAD", null, this, Audio572674_PlaylistManager.class);

		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572674_playlist.json");
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		final Intent intent = new Intent("com.elravia.super_music_2pac.Audio572674.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio572674_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio572674/playlist_1012574_879380_572674";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// A skeleton playlist with the same key, modes and owner is stored as the loaded playlist
		// before the manager starts, so the manager has it when expanding.
		Audio572674_PlaylistManager.setLoadedPlaylist(expander.build());

		// The manager gets resource ids rather than the strings, and the file name under which it
		// saves after expanding.
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID", com.elravia.super_music_2pac.R.array.Audio572674_track_files);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID", com.elravia.super_music_2pac.R.array.Audio572674_track_titles);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.elravia.super_music_2pac.R.array.Audio572674_track_descriptions);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.elravia.super_music_2pac.R.array.Audio572674_track_types);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572674_playlist.json");
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
		// it.
		showRefreshItem();
	}

	/**
	 * Formats "title (album, artist, year)" using only the parts that are present, then appends
	 * the uri for remote items. For example, title "Song", artist "Band" and year "1999" give
	 * "Song (Band, 1999)". Without a title only the uri is used. Every result is wrapped in
	 * the listening_to string.
	 */
	private String nowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				// Album and year without artist give "Title (Album, 2001)"; year alone gives
				// "Title (2001)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist)
							nowPlaying += ", " + artist;
						if (hasYear)
							nowPlaying += ", " + year;
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear)
							nowPlaying += ", " + year;
					} else if (hasYear)
						nowPlaying += year;
					nowPlaying += ")";
				}
				// The uri is appended only to titled remote items, separated by a space.
				if (item.isRemote())
					nowPlaying += (nowPlaying.length() > 0 ? " " : "") + item.uri;
			} else if (item.uri != null && item.uri.length() > 0)
				nowPlaying = item.uri;
		}
		return getString(com.elravia.super_music_2pac.R.string.listening_to, nowPlaying);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.elravia.super_music_2pac.R.string.Audio572674_activity_title);

		// The stub is replaced by the music_controls layout, which must happen before the button
		// lookups below can find the controls.
		ViewStub stub = (ViewStub)findViewById(com.elravia.super_music_2pac.R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(com.elravia.super_music_2pac.R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// All six player controls route their clicks to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(com.elravia.super_music_2pac.R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(com.elravia.super_music_2pac.R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(com.elravia.super_music_2pac.R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(com.elravia.super_music_2pac.R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(com.elravia.super_music_2pac.R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(com.elravia.super_music_2pac.R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(com.elravia.super_music_2pac.R.id.recycler);
// use this setting to improve performance if you know that changes
// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
// use a list layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once; the share actions use it for the fallback text.
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		boolean restoringTrackInfo = false;
		// restoringTrackInfo ends up true when the track info dialog was showing, or its metadata
		// was still loading, when the state was saved.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Restoring the failed URL keeps a stream whose metadata failed from being fetched
			// again after rotation.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the activity does not
		// start the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager loads or expands, it owns the playlist. Expandability is computed only
		// on a fresh start; otherwise the saved flags have already been restored.
		if (Audio572674_PlaylistManager.isLoadingOrExpanding(this)) {
			// On a fresh start the chained assignment sets both the expandable flag and the
			// refresh-menu flag from the resource arrays.
			if (savedInstanceState == null)
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, com.elravia.super_music_2pac.R.array.Audio572674_track_types, com.elravia.super_music_2pac.R.array.Audio572674_track_files);
			if (Audio572674_PlaylistManager.isExpanding(this))
				showRefreshItem();
		} else {
			playlistIsExpandable = Playlist.isExpandable(this, com.elravia.super_music_2pac.R.array.Audio572674_track_types, com.elravia.super_music_2pac.R.array.Audio572674_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// A day at most; a max age of 0 is passed instead when the track info
				// dialog is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Non-expandable playlists are built synchronously from the resource arrays, with
				// no manager round-trip and no save.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio572674/playlist_1012574_879380_572674";
				final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, com.elravia.super_music_2pac.R.array.Audio572674_track_files, com.elravia.super_music_2pac.R.array.Audio572674_track_titles, com.elravia.super_music_2pac.R.array.Audio572674_track_descriptions, com.elravia.super_music_2pac.R.array.Audio572674_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.elravia.super_music_2pac.R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes the colours come from the toolbar theme until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
	 * saved by savePosition (0 by default), then runs any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.elravia.super_music_2pac.R.layout.audio_list_row_audio572674));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Because && binds tighter, this reads stopped OR (paused AND a different
				// playlist); a service playing, or paused on this same list, is left alone. For
				// example, a service paused on another playlist with autoPlayTrack 2 plays track 2
				// here.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				// The requested track is dropped even when nothing was played, so it is attempted
				// only once.
				autoPlayTrack = -1;
			} else {
				// With no pending autoplay the method returns before touching autoPlayPending.
				if (!autoPlayPending)
					return;
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes from requestWriteSettings. Once access is granted the request restarts at
		// startSetRingtone, which may still ask for the storage permission; otherwise the pending
		// request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1)
					startSetRingtone(pendingType, pendingPosition);
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu types set by startSetRingtone, each mapped to its
		// RingtoneManager type. A denied or empty result does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every request code, including ones handed to the
		// superclass.
		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdManager.refresh();
			// Only expandable playlists are refreshed on return: a saved status reloads a file no
			// older than a day, an expanded status expands again, and any other status does
			// nothing.
			final PlaylistStatus status = Audio572674_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing, so a closed dialog keeps
		// the last saved offset.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// The player service is bound with PLAYER_TYPE 0 and BIND_AUTO_CREATE, which creates it if
		// needed; the two flags stop a second bind while one is pending or held.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.elravia.super_music_2pac.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The audio cache is bound beside the player, until onStop.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null; onStop unregisters them and
		// nulls the fields, so each start registers exactly once.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.elravia.super_music_2pac.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elravia.super_music_2pac.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.elravia.super_music_2pac.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.elravia.super_music_2pac.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elravia.super_music_2pac.Audio572674.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// Until the service connects this shows the disabled no-track state; onServiceConnected
		// refreshes again.
		refreshPlayerUi();
	}
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * The first fully visible row is stored, and -1, when no row is fully visible, becomes 0. The
	 * player state and current index are stored beside it when a playlist exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved before the screen goes away, unless the manager is
		// saving or expanding it.
		if (playlistIsExpandable && (!Audio572674_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylistState();

		// The sync task is cancelled before unbinding, since its background loop reads
		// audioCacheService and audioService.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also happens when the bind is still pending, so a connection requested in
		// onStart never outlives onStop.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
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
		// Cached views are dropped so the next start looks them up again; seekBar being null also
		// stops the progress runnable and position updates.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * Collapses the refresh action view and drops any deferred request to show it.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenActionReady = false;
	}

	/**
	 * If the menu is not created yet the request is remembered and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		} else
			startProgressWhenActionReady = true;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about any other playlist are ignored entirely.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.elravia.super_music_2pac.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.elravia.super_music_2pac.extra.STATE");
				intent.getIntExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlayerState name; valueOf throws on null or an unknown
				// name.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					// The seek bar may have been dropped in onStop, so it is looked up again. The
					// title is cleared unless it already reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(com.elravia.super_music_2pac.R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && (!statusText.equals(getString(com.elravia.super_music_2pac.R.string.no_track))))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused is the only state that starts the blink; every other handled state
					// stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// Notify the adapter that data has changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.elravia.super_music_2pac.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are shown only while refreshPlayerUi has a seek bar cached.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.elravia.super_music_2pac.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormat.format(position));
				}
			} else if ("com.elravia.super_music_2pac.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.elravia.super_music_2pac.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and the title shows
				// something other than no_track, the new text is replaced by "" so a stopped
				// player shows a blank title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(com.elravia.super_music_2pac.R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && (!statusText.equals(getString(com.elravia.super_music_2pac.R.string.no_track))))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.elravia.super_music_2pac.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elravia.super_music_2pac.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.elravia.super_music_2pac.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up anew on each call, which also restores it after onStop nulled
		// it.
		seekBar = (SeekBar)findViewById(com.elravia.super_music_2pac.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text is written only when the view was not found yet, no
					// text was set, or the text reads no_track, so an error or stream title
					// already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.elravia.super_music_2pac.R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					String timeString;
					int position = audioService.getPosition();
					// A position of -1 means none is known; the bar shows 0 and "0:00". The same
					// applies to a duration of -1.
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setTimeCurrent(timeString);
					int duration = audioService.getDuration();
					if (duration != -1)
						timeString = TimeFormat.format(duration);
					else
						timeString = "0:00";
					setTimeTotal(timeString);
					// While playing, progressRunnable is posted to run after a second; it keeps
					// rescheduling itself.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else
					seekBar.setProgress(0);
				// Only user drags seek the service, and only when it holds this playlist; the time
				// label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setTimeCurrent(TimeFormat.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without a service playing this list the bar is disabled and zeroed, the title
				// reads no_track, and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(com.elravia.super_music_2pac.R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylistState() {
		Intent intent = new Intent("com.elravia.super_music_2pac.Audio572674.PlaylistManager.action.SAVE", null, this, Audio572674_PlaylistManager.class);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", "Audio572674_playlist.json");
		// The playlist travels to the manager through this static setter; the intent carries only
		// the file name.
		Audio572674_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The task is cancelled before super.onDestroy so its callback does not show a dialog on a
	 * finishing activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.elravia.super_music_2pac.R.id.contentAdLayout));
	}

	@Override
	public void onClick(View clickedView) {
		if (clickedView != null) {
			final int id = clickedView.getId();
			Intent intent;
			if (id == com.elravia.super_music_2pac.R.id.play) {
				if (audioService != null) {
					// Play hands the activity's playlist to the service each time and asks for its
					// current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == com.elravia.super_music_2pac.R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.elravia.super_music_2pac.R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.elravia.super_music_2pac.R.id.prev) {
				// With the service on another list, prev and next only move the local cursor and
				// redraw the rows; nothing starts playing.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, com.elravia.super_music_2pac.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.elravia.super_music_2pac.R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, com.elravia.super_music_2pac.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == com.elravia.super_music_2pac.R.id.indicator_shuffle) {
				// Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
				// back to OFF.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.elravia.super_music_2pac.R.string.audio_shuffle_is_on));
				} else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.elravia.super_music_2pac.R.string.audio_shuffle_is_off));
			} else if (id == com.elravia.super_music_2pac.R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.elravia.super_music_2pac.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.elravia.super_music_2pac.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.elravia.super_music_2pac.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Track info dialog.
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = inflater.inflate(com.elravia.super_music_2pac.R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.elravia.super_music_2pac.R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				// Progress dialog shown while the track info is loading.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(com.elravia.super_music_2pac.R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the loader and removes the dialog, so the next showDialog(3)
				// builds a fresh one and onPrepareDialog starts loading again.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public final void onItemClick(int listIndex) {
		// Negative indices from the adapter are ignored.
		if (listIndex < 0)
			return;
		playTrack(listIndex);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int listIndex) {
		if (playlist != null) {
			// The local cursor moves even when no item or service is available.
			playlist.setCurrentIndex(listIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; a missing adapter or item means nothing is sent to the
		// service.
		AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", listIndex);
			startService(intent);
			// The title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;
			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the UI later.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlayerUi();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int listIndex) {
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// The group id encodes the action and the item id the row index;
				// onContextItemSelected reads both back.
				contextMenu.add(6, listIndex, 0, com.elravia.super_music_2pac.R.string.audio_context_menu_track_info);
			} else
				contextMenu.setHeaderTitle(com.elravia.super_music_2pac.R.string.audio_context_menu_title);
			// The ringtone entry is offered only on devices with a phone radio.
			if (contextRingtone) {
				if (isCellularNetwork())
					contextMenu.add(1, listIndex, 0, com.elravia.super_music_2pac.R.string.audio_context_menu_ringtone);
			}
			if (contextNotification)
				contextMenu.add(2, listIndex, 0, com.elravia.super_music_2pac.R.string.audio_context_menu_notification_sound);
			if (contextAlarm)
				contextMenu.add(3, listIndex, 0, com.elravia.super_music_2pac.R.string.audio_context_menu_alarm_sound);
			if (contextShare)
				contextMenu.add(4, listIndex, 0, com.elravia.super_music_2pac.R.string.audio_context_menu_share);
		}
	}

	private boolean contextRingtone = true, contextNotification = true, contextAlarm = true, contextShare = true, showShareAction = true;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();
		// An item id of -1 carries no row, so it goes to the superclass.
		if (listIndex == -1)
			return super.onContextItemSelected(item);
		final int groupId = item.getGroupId();
		Intent intent;
		switch (groupId) {
			// Track info only records the item and shows progress dialog 3; the loading starts in
			// onPrepareDialog.
			case 6:
				// Track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				return true;
			// Groups 1 to 3 need write-settings access first; with it granted the flow moves on to
			// the storage permission in startSetRingtone.
			case 1:
				if (contextRingtone) {
					if (canWriteSettings())
						startSetRingtone(1, listIndex);
					else
						requestWriteSettings(1, listIndex);
				}
				return true;
			case 2:
				if (contextNotification) {
					if (canWriteSettings())
						startSetRingtone(2, listIndex);
					else
						requestWriteSettings(2, listIndex);
				}
				return true;
			case 3:
				if (contextAlarm) {
					if (canWriteSettings())
						startSetRingtone(3, listIndex);
					else
						requestWriteSettings(3, listIndex);
				}
				return true;
			// Shares the row's now-playing text, or the app-name text when it is empty.
			case 4:
				if (contextShare) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String nowPlaying = nowPlayingText(audioItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(com.elravia.super_music_2pac.R.string.listening_to, AppInfo.getAppName(this, appNameId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else
							Toast.makeText(this, com.elravia.super_music_2pac.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, com.elravia.super_music_2pac.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
						startActivity(intent);
				}
				return true;
		}
		switch (groupId) {
			// Groups 11 and up act on the cache and the player; groups 14 and 15 and a started
			// download-and-play fall through to the shared end of the method.
			case 11:
				// Download and play.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// play and load intents do not replace one another or earlier ones.
						int pendingIntentId = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String audioItemTitle = audioItem.title;
						Intent playIntent = new Intent("com.elravia.super_music_2pac.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.elravia.super_music_2pac.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_MANAGER_PREFIX", Audio572674_PlaylistManager.getPrefix());
						if (audioItemTitle != null && !audioItemTitle.isEmpty())
							playIntent.putExtra("com.elravia.super_music_2pac.extra.TITLE", audioItemTitle);
						Intent loadIntent = Audio572674_PlaylistManager.buildLoadIntent(this, "Audio572674_playlist.json");
						// The play intent carries a load intent for this playlist file so the
						// service can load the playlist when the download finishes.
						playIntent.putExtra("com.elravia.super_music_2pac.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
						if (autoplayIntent == null) {
							Toast.makeText(this, com.elravia.super_music_2pac.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent, which starts the service.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						// Only a started download-and-play breaks to the end; an item that is
						// missing, not downloadable or a live stream returns true with nothing
						// done.
						break;
					}
				}
				return true;
			case 12:
				// Download.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null)
							audioCacheService.downloadFile(audioItem.uri);
						else {
							intent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.elravia.super_music_2pac.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				return true;
			case 13:
				// Remove from the download queue.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case 14:
			case 15:
				playTrack(listIndex);
				break;
			// Pause and stop act only when the row is the service's current track in this same
			// playlist.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				return true;
			// Rewinding the playing track seeks the service to 0 and resets its stored progress;
			// any other row only has its stored progress reset, and only when the cache service is
			// bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean updatedUi = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(listIndex), 0);
						updatedUi = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(listIndex), 0);
						updatedUi = true;
					}
					if (updatedUi) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Deletes the cached file directly when the cache service is bound, or through a
			// DELETE intent otherwise.
			case 19:
				// Delete the cached file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
						intent = new Intent("com.elravia.super_music_2pac.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.elravia.super_music_2pac.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		buildEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	private void applyToolbarTheme(int color) {
		// With -1 the active colour becomes the toolbar theme's text colour; if that theme
		// attribute does not resolve, activeColor keeps its previous value.
		if (color == -1) {
			final int toolbarThemeId = ThemeUtils.resolveResourceId(Audio572674.this, com.elravia.super_music_2pac.R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// The inactive colour starts equal to the active one and is replaced by the theme's
		// secondary text colour, derived from the active colour, when the theme resolves.
		inactiveColor = activeColor;
		final int toolbarThemeId = ThemeUtils.resolveResourceId(Audio572674.this, com.elravia.super_music_2pac.R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
		ImageView imageView = (ImageView)findViewById(com.elravia.super_music_2pac.R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(com.elravia.super_music_2pac.R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(com.elravia.super_music_2pac.R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(com.elravia.super_music_2pac.R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		imageView = (ImageView)findViewById(com.elravia.super_music_2pac.R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(com.elravia.super_music_2pac.R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(com.elravia.super_music_2pac.R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(com.elravia.super_music_2pac.R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(com.elravia.super_music_2pac.R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleGroupItem = menu.findItem(com.elravia.super_music_2pac.R.id.shuffle_mode);
		if (shuffleGroupItem != null) {
			SubMenu subMenu = shuffleGroupItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.elravia.super_music_2pac.R.id.shuffle_mode_off : com.elravia.super_music_2pac.R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		MenuItem repeatGroupItem = menu.findItem(com.elravia.super_music_2pac.R.id.repeat_mode);
		if (repeatGroupItem != null) {
			SubMenu subMenu = repeatGroupItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = com.elravia.super_music_2pac.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = com.elravia.super_music_2pac.R.id.repeat_mode_all;
						break;
					default:
						repeatId = com.elravia.super_music_2pac.R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = subMenu.findItem(repeatId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.elravia.super_music_2pac.R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(com.elravia.super_music_2pac.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.elravia.super_music_2pac.R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(com.elravia.super_music_2pac.R.id.share);
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(com.elravia.super_music_2pac.R.id.refresh);
			if (startProgressWhenActionReady)
				showRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem(com.elravia.super_music_2pac.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
			// This entry shows the no-current-track toast no matter what is playing.
			case com.elravia.super_music_2pac.R.id.goto_current_track:
				Toast.makeText(this, com.elravia.super_music_2pac.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved before expanding, so the reloaded list can scroll back
			// to it.
			case com.elravia.super_music_2pac.R.id.refresh:
				savePosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case com.elravia.super_music_2pac.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case com.elravia.super_music_2pac.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case com.elravia.super_music_2pac.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text comes first from the service's track, then from the playlist's current
			// item, then falls back to the app name.
			case com.elravia.super_music_2pac.R.id.share:
				String nowPlaying = "";
				// First see if the audio service is playing.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						String noTrack = getString(com.elravia.super_music_2pac.R.string.no_track);
						if (!trackTitle.equals(noTrack))
							nowPlaying = getString(com.elravia.super_music_2pac.R.string.listening_to, trackTitle);
					}
					// A remote track also gets its uri appended, after a space when text exists.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = nowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(com.elravia.super_music_2pac.R.string.listening_to, AppInfo.getAppName(this, appNameId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				handled = true;
				break;
			case com.elravia.super_music_2pac.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case com.elravia.super_music_2pac.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case com.elravia.super_music_2pac.R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		} else
			return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Every section with empty text is hidden together with its heading and divider
				// line; the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.title_text);
					if (tv != null)
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.elravia.super_music_2pac.R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.artist_heading);
					View line = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.album_heading);
					line = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.year_heading);
					line = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.shoutcast_heading);
					line = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.description_heading);
					line = trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.elravia.super_music_2pac.R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the dialog's layout is not done
								// yet, so scrolling now would be cut short.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility((View.GONE));
					}
				}
				break;
			// Prepares the progress dialog by starting the right loader: stream metadata for live
			// streams, an asset loader for bundled assets, a file probe for anything else.
			case 3: {
				final AudioItem item = gettingTrackInfo;
				if (item != null) {
					// A live stream whose URL matches lastFailedUrl skips the network and shows
					// the dialog with empty stream data.
					if (item.type.isLiveStream()) {
						// A stream whose URL matches lastFailedUrl skips the network load and shows
						// empty metadata.
						if (isNewUrl(item.uri)) {
							gettingTrackInfo = item;
							final ShoutcastInfoLoader loader = new ShoutcastInfoLoader(new Audio572674_StreamInfoListener(this, item));
							trackInfoTask = loader;
							loader.execute(new String[] { item.uri });
						} else
							showShoutcastInfo(item, ShoutcastInfo.empty());
						break;
					}
					gettingTrackInfo = item;
					final TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo info) {
							// No tags: the item's title, and no album, artist or year.
							final String title = info != null ? info.title : null, album = info != null ? info.album : "", artist = info != null ? info.artist : "", year = info != null ? info.year : "";
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
							// An empty tag title falls back to the item's title; the album, artist
							// and year stay as the loader returned them.
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Asset tracks are opened from the playlist's asset folder through a file
					// descriptor.
					if (item.isAsset()) {
						final AssetInfoLoader assetInfoLoader = new AssetInfoLoader(listener);
						trackInfoTask = assetInfoLoader;
						try {
							String filename = item.uri;
							String assetFolder = playlist == null ? null : playlist.folder;
							// Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
							// folder uses "a.mp3" alone.
							String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
							assetInfoLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// If the asset cannot be opened the dialog still appears, with the
							// item's title and description only.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					} else {
						// Non-asset items are probed by uri in the background, and the result goes
						// to the same callback.
						final FileProbeTask fileProbeTask = new FileProbeTask(listener);
						trackInfoTask = fileProbeTask;
						fileProbeTask.execute(new String[] { item.uri });
					}
				} else if (handler != null)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							// With no item, removing the progress dialog is posted rather than
							// done while it is being prepared.
							removeDialog(3);
						}
					});
				break;
			}
		}
	}

	// Fills the track info fields from an item and its stream metadata.
	private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		// The separator is added twice to put a blank line between the station title and the
		// current song, e.g. "Radio\n\nSong" where the separator is "\n". An online status of 0
		// counts as offline and any other value as online. All other fields are reset so nothing
		// from an earlier track remains.
		String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a song title the text becomes item title, two separators, then the song; for
			// example "Radio" and "Song" give "Radio\n\nSong".
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// The stream block lists, one per line, online status, current and unique listeners,
			// peak listeners, maximum listeners and bitrate.
			shoutcast = getString(info.online != 0 ? com.elravia.super_music_2pac.R.string.metadata_status_online : com.elravia.super_music_2pac.R.string.metadata_status_offline) + lineSeparator
					+ getString(com.elravia.super_music_2pac.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(com.elravia.super_music_2pac.R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
					+ getString(com.elravia.super_music_2pac.R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
					+ getString(com.elravia.super_music_2pac.R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Package-private so the stream info listener can deliver its result; the dialog work is
	 * posted to the UI thread handler.
	 */
	void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillShoutcastInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	// True if the stream has not been marked as lacking usable metadata.
	private boolean isNewUrl(String url) {
		return (url != null && (!url.equals(lastFailedUrl)));
	}

	/**
	 * Needs a bound cache service and a non-empty name; the service resolves the name to a path,
	 * which is checked on disk.
	 */
	private boolean isCachedFileAvailable(String name) {
		return audioCacheService != null && name != null && name.length() > 0 && new File(audioCacheService.getCachePath(name)).exists();
	}

	/**
	 * Re-posts itself every second while the service is playing, and the chain ends once playback
	 * stops, the service is gone or the seek bar was dropped.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeCurrent(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Restores the view to visible so it is not left hidden halfway through a blink; nothing
	 * happens if the view was never looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs doInBackground on a background thread that reads the activity's playlist and services,
	 * and reports whether any cache entry changed. onPostExecute runs on the UI thread and redraws
	 * the rows unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Set before execute; the task reaches all activity state through this reference.
		 */
		Audio572674 activity;

		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object ... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean cachingEnabled = NetworkPrefs.isCacheEnabled();
				final boolean autoDownload = NetworkPrefs.isAutoDownload();
				if (activity.audioService != null) {
					// playlistMatched will be true if the playlist being displayed by the activity is currently playing on the audio service.
					final boolean playlistMatched = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// currentItem will contain the AudioItem that is currently being played on the audio service if playlistMatched is true.
					final AudioItem currentItem = playlistMatched ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// For each row with a cache entry, the cached flag is kept only when caching
					// is on and the file exists, and a DOWNLOADED row without the flag is either
					// flagged or reset to NONE.
					final int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							// When another playlist is playing, currentItem is AudioItem.empty(),
							// and playlistMatched is false, so no row is treated as the current
							// track.
							final boolean currentMatched = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// The cached flag stays set only when caching is enabled and
									// the file exists.
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download without the cached flag gets the flag if
									// its file is present, or goes back to NONE; either way the
									// rows need redrawing.
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))
										activity.audioCacheService.setCached(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With auto-download on, queued downloadable non-stream items are
								// started; otherwise a PLAYING or STREAMING mark on a row that is
								// not the service's current track becomes STOPPED.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && (!item.type.isLiveStream()))
										activity.audioCacheService.downloadFile(item.uri);
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playlistMatched || !currentMatched)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current row is marked STREAMING or PLAYING while it
							// plays and PAUSED while it is paused; a stopped service leaves its
							// mark unchanged.
							if (playlistMatched && currentMatched) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the file checks run; the playing marks are
					// left alone.
					final int count = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.path))
										activity.audioCacheService.setCached(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			// The Boolean is unboxed in onPostExecute, so any return value here must be non-null.
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			if (!isCancelled() && ((Boolean)result).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Created when the cache service connects, then cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
}
