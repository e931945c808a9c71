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
	public final void onLoaded(ShoutcastInfo trackdata)
	{
		this$0.showShoutcastInfo(val$item, trackdata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these codes store the URL in lastBad7Html. Every other code is dropped.
		switch (code)
		{
			case ShoutcastInfoLoader.ERROR_NOT_STATUS: 
			case ShoutcastInfoLoader.ERROR_IO: 
				this$0.lastBad7Html = url;
				break;
		}
	}
}
