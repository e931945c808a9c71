package com.elravia.super_music_2pac;

final class Audio572674$16 implements ShoutcastInfoLoader.ItemListener {
	final Audio572674 this$0;
	final AudioItem val$item;

	Audio572674$16(Audio572674 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackdata)
	{
		this$0.showShoutcastInfo(val$item, trackdata);
	}

	@Override
	public final void onError(String message, int errorCode)
	{
		// Only codes -3 and -1 store the message in lastBad7Html. Every other code is dropped.
		switch (errorCode)
		{
			case -3: 
			case -1: 
				this$0.lastBad7Html = message;
				break;
		}
	}
}
