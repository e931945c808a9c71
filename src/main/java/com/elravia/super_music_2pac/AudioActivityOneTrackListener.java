package com.elravia.super_music_2pac;

/**
 * Receives track data from ShoutcastInfoLoader for one item and passes it to the activity that
 * created this listener.
 */
final class AudioActivityOneTrackListener implements ShoutcastInfoLoader.ItemListener {

	final Audio572668 activity;
	final AudioItem item;

	AudioActivityOneTrackListener(Audio572668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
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
