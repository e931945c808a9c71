/*
 * Runs when an item's details cannot be looked up. It marks the activity as no longer fetching,
 * fills the info fields from the item alone, resets the scroll and opens dialog 2 once every field
 * is in place.
 */
package com.elravia.super_music_2pac;

/**
 * This sets the same fields as the track-info callback, but without a lookup result, so artist,
 * album, year and shoutcast are always empty.
 */
final class Audio572674_ItemOnlyInfoTask implements Runnable {
	final Audio572674 activity;
	final AudioItem item;

	Audio572674_ItemOnlyInfoTask(Audio572674 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
