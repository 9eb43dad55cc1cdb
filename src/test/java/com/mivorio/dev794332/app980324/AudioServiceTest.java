/*
 * Robolectric tests for AudioService and SoundboardService playing the first tracks of
 * Audio539034's playlist. The shadow media player gives every source a 3,000 ms duration.
 * Broadcasts are turned into short strings in events: a state name, "at <ms>", "error <message>"
 * or "text <now playing>". Tests send actions through onStartCommand and idle the main looper.
 * They move playback time with idleFor, so track completion, repeat and shuffle can be checked.
 * The last tests open real screens through Launcher with one shared bound player.
 */
package com.mivorio.dev794332.app980324;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Broadcast action prefix; the listener strips it to tell the four broadcast kinds apart.
     */
    private static final String BROADCAST = "com.mivorio.dev794332.app980324.broadcast.";
    private static final String EXTRA = "com.mivorio.dev794332.app980324.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // the host's part: every source plays for three seconds
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A missing SEEK_POSITION shows as -1. Any broadcast that is not a state, position or
        // error is read as a now-playing text change.
        LocalBroadcasts.listen(context, i -> {
            String name = i.getAction().substring(BROADCAST.length());
            if (name.equals("STATE_CHANGED")) events.add(i.getStringExtra(EXTRA + "STATE"));
            else if (name.equals("POSITION_CHANGED")) events.add("at " + i.getIntExtra(EXTRA + "SEEK_POSITION", -1));
            else if (name.equals("ERROR")) events.add("error " + i.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            else events.add("text " + i.getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        }, BROADCAST, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR");
        service = start(AudioService.class, screenPlaylist());
    }

    /**
     * The service is created, not started, and given its playlist directly rather than by intent.
     */
    private <T extends AudioService> T start(Class<T> type, Playlist playlist) {
        T s = Robolectric.buildService(type).create().get();
        s.setPlaylist(playlist);
        return s;
    }

    /** Audio539034's first three tracks (an asset and an M3U of two), as its playlist manager expands them. */
    private Playlist screenPlaylist() {
        // Each of the four arrays is looked up by name in resources and cut to its first 2
        // entries. The second entry is an M3U of two, so expansion yields three tracks: Intro,
        // Second tone and Third tone.
        String[][] arrays = new String[4][];
        String[] names = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            arrays[i] = java.util.Arrays.copyOf(context.getResources().getStringArray(context.getResources()
                    .getIdentifier("Audio539034_track_" + names[i], "array", context.getPackageName())), 2);
        }
        return new Playlist.PlaylistExpander(context, "Audio539034", "Audio539034/playlist_3")
                .expand(arrays[0], arrays[1], arrays[2], arrays[3]).toPlaylist();
    }

    private void send(AudioService s, String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra, as pause, stop, skip and rewind need.
        if (index >= 0) intent.putExtra(EXTRA + "TRACK_INDEX", index);
        s.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service, service.getPlayAction(), index);
    }

    private int completeTrack() {
        // 3,100 ms is just past the 3,000 ms duration, so the completion handler runs. The
        // returned index shows where it moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        return service.getPlaylist().getCurrentIndex();
    }

    private AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void playsATrackOfThePlaylist() {
        play(1);
        // Index 1 is Second tone. Preparing comes before the text change, and Playing after it.
        assertEquals(List.of("Preparing", "text Second tone", "Playing"), events.subList(0, 3));
        assertTrue(service.isPlaying());
        assertEquals(3000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Second tone (Playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
    }

    @Test
    public void pausesAndResumes() {
        play(0);
        send(service, service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        events.clear();
        play(0);
        // Playing again after a pause yields only Playing, with no Preparing, so the paused track
        // is resumed rather than prepared again.
        assertEquals(List.of("Playing"), events.subList(0, 1));
        assertTrue(service.hasCurrentTrack());
    }

    @Test
    public void stopsAndAbandonsFocus() {
        play(0);
        assertNotNull(shadowOf(audioManager()).getLastAudioFocusRequest());
        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Once stopped, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        assertNotNull(shadowOf(audioManager()).getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipsAndRewinds() {
        play(0);
        send(service, service.getSkipAction(), -1);
        assertEquals("Second tone", service.getNowPlayingText());
        // From index 1 the first rewind goes to 0. The second wraps to the last track, index 2,
        // which is Third tone.
        send(service, service.getRewindAction(), -1);
        send(service, service.getRewindAction(), -1);
        assertEquals("Third tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seeks() {
        play(0);
        events.clear();
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // A seek broadcasts exactly one position change, carrying the requested 1500.
        assertEquals(List.of("at 1500"), events);
        // the host's clock may have moved on a little since the seek
        assertTrue(service.getCurrentPosition() >= 1500 && service.getCurrentPosition() < 2000);
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        play(2);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK keeps index 2. ALL_TRACKS then wraps 2 to 0, and OFF at index 2 stops
        // playback.
        assertEquals(2, completeTrack());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, completeTrack());
        play(2);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        completeTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void completionUnderShufflePlaysEachTrackOncePerRound() {
        Playlist playlist = service.getPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(0);
        List<Integer> order = new ArrayList<>();
        // Six completions over three tracks cover two full rounds.
        for (int i = 0; i < 6; i++) {
            order.add(completeTrack());
        }
        // The first round holds three distinct indices, and the second repeats that order.
        assertEquals(3, new HashSet<>(order.subList(0, 3)).size());
        assertEquals(order.subList(0, 3), order.subList(3, 6));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnError() {
        // The asset named here is not present, so opening it fails and the last event must be the
        // error for its title.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context, "x", "Audio539034/playlist_3");
        service.setPlaylist(expander.expand(new String[]{"absent.wav"}, new String[]{"Absent"},
                new String[]{""}, new String[]{"asset"}).toPlaylist());
        play(0);
        assertEquals("error Unable to play Absent", events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    /** Opens a screen from the launcher, with the one bound player, and taps its first row. */
    private Activity tapFirstRow(Class<? extends Activity> screen) throws Exception {
        // Launches the screen with an explicit ACTION_MAIN intent. Started services are run both
        // after setup and after the click, so the player receives what the screen sent.
        Activity activity = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_MAIN).setClassName(context, screen.getName())).setup().get();
        Launcher.runStartedServices();
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        Launcher.runStartedServices();
        return activity;
    }

    @Test
    public void aRowOfAnotherScreenPlaysThatScreensOwnTrack() throws Exception {
        // Asset sources become "asset@<offset>", so tracks from different screens can be told
        // apart by their start offset in the asset file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Launcher.bindServices();
        AudioService player = (AudioService) Launcher.SERVICES.get(AudioService.class.getName());
        // One screen's row is played and paused first, so the second screen's tap must replace
        // that track in the same player.
        tapFirstRow(Audio539029.class).findViewById(R.id.pause).performClick();
        Launcher.runStartedServices();
        tapFirstRow(Audio539039.class);
        assertTrue(player.isPlaying());
        assertEquals("Rain", player.getNowPlayingText());
        try (AssetFileDescriptor rain = context.getAssets().openFd("Audio539039/playlist_4/rain.wav")) {
            // The player's data source must match rain.wav's own offset, not the first screen's
            // asset.
            assertEquals(DataSource.toDataSource("asset@" + rain.getStartOffset()), shadowOf(player.dataSource.player).getDataSource());
        }
    }

    @Test
    public void soundboardRequestsFocusOnPlayAndAbandonsItOnStop() {
        SoundboardService soundboard = start(SoundboardService.class, screenPlaylist());
        send(soundboard, soundboard.getPlayAction(), 0);
        assertTrue(soundboard.isPlaying());
        assertEquals(AudioService.FocusState.Focused, soundboard.focusState);
        // While playing, focus has been requested but not yet abandoned.
        assertNull(shadowOf(audioManager()).getLastAbandonedAudioFocusRequest());
        send(soundboard, soundboard.getStopAction(), -1);
        assertEquals(AudioService.FocusState.NoFocus, soundboard.focusState);
        assertNotNull(shadowOf(audioManager()).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void soundboardPlayRestartsASoundThatIsPlaying() {
        SoundboardService soundboard = start(SoundboardService.class, screenPlaylist());
        send(soundboard, soundboard.getPlayAction(), 0);
        soundboard.seekTo(2000);
        send(soundboard, soundboard.getPlayAction(), 0);
        // Playing the same index again starts from 0, even though the sound was seeked to 2000.
        assertEquals(0, soundboard.getCurrentPosition());
        assertTrue(soundboard.isPlaying());
    }
}
