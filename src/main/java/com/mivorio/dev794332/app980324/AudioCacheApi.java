package com.mivorio.dev794332.app980324;

/** What the screens ask of the audio cache. */
public interface AudioCacheApi {
}
