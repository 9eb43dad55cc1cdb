/*
 * Runnable that removes dialog 3, resets and prepares the track info state, then shows dialog 2
 * for one item. Only the item's title and description are filled in; artist, album, year and the
 * Shoutcast field are blanked, so no looked-up metadata appears, unlike the callback that receives
 * a lookup result.
 */
package com.mivorio.dev794332.app980324;

final class AudioActivityShowTrackInfo implements Runnable
{
	final Audio539034 activity;
	final AudioItem item;

	AudioActivityShowTrackInfo(final Audio539034 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// stop old values from being displayed if current track info query
		// returns
		// no results
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
