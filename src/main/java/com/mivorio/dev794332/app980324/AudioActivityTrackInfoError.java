/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev794332.app980324;

import android.widget.Toast;

final class AudioActivityTrackInfoError implements Runnable
{
	final Audio539034 activity;

	AudioActivityTrackInfoError(final Audio539034 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
