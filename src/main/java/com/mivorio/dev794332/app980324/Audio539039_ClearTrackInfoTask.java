/*
 * Resets the activity's track-info fields to this item's title and description, blanks artist,
 * album, year and Shoutcast text, refreshes the views, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev794332.app980324;

final class Audio539039_ClearTrackInfoTask implements Runnable {
    Audio539039_ClearTrackInfoTask(Audio539039 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoLookup();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio539039 activity;
    final AudioItem item;
}
