/*
 * A Runnable that holds only its activity and, when run, reports the failure without touching the
 * stored request, the pending item or any info field.
 */
package com.elravia.super_music_2pac;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be loaded.
 */
final class Audio572668_InfoUnavailableTask implements Runnable {
	final Audio572668 activity;

	Audio572668_InfoUnavailableTask(Audio572668 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
