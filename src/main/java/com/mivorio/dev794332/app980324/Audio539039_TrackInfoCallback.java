/*
 * Handles the result of a track lookup for one item: removes dialog 3, fills the activity's
 * track-info fields and shows dialog 2. Title and description come from the item, and artist,
 * album and year come from the result.
 */
package com.mivorio.dev794332.app980324;

final class Audio539039_TrackInfoCallback implements TrackInfoCallback {
    Audio539039_TrackInfoCallback(Audio539039 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.finishTrackInfoLookup();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier lookup do not
        // remain.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio539039 activity;
    final AudioItem item;
}
