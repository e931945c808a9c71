/*
 * A callback bound to one activity and one item. When the lookup ends, onTrackInfo clears the
 * activity's pending task and item, fills its info fields from the item and the metadata, and
 * opens dialog 2.
 */
package com.elravia.super_music_2pac;

/**
 * Fills the activity's info fields for one item once metadata lookup finishes, then shows dialog
 * 2.
 */
final class Audio572668_TrackInfoCallback implements TrackInfoCallback {

	final Audio572668 activity;
	final AudioItem item;

	Audio572668_TrackInfoCallback(Audio572668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		// Dialog 3 is removed first, so it is already gone when dialog 2 opens.
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.pendingItem = null;
		activity.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set empty.
		if (null != metadata) {
			activity.infoArtist = metadata.artist;
			activity.infoAlbum = metadata.album;
			activity.infoYear = metadata.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// Cleared so no value from an earlier item carries over.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;

		// Zeroed so that no scroll offset from an earlier item is reused.
		activity.infoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
