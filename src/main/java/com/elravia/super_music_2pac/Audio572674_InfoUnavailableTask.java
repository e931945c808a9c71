/*
 * One-shot Runnable tied to a single activity. It ends that activity's pending info request by
 * closing dialog 3 before telling the user.
 */
package com.elravia.super_music_2pac;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a long toast.
 */
final class Audio572674_InfoUnavailableTask implements Runnable {
	final Audio572674 activity;

	Audio572674_InfoUnavailableTask(Audio572674 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
