package com.elravia.super_music_2pac;

/**
 * Receives track data from ShoutcastInfoLoader for one item and passes it to the activity that
 * created this listener.
 */
final class AudioActivityTwoTrackListener implements ShoutcastInfoLoader.ItemListener {

	final Audio572669 activity;
	final AudioItem item;

	AudioActivityTwoTrackListener(Audio572669 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) {
		this.activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int attemptCount) {
		// Only attempt codes -3 and -1 keep the HTML on the activity; any other code is ignored.
		switch (attemptCount) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;

		default:
			break;
		}
	}

}
