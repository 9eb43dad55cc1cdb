/*
 * Relays a Shoutcast info download to the activity: success shows track info for the held item,
 * while error statuses -3 and -1 store the error text and any other status is dropped.
 */
package com.mivorio.dev794332.app980324;

final class AudioActivityDownloadListener implements ShoutcastInfoDownloader.DownloadListener
{
	final Audio539034 activity;
	final AudioItem item;

	AudioActivityDownloadListener(final Audio539034 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo)
	{
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onDownloadError(String info, int status)
	{
		switch (status)
		{
		case -3:
		case -1:
			activity.lastStatusHtml = info;
			break;
		}
	}
}
