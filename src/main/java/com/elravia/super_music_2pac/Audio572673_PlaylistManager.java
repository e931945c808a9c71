/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from an action string built on the shared prefix. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences under "STATUS", so other
 * components can check progress through the static helpers without binding. Results go out as
 * local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED,
 * ERROR). Expand and save work on the static currentPlaylist, so a load or setCurrentPlaylist must
 * come first. A CANCEL intent is caught in onStartCommand, before it is queued, to flag and stop
 * the running loader or expander.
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
 * Playlist Manager service
 */
public class Audio572673_PlaylistManager extends IntentService
{
	/**
	 * Prefix for both incoming action intents and outgoing broadcast actions, so receivers must
	 * match the exact concatenated string.
	 */
	private static String actionPrefix = "com.elravia.super_music_2pac.Audio572673.PlaylistManager.";

	/**
	 * Static, so it is shared by every instance and outlives the service. It is set by a
	 * successful load or expand or by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
	 * or expander's state while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and not cleared anywhere in this class, so later intents handled by the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy read by onDestroy and broadcastError; setStatus keeps it and the stored
	 * preference in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio572673_PlaylistManager() {
		super("Audio572673_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check. A LOAD intent without this extra
	 * defaults to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, Audio572673_PlaylistManager.class);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", playlistFilename);

		// Set max age to 0 so playlist's age is ignored.
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null on cancel, failure, a stale file or an I/O error. A cancelled loader leaves the
	 * status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;

		PlaylistStatus errorStatus;

		// Stored in the field before load runs, so a CANCEL arriving on the main thread can mark
		// this loader cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try {
				long startMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);

				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}

				// Age is the time from the saved timestamp to the start of this load. For example,
				// with a one-day limit (86,400,000 ms), a file stamped 90,000,000 ms earlier is
				// STALE. A future timestamp gives a negative age and is also STALE.
				long ageMillis = startMillis - loader.timestamp;

				if (maxAgeMillis > 0) {
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				loadedPlaylist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(loadedPlaylist);

				return loadedPlaylist;
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing file is reported as NOT_FOUND, separate from other I/O errors, which
				// become ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(errorStatus);
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any component with a context. It returns
	 * UNKNOWN when nothing has been stored yet. Enum valueOf throws if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.elravia.super_music_2pac.Audio572673.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the prefix used when broadcasting intents
	 */
	public static String getActionPrefix()
	{
		return actionPrefix;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio572673_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * plus an ERROR broadcast. An IOException takes the same path. The early return on success
	 * keeps that error path from running.
	 */
	private void savePlaylist(Playlist playlist, final String playlistFilename)
	{
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saving reuses the loader field, so a CANCEL can reach it. onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				loader.save(this, playlistFilename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast a PLAYLIST_SAVED intent
				Intent intent = new Intent();
				intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", playlistFilename);
				broadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, so the new status can be read through getStatus as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.elravia.super_music_2pac.Audio572673.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString("STATUS", status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the failing status first and
	 * then broadcast.
	 */
	private void broadcastError(final String playlistFilename, final String playlistId)
	{
		// Broadcast an ERROR intent with the error details and this service's current status
		Intent intent = new Intent();
		intent.setAction(actionPrefix + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS", status.name());

		if (playlistFilename != null) {
			intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, an active loader is not marked cancelled here. A pending or
		// running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((actionPrefix + "action.LOAD").equals(action))
			{
				// LOADING is set before the filename is checked, so an empty name shows LOADING
				// and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.elravia.super_music_2pac.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
					// A cancelled load returns null with the status still LOADING. Here it becomes
					// CANCELLED_LOADING and is reported as ERROR, not PLAYLIST_NOT_LOADED. The
					// expander checked may be left from an earlier EXPAND on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}

					if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastMessageIntent = new Intent();
							broadcastMessageIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
							broadcastMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = loadedPlaylist;
							broadcastMessageIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", playlistFilename);
							broadcastMessageIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastMessageIntent);
						}
					}
					else
					{
						final Intent broadcastMessageIntent = new Intent();
						broadcastMessageIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastMessageIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.STATUS", status.name());
						broadcastMessageIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME", playlistFilename);

						broadcastManager.sendBroadcast(broadcastMessageIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}
			else if ((actionPrefix + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot of the static field, so a concurrent setCurrentPlaylist
				// can't swap the playlist during expansion.
				final Playlist origPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (origPlaylist != null)
				{
					final String origPlaylistId = origPlaylist.id;
					// The four resource ids default to 0 when absent and go straight to
					// getStringArray, so each must name a string-array resource.
					final int playlistFilesResId = intent.getIntExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILES_RES_ID", 0);
					final int playlistTitlesResId = intent.getIntExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int playlistDescriptionsResId = intent.getIntExtra("com.elravia.super_music_2pac.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int playlistTrackTypesResId = intent.getIntExtra("com.elravia.super_music_2pac.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here. A null filename with the flag
					// set still reaches savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFilename) &&
							intent.getBooleanExtra("com.elravia.super_music_2pac.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else if (origPlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null)
							{
								final String[] newFiles = resources.getStringArray(playlistFilesResId);
								final String[] newTitles = resources.getStringArray(playlistTitlesResId);
								final String[] newDescs = resources.getStringArray(playlistDescriptionsResId);
								final String[] newTrackTypes = resources.getStringArray(playlistTrackTypesResId);

								// Later steps use this local reference, even if the expander field
								// is replaced.
								final Playlist.PlaylistExpander currentExpander = expander;
								// The expander takes the original's folder as its key, plus its
								// shuffle and repeat modes, so the built playlist keeps them.
								currentExpander.key = origPlaylist.folder;
								currentExpander.shuffleMode = origPlaylist.shuffleMode;
								currentExpander.repeatMode = origPlaylist.repeatMode;
								currentExpander.context = this;

								expandedPlaylist = currentExpander.addTracks(newFiles, newTitles, newDescs, newTrackTypes).build();
							}
						}
					}

					// A cancel that lands during building is only seen after build returns. It is
					// reported with the original playlist's id.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the original playlist, not the expanded one.
						AudioService.onPlaylistExpanded(origPlaylist);

						// Broadcast a PLAYLIST_EXPANDED intent with the playlist ID
						if (expandedPlaylist != null)
						{
							Intent broadcastMessageIntent = new Intent();
							broadcastMessageIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
							broadcastMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is swapped before the broadcast, just as after
							// a load.
							currentPlaylist = expandedPlaylist;
							broadcastMessageIntent.putExtra("com.elravia.super_music_2pac.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastMessageIntent);
						}

						// The save runs after the EXPANDED broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((actionPrefix + "action.SAVE").equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.elravia.super_music_2pac.PlaylistManager.extra.FILENAME"));
			}
			else if ((actionPrefix + "action.CANCEL").equals(action))
			{
				// Ignore
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent takes queued
			// intents in order and would only see it after the current work finished.
			if ((actionPrefix + "action.CANCEL").equals(action))
			{
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Asks the service to stop. The CANCEL intent is still passed to super below and
				// reaches the ignored branch in onHandleIntent.
				stopSelf();
			}
		}
		// The superclass call queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
