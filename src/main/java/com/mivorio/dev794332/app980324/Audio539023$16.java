package com.mivorio.dev794332.app980324;

final class Audio539023$16
        implements TrackResolver.ResolvedTrackListener {
    final Audio539023 activity;
    final AudioItem item;

    Audio539023$16(Audio539023 audio539023, AudioItem audioItem) {
        activity = audio539023;
        item = audioItem;
    }

    @Override
    public final void onTrackResolved(ResolvedTrack t) {
        Audio539023.handleResolvedTrack(activity, item, t);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only error codes -3 and -1 record the message on the activity. Any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1)
            activity.errorMessage = errorMessage;
    }
}
