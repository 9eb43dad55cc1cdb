/*
 * Bridges a ShoutcastInfoDownloader run for one track to Audio539029: success hands the info to
 * showTrackInfo, and a failure may keep the server's response text.
 */
package com.mivorio.dev794332.app980324;

/**
 * Receives the outcome of a Shoutcast info download for one track and passes it back to the owning
 * screen.
 */
final class Audio539029_DownloadListener
  implements ShoutcastInfoDownloader.DownloadListener
{
  final Audio539029 audio;
  final AudioItem track;

  Audio539029_DownloadListener(Audio539029 audio, AudioItem track)
  {
    this.audio = audio;
    this.track = track;
  }

  @Override
  public final void onInfoDownloaded(ShoutcastInfo info)
  {
    // The track captured at construction is passed along, so the info is tied to the track the
    // download was started for.
    this.audio.showTrackInfo(this.track, info);
  }

  @Override
  public final void onDownloadError(String response, int errorCode)
  {
    // Only codes -3 and -1 keep the response text; any other error leaves lastBadHtml unchanged.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = response;
  }
}
