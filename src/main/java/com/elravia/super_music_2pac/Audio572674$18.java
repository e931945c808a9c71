package com.elravia.super_music_2pac;

/**
 * This sets the same fields as the track-info callback, but without a lookup result, so artist,
 * album, year and shoutcast are always empty.
 */
final class Audio572674$18 implements Runnable {
	final Audio572674 this$0;
	final AudioItem val$currentItem;

	Audio572674$18(Audio572674 activity, AudioItem item)
	{
		this$0 = activity;
		val$currentItem = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$currentItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
