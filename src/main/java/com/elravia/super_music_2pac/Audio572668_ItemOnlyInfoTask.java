/*
 * A Runnable that completes an info request with no metadata: it drops the activity's pending task
 * and item, copies the item's title and description, and opens dialog 2.
 */
package com.elravia.super_music_2pac;

/**
 * Opens the info dialog with only the item's title and description; every metadata field is
 * blanked.
 */
final class Audio572668_ItemOnlyInfoTask implements Runnable {

	final Audio572668 activity;
	final AudioItem item;

	Audio572668_ItemOnlyInfoTask(Audio572668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;

		// Zeroed so that a scroll offset left from an earlier item is not reused.
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
