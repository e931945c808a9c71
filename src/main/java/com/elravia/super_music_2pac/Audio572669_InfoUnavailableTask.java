/*
 * A Runnable bound only to its activity. Running it reports the failure and leaves the pending
 * task, the pending item and every info field as they were.
 */
package com.elravia.super_music_2pac;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be loaded.
 */
final class Audio572669_InfoUnavailableTask implements Runnable {
	final Audio572669 activity;

	Audio572669_InfoUnavailableTask(Audio572669 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
