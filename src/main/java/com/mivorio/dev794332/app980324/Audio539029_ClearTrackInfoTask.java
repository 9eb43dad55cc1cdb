/*
 * Runnable that fills Audio539029's track fields for one track without reading its tags, then
 * opens dialog 2 after closing dialog 3.
 */
package com.mivorio.dev794332.app980324;

/**
 * Shows the track dialog with only the title and description known, and the other fields blank.
 */
final class Audio539029_ClearTrackInfoTask
  implements Runnable
{
  final Audio539029 audio;
  final AudioItem track;

  Audio539029_ClearTrackInfoTask(Audio539029 audio, AudioItem track)
  {
    this.audio = audio;
    this.track = track;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Fields are reset, then artist, album, year and shoutcast are set to empty strings so no
    // earlier track's values remain.
    this.audio.resetTrackInfo();
    // Here the dialog is prepared before the fields are filled, unlike the TrackInfoCallback path.
    this.audio.prepareTrackDialog();
    this.audio.trackTitle = this.track.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.track.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
