package com.mivorio.dev794332.app980324;

import android.widget.Toast;

final class Audio539033$19
  implements Runnable
{
  final Audio539033 audio;

  Audio539033$19(Audio539033 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
