package com.mivorio.dev794332.app980324;

import android.widget.Toast;

final class Audio539023$19
        implements Runnable {
    final Audio539023 activity;

    Audio539023$19(Audio539023 audio539023) {
        activity = audio539023;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
