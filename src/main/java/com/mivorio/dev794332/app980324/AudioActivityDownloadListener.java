package com.mivorio.dev794332.app980324;

final class AudioActivityDownloadListener implements ShoutcastInfoDownloader.DownloadListener
{
	final AudioActivity activity;
	final AudioItem item;

	AudioActivityDownloadListener(final AudioActivity activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
	{
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onStatus(String info, int status)
	{
		// Only statuses -3 and -1 keep the info text as lastStatusHtml. Any other status is
		// ignored.
		switch (status)
		{
		case -3:
		case -1:
			activity.lastStatusHtml = info;
			break;
		}
	}
}
