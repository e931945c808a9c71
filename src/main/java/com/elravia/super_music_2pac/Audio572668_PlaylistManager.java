/*
 * An IntentService that loads a playlist file, expands the current playlist with tracks taken from
 * string-array resources, and saves it. Each outcome is reported through a local broadcast, and a
 * status is recorded in private shared preferences. Requests run one at a time on the worker
 * thread in onHandleIntent. A cancel request is caught earlier, in onStartCommand, where it sets
 * volatile fields that the worker checks after each step. The static currentPlaylist carries a
 * loaded playlist into later expand or save requests, so a load or setCurrentPlaylist must happen
 * first. Other components read the stored status through getStatus and the is... helpers.
 */
package com.elravia.super_music_2pac;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.elravia.super_music_2pac.Playlist.PlaylistExpander;
import com.elravia.super_music_2pac.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio572668_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.elravia.super_music_2pac.";
	private static final String PREFS_NAME = PACKAGE_PREFIX
			+ "Audio572668.PlaylistManager";
	/**
	 * Key under which setStatus stores the enum constant's name and getStatus reads it back.
	 */
	private static final String PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "com.elravia.super_music_2pac.Audio572668.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extras use a shorter prefix without the Audio572668 segment, so their keys differ in shape
	 * from the action and broadcast names.
	 */
	public static final String EXTRA_PREFIX = PACKAGE_PREFIX
			+ "PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in int before widening to long. It applies only
	 * when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 1 day

	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX
			+ "Audio572668.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Static, so one service instance can set it and a later one can read it while the process
	 * lives. Expand and save both start from this value.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set on the worker thread and read by onStartCommand and onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status, which broadcastError and the not-loaded broadcast read. Change
	 * it through setStatus so the stored copy matches.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio572668_PlaylistManager() {
		super("Audio572668_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio572668_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist, or null on a stale file, a missing file, a load error or cancellation;
	 * the reason is left in status. The loader is stored in the field before load runs so that a
	 * cancel can mark it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		PlaylistStatus error = null;

		PlaylistLoader loader = (this.loader = new Playlist.PlaylistLoader());

		if (null != loader) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age counts from when this call started. For example, a max age of 86,400,000
					// with a file stamped 90,000,000 ms before start is STALE. A stamp later than
					// start gives a negative age, which is also STALE.
					long age = start - loader.timestamp;

					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						error = PlaylistStatus.STALE;
					} else {
						loaded = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service hears of the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(loaded);
					}
				} else if (loader.isFailed()) {
					error = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
				loaded = null;
			} catch (IOException e) {
				loaded = null;
				e.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}

			// If the loader is cancelled, no branch sets a status, so the one set earlier stays.
			if (null != error) {
				setStatus(error);
			}
		}

		return loaded;
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs = null;

		this.status = status;
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();

			if (null != editor) {
				editor.putString(PREFS_PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so every caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (null != prefs && prefs.contains(PREFS_PLAYLIST_MANAGER_STATUS))
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREFS_PLAYLIST_MANAGER_STATUS,
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while a load or an expand is in progress. Both states are set at the start of their
	 * handling in onHandleIntent.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		// The preferences name with a trailing dot, the prefix of this class's actions and
		// broadcasts.
		return PREFS_NAME + ".";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Runs on the main thread at once, rather than waiting behind queued work. This lets a cancel
	 * reach a loader or expander the worker is busy with. The flag then stays set for this
	 * instance, so later load or expand intents it handles report cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (null != loader) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so a save in progress is left
		// to finish.
		if (status != PlaylistStatus.SAVING && null != loader
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				Playlist loaded = null;

				// Stored before any checks, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				// An absent or empty filename fails at once, with ERROR_LOADING and no attempt to
				// read.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				loaded = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked three ways: the service flag, the loader's own state and
				// the expander's state. Any one of them ends with CANCELLED_LOADING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				PlaylistLoader loader = this.loader;

				if (null != loader && loader.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				PlaylistExpander expander = this.expander;

				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (null != loaded) {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so a receiver calling getCurrentPlaylist gets the
					// new playlist.
					currentPlaylist = loaded;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							loaded.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here holds the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expanded = null;
				PlaylistExpander expander = null;

				setStatus(PlaylistStatus.EXPANDING);

				Playlist unexpanded = currentPlaylist;
				if (null == unexpanded) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String unexpandedId = unexpanded.id;
				// A missing extra gives resource id 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// True only when the flag is set and the filename is not "". A null filename
				// passes this test, but savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				} else if (null != unexpanded) {
					Resources res = getResources();
					if (null != res) {
						// Kept in the field so onStartCommand or onDestroy can cancel it while
						// tracks are added.
						expander = (this.expander = new Playlist.PlaylistExpander(unexpanded.id,
								unexpanded.title));
						if (null != expander) {
							String[] files = res.getStringArray(filesResId), titles = res
									.getStringArray(titlesResId), descs = res
									.getStringArray(descResId), types = res
									.getStringArray(typesResId);

							// Copies the asset folder and the modes, so the expanded list still
							// opens its assets and plays as the unexpanded one was set.
							expander.key = unexpanded.folder;
							expander.shuffleMode = unexpanded.shuffleMode;
							expander.repeatMode = unexpanded.repeatMode;
							expander.context = this;

							// All four arrays are passed together, and build produces the playlist
							// that replaces currentPlaylist below.
							expanded = expander.addTracks(files, titles, descs, types).build();
						}
					}
				}

				// Reads the field, so a cancel that reached the expander during build is caught
				// even though the local result is set.
				boolean isInterrupted = null != this.expander && this.expander.isCancelled();

				if (isInterrupted) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedId);
					return;
				} else if (null != expanded) {
					setStatus(PlaylistStatus.EXPANDED);
					// The unexpanded playlist is passed here, and currentPlaylist still holds it
					// at this point.
					AudioService.onPlaylistExpanded(unexpanded);

					if (null != expanded) {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								expanded.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Status then moves on from EXPANDED to SAVING and ends as SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input. With a null playlist or filename
				// it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Any null or empty input, or an IOException, falls through to ERROR_SAVING and an error
	 * broadcast. Only success returns early. The loader field is replaced by a saving loader, and
	 * SAVING keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components supply the playlist that a later expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
