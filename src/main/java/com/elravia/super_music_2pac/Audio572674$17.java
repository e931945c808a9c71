package com.elravia.super_music_2pac;

final class Audio572674$17 implements TrackInfoCallback {

	final Audio572674 this$0;
	final AudioItem val$currentItem;

	Audio572674$17(Audio572674 activity, AudioItem item)
	{
		this$0 = activity;
		val$currentItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$currentItem.title;
		// When no info arrives, artist, album and year are set to empty strings, not left over
		// from the previous track.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
