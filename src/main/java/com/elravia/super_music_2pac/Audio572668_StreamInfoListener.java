/*
 * A listener tied to one activity and one item. ShoutcastInfoLoader calls onLoaded or onError, and
 * both forward to the activity, pairing each result with the stored item.
 */
package com.elravia.super_music_2pac;

/**
 * Receives track data from ShoutcastInfoLoader for one item and passes it to the activity that
 * created this listener.
 */
final class Audio572668_StreamInfoListener implements ShoutcastInfoLoader.ItemListener {

	final Audio572668 activity;
	final AudioItem item;

	Audio572668_StreamInfoListener(Audio572668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these codes keep the URL on the activity; any other code is ignored.
		switch (code) {
		case ShoutcastInfoLoader.ERROR_NOT_STATUS:
		case ShoutcastInfoLoader.ERROR_IO:
			// A later failure overwrites any URL kept from an earlier one.
			activity.lastFailedUrl = url;
			break;

		default:
			break;
		}
	}

}
