package com.mivorio.dev794332.app980324;

/**
 * Shows dialog 2 with only the item name and URL. All track fields are left blank.
 */
final class Audio539023$18
        implements Runnable {
    final Audio539023 activity;
    final AudioItem item;

    Audio539023$18(Audio539023 audio539023, AudioItem audioItem) {
        activity = audio539023;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio539023.resetTrackInfo(activity);
        Audio539023.resetPlayback(activity);
        activity.itemName = item.name;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoExtra = "";
        activity.itemUrl = item.url;
        Audio539023.refreshTrackViews(activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
