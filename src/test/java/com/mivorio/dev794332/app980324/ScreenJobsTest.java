/*
 * Exercises an audio screen end to end; a subclass names the screen class and its playlist titles
 * in list order, and the real services are reached through Launcher. Before each test the shadows
 * are set: every media source reports 3000 ms, asset descriptors are keyed as "asset@" plus their
 * offset, external storage is mounted, and a local HTTP server serves a status page. A test calls
 * launch, then acts through rows, views, menu items or context-menu groups. Each action is
 * followed by Launcher.runStartedServices, so the services it started have handled their intents
 * before the screen or player() is checked.
 */
package com.mivorio.dev794332.app980324;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each job of an audio screen, driven as a user drives it, with the real services. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest {

    /** The screen and its playlist's titles: an asset, the tracks of an M3U playlist, a live stream. */
    protected abstract Class<? extends Activity> screen();

    /**
     * Must list every row in adapter order, since listShowsThePlaylistsTracks compares the whole
     * list; index 0 is used as an asset track and the last entry as the stream.
     */
    protected abstract List<String> titles();

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<? extends Activity> controller;
    protected Activity activity;
    private HttpServer server;

    @Before
    public void host() throws Exception {
        // Every source gets a 3000 ms duration, which the screens show as 0:03 total time.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // An asset opened by descriptor becomes the data-source key "asset@" + offset; tagAssets
        // builds the same key to attach metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // showsTheStatusOfAStream expects this page to yield 5 and 7 for the listener text and
            // 128 for the bitrate once the stream points at this server.
            byte[] page = "<html><body>5,1,10,100,7,128,Artist - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected void launch(Intent extras) throws Exception {
        // Launcher.bindServices is called before the screen is set up and runStartedServices after
        // it, the same before-and-after order every later action follows.
        Launcher.bindServices();
        // Caller extras such as AutoPlayTrack ride on a launcher MAIN intent addressed to the
        // subclass's screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screen().getName()).putExtras(extras);
        controller = Robolectric.buildActivity(screen(), intent).setup();
        activity = controller.get();
        Launcher.runStartedServices();
    }

    protected AudioService player() {
        // Looked up by class name in Launcher.SERVICES; the cast throws if something of another
        // type is stored there.
        return (AudioService) Launcher.SERVICES.get(AudioService.class.getName());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row of the list position, scrolled into view. */
    private View row(int position) {
        // Scrolling and idling first lays the row out, because findViewHolderForAdapterPosition
        // returns null for a position that is not laid out.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Runs any service the click started before the test asserts.
        Launcher.runStartedServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        Launcher.runStartedServices();
    }

    /** Long-presses a row and picks the context-menu item of the group. */
    protected void contextMenu(int position, int group) throws Exception {
        // A fresh menu, filled by the row's own context-menu creation as a long press would fill
        // it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem picked = null;
        // If several items share the group, the last one wins; groups used here are 1 to 3 for
        // ringtone, notification and alarm, 4 for share and 6 for track info.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) picked = menu.getItem(i);
        }
        assertNotNull("no item of group " + group, picked);
        activity.onContextItemSelected(picked);
        Launcher.runStartedServices();
    }

    /** Waits for the lookup's worker and hands back the dialog that shows its result. */
    protected View trackInfoDialog() throws Exception {
        // The lookup finishes off the main thread, so this loop idles the looper and sleeps 10 ms
        // up to 300 times, about 3 s, before failing. A dialog counts only if it is showing and
        // has a title_text view, which keeps other dialogs from matching.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track-info dialog");
    }

    private static String field(View dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden field reads as "", so a test can assert that a value is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listShowsThePlaylistsTracks() throws Exception {
        launch(new Intent());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
        }
        assertEquals(titles(), rows);
        // Before anything plays, the player bar shows the no_track string.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        launch(new Intent());
        row(1).performClick();
        Launcher.runStartedServices();
        assertTrue(player().isPlaying());
        assertEquals(titles().get(1), text(R.id.track_title));
        // The 3000 ms from the media-info provider formats as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).isActivated());
    }

    @Test
    public void playerBarDrivesThePlayer() throws Exception {
        launch(new Intent());
        row(0).performClick();
        Launcher.runStartedServices();
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // a paused track's time blinks; a playing one's stays shown
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals(titles().get(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles().get(0), text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, at 1500 ms; the position
        // lands in [1500, 2000) and shows 0:01 because 1500 ms truncates to one second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().getCurrentPosition() >= 1500 && player().getCurrentPosition() < 2000);
        assertEquals("0:01", text(R.id.time_current));

        // Stop is an options-menu item, not a button on the bar.
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Whether the current time is shown and hidden in turn within the next second. */
    private boolean blinks() {
        // Three samples 500 ms apart span one second; seeing more than one visibility means the
        // time toggled.
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        return seen.size() > 1;
    }

    @Test
    public void aPausedTracksBlinkStopsWithTheScreenAndComesBackWithIt() throws Exception {
        launch(new Intent());
        row(0).performClick();
        Launcher.runStartedServices();
        click(R.id.pause);
        assertTrue(blinks());
        // Pausing and stopping the screen must halt the toggling, and restarting it must bring the
        // toggling back.
        controller.pause().stop();
        assertFalse(blinks());
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blinks());
    }

    private boolean checked(int id) {
        // Invalidating and idling rebuilds the options menu; onPrepareOptionsMenu then sets the
        // check marks from the current modes before the item is read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onPrepareOptionsMenu(shadowOf(activity).getOptionsMenu());
        return item.isChecked();
    }

    @Test
    public void shuffleAndRepeatAreSetSavedAndRestored() throws Exception {
        launch(new Intent());
        // One tap on the shuffle indicator turns shuffle on; each tap on the repeat indicator
        // advances repeat, first to single, then to all.
        click(R.id.indicator_shuffle);
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertTrue(checked(R.id.shuffle_mode_off));
        menu(R.id.shuffle_mode_on);

        click(R.id.indicator_repeat);
        assertTrue(checked(R.id.repeat_mode_single));
        click(R.id.indicator_repeat);
        assertTrue(checked(R.id.repeat_mode_all));
        menu(R.id.repeat_mode_single);

        // Destroying and relaunching the screen must show the last chosen modes, shuffle on and
        // repeat single.
        controller.pause().stop().destroy();
        launch(new Intent());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTrue(checked(R.id.repeat_mode_single));
    }

    private String sharedText() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // A share may arrive wrapped in a chooser, with the ACTION_SEND intent carried in its
        // EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesWhatIsPlayingAndATrack() throws Exception {
        launch(new Intent());
        row(0).performClick();
        Launcher.runStartedServices();
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles().get(0)), sharedText());

        AudioItem stream = streamItem();
        // Group 4 on the stream row shares that track, and its text must include the stream's URI.
        contextMenu(streamRow(), 4);
        assertTrue(sharedText().contains(stream.uri));
    }

    /** The live stream is the playlist's last track. */
    private int streamRow() {
        return titles().size() - 1;
    }

    protected AudioItem streamItem() {
        // Returns the adapter's own item, so a test that changes its uri changes what the screen's
        // lookup uses.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(streamRow());
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        launch(new Intent());
        tagAssets("Tone Maker", "Test Tones", "2024");
        contextMenu(0, 6);
        View dialog = trackInfoDialog();
        assertEquals(titles().get(0), field(dialog, R.id.title_text));
        assertEquals("Tone Maker", field(dialog, R.id.artist_text));
        assertEquals("Test Tones", field(dialog, R.id.album_text));
        assertEquals("2024", field(dialog, R.id.year_text));
    }

    /** The host's part: the first asset track of each screen carries these tags. */
    private void tagAssets(String artist, String album, String year) throws Exception {
        for (String path : new String[]{"Audio539029/playlist_1/morning.wav", "Audio539034/playlist_3/intro.wav",
                "Audio539039/playlist_4/rain.wav", "Audioplayer_1583334132_5ba7ea39a1/playlist_5/chime.wav"}) {
            // Each asset's start offset forms the same key that the descriptor transform yields
            // when a screen opens that asset.
            android.content.res.AssetFileDescriptor fd = app.getAssets().openFd(path);
            String key = "asset@" + fd.getStartOffset();
            fd.close();
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    @Test
    public void showsTheStatusOfAStream() throws Exception {
        launch(new Intent());
        // Points the stream at the local server so the status lookup reads the page served in
        // host.
        streamItem().uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        contextMenu(streamRow(), 6);
        String status = field(trackInfoDialog(), R.id.shoutcast_text);
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 5, 7)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void anUnreachableStreamShowsNoStatus() throws Exception {
        launch(new Intent());
        // No answer is expected on port 1, so the lookup fails; the dialog still shows the title
        // and leaves the status field hidden.
        streamItem().uri = "http://127.0.0.1:1/stream";
        contextMenu(streamRow(), 6);
        View dialog = trackInfoDialog();
        assertEquals(titles().get(streamRow()), field(dialog, R.id.title_text));
        assertEquals("", field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void setsEachKindOfSoundOnceAllowed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(new Intent());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Group g sets types[g - 1]: 1 ringtone, 2 notification, 3 alarm; each default must change
        // to a non-null URI.
        for (int group = 1; group <= 3; group++) {
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            contextMenu(0, group);
            Uri after = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            assertNotNull(after);
            assertFalse(after.equals(before));
        }
    }

    @Test
    public void aRefusedStoragePermissionShowsWhyItIsNeeded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Storage is denied with a rationale to show, so choosing group 1 opens a dialog with
        // file_save_permission_request instead of setting the sound.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        launch(new Intent());
        contextMenu(0, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.file_save_permission_request), message.getText().toString());
    }

    @Test
    public void startsPlayingTheAutoPlayTrack() throws Exception {
        // AutoPlayTrack holds an adapter position; 1 makes the screen play the second title as
        // soon as it starts.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals(titles().get(1), player().getNowPlayingText());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndTheCurrentRow() throws Exception {
        launch(new Intent());
        row(1).performClick();
        Launcher.runStartedServices();
        contextMenu(0, 6);
        trackInfoDialog();
        // The landscape configuration change recreates the activity, so the activity field must be
        // taken from the controller again.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        controller.visible();
        activity = controller.get();
        Launcher.runStartedServices();
        // The dialog opened for row 0 comes back with row 0's title, while row 1, which was
        // playing, stays activated.
        assertEquals(titles().get(0), field(trackInfoDialog(), R.id.title_text));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void aLookupRestoredBeforeThePlaylistEndsItsLoadingDialog() throws Exception {
        launch(new Intent());
        // the asset lookup stays in flight
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, 6);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        activity = controller.get();
        // the system restores the loading dialog (id 3) before the playlist is back; Robolectric doesn't
        activity.showDialog(3);
        Launcher.runStartedServices();
        Dialog loading = shadowOf(activity).getDialogById(3);
        // After the services run and the playlist is back, the restored loading dialog must be
        // dismissed or never created.
        assertTrue(loading == null || !loading.isShowing());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        launch(new Intent());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // peekNextStartedService sees the EXPAND intent before runStartedServices consumes it.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction(), expand.getAction().endsWith("action.EXPAND"));
        Launcher.runStartedServices();
        // After the new expansion the list again holds one row per title.
        assertEquals(titles().size(), list().getAdapter().getItemCount());
    }
}
