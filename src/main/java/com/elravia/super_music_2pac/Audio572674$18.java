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
		Audio572674.access$5300(this$0);
		Audio572674.access$5500(this$0);
		this$0.infoTitle = val$currentItem.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$currentItem.description;
		Audio572674.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
