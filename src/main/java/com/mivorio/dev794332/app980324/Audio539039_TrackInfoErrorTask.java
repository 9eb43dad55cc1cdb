/*
 * Removes dialog 3 and shows the unable_to_get_track_info string to the user as a long toast.
 */
package com.mivorio.dev794332.app980324;

import android.widget.Toast;

final class Audio539039_TrackInfoErrorTask implements Runnable {
    Audio539039_TrackInfoErrorTask(Audio539039 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }

    final Audio539039 activity;
}
