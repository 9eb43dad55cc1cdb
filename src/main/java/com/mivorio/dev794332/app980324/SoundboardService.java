/*
 * A soundboard playback service built on AudioService. Start intents carrying one of the
 * soundboard action strings are dispatched to play, pause, skip, stop, rewind, URL and conditional
 * pause or play methods. While the service exists, it listens for the audio-becoming-noisy
 * broadcast and turns it into a pause request. Audio focus goes through focusHelper, using one
 * cached AudioFocusRequest on API 26 and later. onPrepared marks the state Playing, updates the
 * notification and starts playback.
 */
package com.mivorio.dev794332.app980324;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * The receiver is kept in a field so that onDestroy unregisters the same instance that
     * onCreate registered.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                Intent newIntent = new Intent("com.mivorio.dev794332.app980324.soundboard.action.PAUSE", null, context, AudioService.class);
                newIntent.putExtra("com.mivorio.dev794332.app980324.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The pause runs directly through onStartCommand in this process instead of going
                // through startService.
                SoundboardService.this.onStartCommand(newIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            IntentFilter intentFilter = new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            // Registration is on the application context and paired with the unregister in
            // onDestroy; a failure here is swallowed, so the service still runs but won't pause on
            // noisy output.
            getApplicationContext().registerReceiver(noisyReceiver, intentFilter);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Unregistering a receiver that was never registered throws, so the empty catch also
            // covers a registration that failed in onCreate.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ex)
        {
        }
    }

    protected AudioFocusRequest focusRequest = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unrecognized action does nothing, and only the first matching action
        // runs.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app980324.soundboard.action.PLAY".equals(action))
                this.play(intent);
            else if ("com.mivorio.dev794332.app980324.soundboard.action.PAUSE".equals(action))
                this.pause(true);
            else if ("com.mivorio.dev794332.app980324.soundboard.action.SKIP".equals(action))
                this.skip();
            else if ("com.mivorio.dev794332.app980324.soundboard.action.STOP".equals(action))
                this.stop();
            else if ("com.mivorio.dev794332.app980324.soundboard.action.REWIND".equals(action))
                this.rewind();
            else if ("com.mivorio.dev794332.app980324.soundboard.action.URL".equals(action))
                this.openUrl(intent);
            else if ("com.mivorio.dev794332.app980324.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                this.pauseIfPlaying();
            else if ("com.mivorio.dev794332.app980324.soundboard.action.PLAY_IF_PAUSED".equals(action))
                this.playIfPaused(intent);
        }
        // If the process is killed, the service isn't recreated until another start command
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    final void play(Intent intent)
    {
        // Restart the current sound from the beginning when it is already playing
        if (this.playbackState == PlaybackState.Playing && dataSource != null && dataSource.supports(AudioDataSourceFactory.Control.SEEK_TO))
            dataSource.seekTo(0);

        super.play(intent);
    }

    @Override
    protected final void onPlaybackReset()
    {
    }

    @Override
    final AudioFocusRequest buildFocusRequest()
    {
        // The request is built once and reused, so requestFocus and abandonFocus hand focusHelper
        // the same object; its change listener is focusHelper itself.
        if (this.focusRequest == null)
        {
            this.focusRequest = new AudioFocusRequest.Builder(3)
                    .setAudioAttributes(this.buildAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusHelper)
                    .build();
        }
        return this.focusRequest;
    }

    @Override
    final void requestFocus()
    {
        // AudioFocusRequest exists only from API 26, so older versions pass the plain focus type
        // instead. focusState becomes Focused only when focus isn't already held, focusHelper
        // exists and the request succeeds.
        if (Build.VERSION.SDK_INT >= 26)
        {
            if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(buildFocusRequest()))
                focusState = FocusState.Focused;
        } else if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(3))
            focusState = FocusState.Focused;
    }

    @Override
    final void abandonFocus()
    {
        // Mirrors requestFocus: the state drops to NoFocus only when focus was held and
        // focusHelper reports success.
        if (Build.VERSION.SDK_INT >= 26)
        {
            if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(buildFocusRequest()))
                focusState = FocusState.NoFocus;
        } else if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus())
            focusState = FocusState.NoFocus;
    }

    @Override
    protected final void onPlaybackProgress(String p_currentArtifact, long p_progress)
    {
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        this.setPlaybackState(PlaybackState.Playing);
        // The notification shows the track title followed by the localized playing string in
        // parentheses.
        this.updateNotification(this.getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    protected final void onTrackChanged(String p_trackName)
    {
    }

    @Override
    protected final void onPlaybackPaused()
    {
    }

    @Override
    protected final void onPlaybackStopped()
    {
    }

    @Override
    protected final void onPlaybackCompleted()
    {
    }

    @Override
    final int getStreamType()
    {
        return 1;
    }

    @Override
    final int getMode()
    {
        return 2;
    }

    /**
     * These strings match the ones onStartCommand compares against, so intents built from them are
     * routed back to the matching method.
     */
    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev794332.app980324.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev794332.app980324.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev794332.app980324.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev794332.app980324.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev794332.app980324.soundboard.action.REWIND";
    }
}
