/*
 * Plays a Playlist one track at a time, each through a DataSource from AudioDataSourceFactory, and
 * reports every state change, title and position as local broadcasts while mirroring the state
 * into the playlist. Commands arrive through onStartCommand or direct calls from bound screens;
 * play may first wait for a playlist to be loaded, which onPlaylistLoaded then completes.
 * playIndex releases the old source, announces the new track and starts asynchronous preparation;
 * onPrepared enters the foreground and starts playback with audio focus, and onCompletion advances
 * the playlist. AudioFocusHelper pauses and resumes it as focus changes, and protected hooks let
 * subclasses follow playback.
 */
package com.mivorio.dev794332.app980324;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen hands it, one track at a time, and tells the screens what it
 * does through local broadcasts. Commands arrive as intents; bound screens also call it directly.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Broadcast by name in STATE_CHANGED.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Written by requestFocus, abandonFocus and AudioFocusHelper; requestFocus skips the request
     * when already Focused.
     */
    enum FocusState { Focused, NoFocus }

    /**
     * Every action, broadcast and extra name begins with this prefix; e.g. the play action ends in
     * "audio.action.PLAY".
     */
    private static final String PREFIX = "com.mivorio.dev794332.app980324.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    /** The cache that all screens share. */
    private static final String SHARED_CACHE = "audio_cache.dat";
    /**
     * Notification channel id, created on Android O and later.
     */
    private static final String CHANNEL = "audio_playback";

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;
    /** The playlist that a playlist manager loaded last, for a play that came before it. */
    static volatile Playlist loadedPlaylist;

    /**
     * Main looper: the progress tick and the work posted by onPlaylistLoaded run on the main
     * thread, as the service's commands do.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Methods copy it to a local, so a swap in the middle of a call does not change which playlist
     * that call works on.
     */
    private volatile Playlist playlist;
    /** A play that waits for its playlist to be loaded: the playlist's id and the track. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingIndex;

    /**
     * Kept in step with the playlist's own copy by setPlaybackState.
     */
    volatile PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null when nothing is open: releaseSource clears it, and playIndex sets it once creation
     * succeeds.
     */
    volatile AudioDataSourceFactory.DataSource dataSource;
    /** The playlist id and uri of the track that the data source was opened for. */
    private String sourceTrack;
    AudioFocusHelper focusHelper;
    FocusState focusState = FocusState.NoFocus;
    /**
     * Built once and reused, so abandonFocus passes the very request that was granted.
     */
    private AudioFocusRequest focusRequest;
    /** Where a track is to start, in milliseconds; the screens write 0. */
    int resumePosition;
    private boolean resumePlayback;

    /**
     * Runs once a second while Playing, feeding the progress hook and a POSITION_CHANGED
     * broadcast; it stops rescheduling itself once the state changes.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                int position = getCurrentPosition();
                AudioItem item = getCurrentItem();
                onPlaybackProgress(item != null ? item.uri : null, position);
                broadcast("POSITION_CHANGED", EXTRA + "SEEK_POSITION", position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this, this);
        // Notification channels exist from Android O on, and updateNotification posts on this
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Set last, so the static hooks only reach a service whose helpers are ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if still this, so a newer instance's registration survives.
        if (instance == this) {
            instance = null;
        }
        // Drops the progress tick and any posted playlist follow-up before the player is released.
        handler.removeCallbacksAndMessages(null);
        releaseSource();
        abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no command.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(intent.getBooleanExtra(EXTRA + "IGNORE_PAUSE_IF_STOPPED", false));
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ((ACTION + "URL").equals(action)) {
            openUrl(intent);
        } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        // Not sticky: once the system kills the service it is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * onStartCommand compares with these methods, so senders that build actions from them match
     * the dispatch.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    // --- the playlist

    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist; what plays goes on playing. */
    void setPlaylist(Playlist playlist) {
        // The new playlist takes the current playback state, so it reports what plays even though
        // it was not started through it.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    /** Called by the playlist managers on their worker thread after each fresh load. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Stored even when no service runs, so a later play with this id takes it without another
        // load.
        loadedPlaylist = playlist;
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posted to the main thread, where play sets pendingPlaylistId, so both sides touch it
            // on one thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        // Cleared before playing so a second load of the same id does not restart
                        // the track.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.playIndex(service.pendingIndex);
                    }
                }
            });
        }
    }

    /** Called by the playlist managers on their worker thread with each playlist they expand. */
    static void onPlaylistExpanded(Playlist playlist) {
        // An expanded playlist replaces the loaded one the same way and completes a waiting play
        // with its id.
        onPlaylistLoaded(playlist);
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist these report OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    // --- what the screens read

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    /** Playing from the network, not from an asset or the cache. */
    boolean isStreaming() {
        AudioDataSourceFactory.DataSource source = dataSource;
        return source != null && source.streaming;
    }

    boolean hasCurrentTrack() {
        // Needs both an open source and a current item, so it is false after stop and while a load
        // is pending.
        return dataSource != null && getCurrentItem() != null;
    }

    AudioItem getCurrentItem() {
        Playlist p = playlist;
        return p != null ? p.getCurrentItem() : null;
    }

    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        if (item == null) {
            return "";
        }
        // A null or empty title shows the uri instead.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    String getNowPlayingText() {
        return hasCurrentTrack() ? getTrackTitle() : "";
    }

    /** In milliseconds; -1 while nothing is ready to play. */
    int getCurrentPosition() {
        AudioDataSourceFactory.DataSource source = dataSource;
        return source != null && source.prepared ? source.player.getCurrentPosition() : -1;
    }

    int getDuration() {
        AudioDataSourceFactory.DataSource source = dataSource;
        return source != null && source.prepared ? source.player.getDuration() : -1;
    }

    // --- commands

    void play(Intent intent) {
        Playlist p = playlist;
        // TRACK_INDEX defaults to the playlist's current index, or 0 without a playlist.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", p != null ? p.getCurrentIndex() : 0);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Example: a request for playlist "A" while "B" is set switches to the last loaded
        // playlist if that is "A", and otherwise waits for a load.
        if (id != null && (p == null || !id.equals(p.id))) {
            Playlist loaded = loadedPlaylist;
            if (loaded != null && id.equals(loaded.id)) {
                setPlaylist(loaded);
            } else {
                // The playlist is loaded first; onPlaylistLoaded then plays the track.
                pendingPlaylistId = id;
                pendingIndex = index;
                // The PendingIntent starts the load; a cancelled one drops the wait, and without
                // one the wait lasts until some load brings this id.
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
                return;
            }
        }
        p = playlist;
        // error stops playback and broadcasts the message.
        if (p == null || p.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        if (!p.isValidIndex(index)) {
            // An out-of-range index starts the first track instead.
            index = 0;
        }
        // The same index with a source opened for the same playlist id and uri is not reopened;
        // stop releases the source, so after it the track opens afresh.
        if (p.isCurrentIndex(index) && dataSource != null && (p.id + " " + p.getCurrentItem().uri).equals(sourceTrack)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            // Preparing or playing: it goes on.
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        Playlist p = playlist;
        // An invalid index stops playback instead of opening anything.
        if (p == null || !p.isValidIndex(index)) {
            stop();
            return;
        }
        onPlaybackReset();
        // The old player is released before the new one is made, so two tracks never play
        // together.
        releaseSource();
        p.setCurrentIndex(index);
        AudioItem item = p.getCurrentItem();
        // Recorded before creation, so play treats this track as open even while it prepares.
        sourceTrack = p.id + " " + item.uri;
        String title = getTrackTitle();
        // Listeners hear Preparing, then the new title, then TRACK_CHANGED, all before preparation
        // starts.
        setPlaybackState(PlaybackState.Preparing);
        broadcast("NOW_PLAYING_TEXT_CHANGED", EXTRA + "NOW_PLAYING_TEXT", title);
        broadcast("TRACK_CHANGED", null, null);
        onTrackChanged(title);
        try {
            // Creation only starts preparation and onPrepared continues; on failure dataSource
            // stays null and error reports the title.
            dataSource = AudioDataSourceFactory.create(this, p, item, cachedPath(item), buildAudioAttributes(), this);
        } catch (IOException e) {
            error(getString(R.string.unable_to_play, title));
        }
    }

    /** The track's file in the shared cache, if it has been downloaded. */
    private static String cachedPath(AudioItem item) {
        // Only the shared cache counts; no registration, or an item not marked available, plays
        // from the uri.
        AudioCacheMap cache = AudioCacheService.lookupCache(SHARED_CACHE);
        if (cache == null || !cache.getItem(item.uri).available) {
            return null;
        }
        return cache.getItemPath(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // State and notification come first; startPlayback then marks the source prepared and
        // starts it.
        setPlaybackState(PlaybackState.Playing);
        // Reads like the title followed by the playing word in brackets; updateNotification also
        // puts the service in the foreground.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Starts the prepared track, with audio focus. */
    void startPlayback() {
        AudioDataSourceFactory.DataSource source = dataSource;
        if (source == null) {
            return;
        }
        // From here on position, duration and seeking reach the player.
        source.prepared = true;
        // The player starts whether or not focus was granted now; a delayed grant arrives later
        // through AudioFocusHelper.
        requestFocus();
        source.player.start();
        // Removed first so only one tick chain runs.
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    private void resume() {
        AudioDataSourceFactory.DataSource source = dataSource;
        // Nothing to resume with no source or one still preparing.
        if (source == null || !source.prepared) {
            return;
        }
        requestFocus();
        source.player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        handler.post(progressTick);
    }

    /** Pauses what plays. A pause with nothing playing only reports the state, unless ignored. */
    void pause(boolean ignoreIfStopped) {
        AudioDataSourceFactory.DataSource source = dataSource;
        if (playbackState == PlaybackState.Playing && source != null) {
            source.player.pause();
            handler.removeCallbacks(progressTick);
            setPlaybackState(PlaybackState.Paused);
            // false leaves the foreground but keeps the notification, so the paused track stays
            // visible.
            stopForeground(false);
            onPlaybackPaused();
        } else if (playbackState == PlaybackState.Stopped && !ignoreIfStopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            // The flag only matters when stopped, which cannot be the case here.
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        // The intent is not used; AudioFocusHelper passes null.
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void stop() {
        // Ticks, player, state broadcast, focus, notification, then the hook, so the hook sees a
        // fully stopped service.
        handler.removeCallbacks(progressTick);
        releaseSource();
        setPlaybackState(PlaybackState.Stopped);
        abandonFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    /** The next track. */
    void skip() {
        Playlist p = playlist;
        if (p != null) {
            // The playlist chooses the next track by its own rules; playIndex opens it, or stops
            // on an invalid index.
            p.next(Playlist.AdvanceReason.MANUAL);
            playIndex(p.getCurrentIndex());
        }
    }

    /** The previous track. */
    void rewind() {
        Playlist p = playlist;
        if (p != null) {
            p.previous();
            playIndex(p.getCurrentIndex());
        }
    }

    void seekTo(int ms) {
        AudioDataSourceFactory.DataSource source = dataSource;
        // Live sources refuse seeking and nothing is broadcast; before preparation
        // DataSource.seekTo drops the seek, yet the broadcast still goes out.
        if (source != null && source.supports(AudioDataSourceFactory.Control.SEEK_TO)) {
            source.seekTo(ms);
            broadcast("POSITION_CHANGED", EXTRA + "SEEK_POSITION", ms);
        }
    }

    /** Opens the address that the intent carries, such as a sound's web page. */
    void openUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // NEW_TASK is needed to start an activity from a service.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The hook runs before the playlist advances.
        onPlaybackCompleted();
        Playlist p = playlist;
        if (p == null) {
            stop();
            return;
        }
        p.next(Playlist.AdvanceReason.COMPLETED);
        // A negative index after next ends playback with stop.
        if (p.getCurrentIndex() >= 0) {
            playIndex(p.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        error(getString(R.string.unable_to_play, getTrackTitle()));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance.
        return true;
    }

    /** Stops, then reports the error, which the screens show in the place of the title. */
    private void error(String message) {
        // Stop first, so screens get STATE_CHANGED Stopped before ERROR.
        stop();
        broadcast("ERROR", EXTRA + "ERROR_MESSAGE", message);
    }

    private void releaseSource() {
        AudioDataSourceFactory.DataSource source = dataSource;
        // The field is cleared before release, so methods that copy dataSource get null rather
        // than a released player.
        dataSource = null;
        if (source != null) {
            source.release();
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Playlist p = playlist;
        if (p != null) {
            p.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATE", state.name());
        // PLAYER_TYPE is always 0 here.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String what, String extra, Object value) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Integer values go as int extras, others as strings; with a null extra name nothing is
        // attached, as for TRACK_CHANGED.
        if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        } else if (extra != null) {
            intent.putExtra(extra, (String) value);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the ongoing notification, which opens the screen that owns the playlist. */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        Playlist p = playlist;
        if (p != null && p.id != null) {
            // The playlist id is used as the class name of the activity to open; SINGLE_TOP reuses
            // that screen when it is on top, and fromNotification tells it where it came from.
            Intent open = new Intent().setClassName(this, p.id).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // startForeground with the same id replaces the notification, so each call updates its
        // text.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    // --- audio focus

    /** AudioAttributes usage and content type: media and music. */
    int getStreamType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    int getMode() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes buildAudioAttributes() {
        // Media usage and music content type, shared by the player and the focus request.
        return new AudioAttributes.Builder().setUsage(getStreamType()).setContentType(getMode()).build();
    }

    AudioFocusRequest buildFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(buildAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // Asks only when not already focused, through the request object on API 26 and later and
        // the legacy call before; only an immediate grant sets Focused.
        if (focusState != FocusState.Focused && focusHelper != null
                && (Build.VERSION.SDK_INT >= 26 ? focusHelper.requestFocus(buildFocusRequest())
                : focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonFocus() {
        // Abandons only when Focused; if the abandon is not granted the state stays Focused.
        if (focusState == FocusState.Focused && focusHelper != null
                && (Build.VERSION.SDK_INT >= 26 ? focusHelper.abandonFocus(buildFocusRequest()) : focusHelper.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    // --- hooks for the services built on this one

    protected void onPlaybackReset() {
    }

    /**
     * Called by progressTick once a second while playing, with the track uri and the position in
     * milliseconds; the default does nothing.
     */
    protected void onPlaybackProgress(String currentArtifact, long progress) {
    }

    /**
     * Called by playIndex with the title, before the player is created.
     */
    protected void onTrackChanged(String trackName) {
    }

    protected void onPlaybackPaused() {
    }

    /**
     * Called last in stop, so it also follows every error.
     */
    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }
}
