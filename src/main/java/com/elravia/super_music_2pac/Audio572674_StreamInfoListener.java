/*
 * Listener given to ShoutcastInfoLoader for one captured item. A successful load goes to
 * showShoutcastInfo with that item, and failures are never shown to the user.
 */
package com.elravia.super_music_2pac;

final class Audio572674_StreamInfoListener implements ShoutcastInfoLoader.ItemListener {
	final Audio572674 activity;
	final AudioItem item;

	Audio572674_StreamInfoListener(Audio572674 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info)
	{
		activity.showShoutcastInfo(item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these codes store the URL in lastFailedUrl. Every other code is dropped.
		switch (code)
		{
			case ShoutcastInfoLoader.ERROR_NOT_STATUS: 
			case ShoutcastInfoLoader.ERROR_IO: 
				// A later failure overwrites the stored URL.
				activity.lastFailedUrl = url;
				break;
		}
	}
}
