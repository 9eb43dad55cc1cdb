/*
 * Passes downloaded Shoutcast info for one item to the activity. For error codes -3 or -1 it keeps
 * the returned text in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev794332.app980324;

final class Audio539039_DownloadListener implements ShoutcastInfoDownloader.DownloadListener {
    Audio539039_DownloadListener(Audio539039 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }

    final Audio539039 activity;
    final AudioItem item;
}
