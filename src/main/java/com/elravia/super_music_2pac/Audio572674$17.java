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
		Audio572674.access$5300(this$0);
		this$0.infoTitle = val$currentItem.title;
		// When no info arrives, artist, album and year are set to empty strings, not left over
		// from the previous track.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoYear = trackinfo.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$currentItem.description;
		Audio572674.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio572674.access$5500(this$0);
		this$0.showDialog(2);
	}
}
