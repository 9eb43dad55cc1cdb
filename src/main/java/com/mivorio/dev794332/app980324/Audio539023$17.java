package com.mivorio.dev794332.app980324;

final class Audio539023$17
        implements TrackInfoCallback {
    final Audio539023 activity;
    final AudioItem item;

    Audio539023$17(Audio539023 audio539023, AudioItem audioItem) {
        activity = audio539023;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {
        activity.removeDialog(3);
        Audio539023.resetTrackInfo(activity);
        activity.itemName = item.name;
        // Null track info blanks title, artist and album, so values from an earlier item are not
        // kept.
        if (t != null) {
            activity.infoTitle = t.title;
            activity.infoArtist = t.artist;
            activity.infoAlbum = t.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoExtra = "";
        activity.itemUrl = item.url;
        Audio539023.refreshTrackViews(activity);
        // Set after the views are refreshed and before dialog 2 is shown.
        activity.infoLoaded = true;
        Audio539023.resetPlayback(activity);
        activity.showDialog(2);
    }
}
