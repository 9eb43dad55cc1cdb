/*
 * Runnable that reports on Audio539029 that track info could not be read.
 */
package com.mivorio.dev794332.app980324;

import android.widget.Toast;

final class Audio539029_TrackInfoErrorTask
  implements Runnable
{
  final Audio539029 audio;

  Audio539029_TrackInfoErrorTask(Audio539029 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Closes dialog 3 and shows a long toast.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
