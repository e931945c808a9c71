/*
 * Callback for a file or asset lookup on one captured item. onTrackInfo closes dialog 3, drops the
 * activity's task and in-progress item, copies title and description from the item, and copies
 * artist, album and year from the result. It then shows dialog 2 with the scroll at the top.
 */
package com.elravia.super_music_2pac;

final class Audio572674_TrackInfoCallback implements TrackInfoCallback {

	final Audio572674 activity;
	final AudioItem item;

	Audio572674_TrackInfoCallback(Audio572674 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		// When no info arrives, artist, album and year are set to empty strings, not left over
		// from the previous track.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
