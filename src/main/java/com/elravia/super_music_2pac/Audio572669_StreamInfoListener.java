/*
 * A listener fixed to one activity and one item. Whichever result ShoutcastInfoLoader reports,
 * onLoaded or onError, reaches the activity together with the item stored here.
 */
package com.elravia.super_music_2pac;

/**
 * Receives track data from ShoutcastInfoLoader for one item and passes it to the activity that
 * created this listener.
 */
final class Audio572669_StreamInfoListener implements ShoutcastInfoLoader.ItemListener {

	final Audio572669 activity;
	final AudioItem item;

	Audio572669_StreamInfoListener(Audio572669 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final ShoutcastInfo trackInfo) {
		this.activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these codes keep the URL on the activity; any other code is ignored.
		switch (code) {
		case ShoutcastInfoLoader.ERROR_NOT_STATUS:
		case ShoutcastInfoLoader.ERROR_IO:
			// Only the most recent failing URL is kept, and an earlier one is replaced.
			activity.lastFailedUrl = url;
			break;

		default:
			break;
		}
	}

}
