/*
 * Receives a track info lookup result for one item and shows it in dialog 2. Dialog 3 is removed
 * and the state cleared. Artist, album and year are copied from the result, or blanked when it is
 * null, and the Shoutcast field is always blanked. The views are refreshed and the dialog prepared
 * before showDialog(2), so it opens with the new values.
 */
package com.mivorio.dev794332.app980324;

final class AudioActivityTrackInfoCallback implements TrackInfoCallback
{
	final Audio539034 activity;
	final AudioItem item;

	AudioActivityTrackInfoCallback(final Audio539034 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo loadedTrackInfo)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (loadedTrackInfo != null)
		{
			activity.trackInfoArtist = loadedTrackInfo.artist;
			activity.trackInfoAlbum = loadedTrackInfo.album;
			activity.trackInfoYear = loadedTrackInfo.year;
		}
		else
		{
			// stop old values from being displayed if current track info query
			// returns
			// no results
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.trackInfoShowing = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
