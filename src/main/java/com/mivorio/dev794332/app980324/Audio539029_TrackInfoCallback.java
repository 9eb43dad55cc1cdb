/*
 * Receives tag info for one track and fills Audio539029's track fields, then shows dialog 2 after
 * closing dialog 3. Title and description come from the AudioItem, artist, album and year from the
 * TrackInfo when there is one.
 */
package com.mivorio.dev794332.app980324;

final class Audio539029_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio539029 audio;
  final AudioItem track;

  Audio539029_TrackInfoCallback(Audio539029 audio, AudioItem track)
  {
    this.audio = audio;
    this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Track fields are reset first, so anything not assigned below keeps its reset value.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackTitle = this.track.title;
    // A null result still opens the dialog, with artist, album and year left blank.
    if (trackInfo != null)
    {
      // Copied as given from the TrackInfo.
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    // Blank on this path whatever the result.
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.track.description;
    // Views are refreshed and the flag set before the dialog is prepared and shown.
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackDialog();
    this.audio.showDialog(2);
  }
}
