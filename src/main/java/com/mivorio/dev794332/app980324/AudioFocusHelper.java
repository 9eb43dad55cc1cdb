/*
 * Wraps AudioManager focus calls for AudioService, with one path through AudioFocusRequest and a
 * legacy path by stream type, and as the focus listener writes the service's focusState and pauses
 * or resumes it. A passing loss while playing marks the service to resume when focus returns; a
 * permanent loss pauses it for good.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for audio focus for the service, and pauses and resumes the service as others
 * take focus and give it back.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;
    /** Set when a passing loss of focus paused the service, which resumes on gain. */
    private boolean resumeOnGain;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /** True when focus was granted now; a delayed grant arrives later as a gain. */
    boolean requestFocus(AudioFocusRequest request) {
        // A delayed grant is not GRANTED, so this returns false and the service keeps NoFocus
        // until the gain arrives.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean requestFocus(int durationHint) {
        // The legacy path asks for focus on the music stream with this helper as listener.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        // Must be given the same request object that was granted; AudioService keeps one for this.
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int change) {
        // Any change other than a full gain counts as a loss, including a transient loss that
        // allows ducking, so the service pauses rather than lowering its volume.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = AudioService.FocusState.Focused;
            if (resumeOnGain) {
                resumeOnGain = false;
                // The flag is cleared before resuming so a repeated gain does not resume twice;
                // playIfPaused does not use its intent, so null is passed.
                service.playIfPaused(null);
            }
        } else {
            service.focusState = AudioService.FocusState.NoFocus;
            // Read before pausing, since isPlaying is false afterwards: a transient loss while
            // playing sets it true, while a permanent loss, or any loss when already paused, sets
            // it false.
            resumeOnGain = change != AudioManager.AUDIOFOCUS_LOSS && service.isPlaying();
            service.pauseIfPlaying();
        }
    }
}
