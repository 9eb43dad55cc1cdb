/*
 * Drives each playlist manager service through its EXPAND, LOAD and CANCEL actions and checks the
 * local broadcasts and the playlist state that result. Setup registers one listener per manager,
 * and all of them append to one shared list. run builds the service, handles one intent on the
 * test thread, then idles the main looper so the queued broadcasts reach that list. received turns
 * the list into short action names and drains it. The Manager table lets one test body cover every
 * manager, each with its own action prefix and its own static playlist slot.
 */
package com.mivorio.dev794332.app980324;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys are this prefix plus a name, e.g. EXTRA + "FILENAME"; every manager shares it,
     * unlike the action prefix, which each manager supplies for itself.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app980324.PlaylistManager.extra.";

    /** A manager as its screen drives it: its class, its action prefix and its playlist slot. */
    static class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * Setter and getter of the manager's static playlist; for Audio539039 they are the
         * loaded-playlist pair rather than the current one.
         */
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> getPlaylist;

        Manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> set, Supplier<Playlist> get) {
            this.type = type;
            this.prefix = prefix;
            this.setPlaylist = set;
            this.getPlaylist = get;
        }
    }

    /**
     * Tests pick single managers by index, so the order matters: 0 is PlaylistManager, 2
     * Audio539029, 3 Audio539034, 4 Audio539039 and 5 the Audioplayer manager.
     */
    static final Manager[] MANAGERS = {
        new Manager(PlaylistManager.class, PlaylistManager.getActionPrefix(),
                PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist),
        new Manager(Audio539023_PlaylistManager.class, Audio539023_PlaylistManager.getActionPrefix(),
                Audio539023_PlaylistManager::setCurrentPlaylist, Audio539023_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio539029_PlaylistManager.class, Audio539029_PlaylistManager.getActionPrefix(),
                Audio539029_PlaylistManager::setCurrentPlaylist, Audio539029_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio539034_PlaylistManager.class, Audio539034_PlaylistManager.getActionPrefix(),
                Audio539034_PlaylistManager::setCurrentPlaylist, Audio539034_PlaylistManager::getCurrentPlaylist),
        new Manager(Audio539039_PlaylistManager.class, Audio539039_PlaylistManager.getActionPrefix(),
                Audio539039_PlaylistManager::setLoadedPlaylist, Audio539039_PlaylistManager::getLoadedPlaylist),
        new Manager(Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.class,
                Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.getActionPrefix(),
                Audioplayer_1583334132_5ba7ea39a1_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1583334132_5ba7ea39a1_PlaylistManager::getCurrentPlaylist),
    };

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        for (Manager m : MANAGERS) {
            // Listens under prefix + "broadcast.", e.g. prefix P gives P +
            // "broadcast.PLAYLIST_SAVED"; every manager feeds the same list, so received sees
            // whichever one ran.
            LocalBroadcasts.listen(context, broadcasts::add, m.prefix + "broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        }
    }

    /** The template a screen stores before it asks for an expansion. */
    private static Playlist template(String screen, String folder) {
        // No source is passed and only folder and id are set; the default artist and description
        // are filled in after build so the round-trip test can check that both survive saving and
        // loading.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.folder = folder;
        builder.id = screen;
        Playlist template = builder.build();
        template.defaultArtist = "Artist";
        template.defaultDescription = "About";
        return template;
    }

    private Intent expandIntent(Manager m, String screen, String filename) {
        Intent intent = new Intent(m.prefix + "action.EXPAND", null, context, m.type);
        String pkg = context.getPackageName();
        // Each array is found by resource name, e.g. screen Audio539029 and "titles" give
        // Audio539029_track_titles under TITLES_RES_ID, while "types" maps to TRACK_TYPES_RES_ID;
        // a missing resource yields 0 from getIdentifier.
        for (String array : new String[]{"files", "titles", "descriptions", "types"}) {
            String key = array.equals("types") ? "TRACK_TYPES" : array.toUpperCase();
            intent.putExtra(EXTRA + key + "_RES_ID",
                    context.getResources().getIdentifier(screen + "_track_" + array, "array", pkg));
        }
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Makes the manager write the expanded playlist to FILENAME, which is why an expand is
        // expected to broadcast PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(Manager m, String filename) {
        Intent intent = new Intent(m.prefix + "action.LOAD", null, context, m.type);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** Hands the intent to the manager's worker, then delivers what it broadcast. */
    private void run(Manager m, Intent intent) {
        // handleIntent runs the handling on this thread, so the work is done on return, but the
        // broadcasts it sent stay queued until the looper idles.
        Robolectric.buildIntentService(m.type, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent i : broadcasts) {
            // Keeps the text after the last dot, e.g. P + "broadcast.PLAYLIST_NOT_LOADED" with
            // STATUS ERROR_LOADING becomes "PLAYLIST_NOT_LOADED:ERROR_LOADING".
            String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            names.add(i.hasExtra(EXTRA + "STATUS") ? name + ":" + i.getStringExtra(EXTRA + "STATUS") : name);
        }
        // Draining makes each call report only what arrived since the previous call.
        broadcasts.clear();
        return names;
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsScreensPlaylist() {
        for (Manager m : MANAGERS) {
            m.setPlaylist.accept(template("Audio539029", "Audio539029/playlist_1"));
            run(m, expandIntent(m, "Audio539029", "Audio539029_playlist.json"));
            assertEquals(m.type.getSimpleName(), List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
            assertEquals(m.type.getSimpleName(), 3, AudioService.loadedPlaylist.size());
            // The expansion leaves its result in AudioService.loadedPlaylist; clearing it keeps
            // the next manager's size check from passing on this manager's result.
            AudioService.loadedPlaylist = null;

            // Emptying the slot means the checks below see only what was read from the file.
            m.setPlaylist.accept(null);
            run(m, loadIntent(m, "Audio539029_playlist.json"));
            assertEquals(m.type.getSimpleName(), List.of("PLAYLIST_LOADED"), received());
            Playlist loaded = m.getPlaylist.get();
            assertEquals("Audio539029", loaded.id);
            assertEquals("Audio539029/playlist_1", loaded.folder);
            assertEquals(3, loaded.size());
            assertEquals("evening.wav", loaded.getUri(1));
            assertEquals(AudioItem.TrackType.STREAM, loaded.getItem(2).type);
            assertEquals("Evening", loaded.getItem(1).title);
            assertEquals("Artist", loaded.defaultArtist);
            assertEquals("About", loaded.defaultDescription);
        }
    }

    @Test
    public void aFileThatIsNotAPlaylistIsALoadingError() throws Exception {
        // Goes into the app's private files, where these loads look up their FILENAME; the text
        // cannot be parsed as a playlist.
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (Manager m : MANAGERS) {
            run(m, loadIntent(m, "broken.json"));
            assertEquals(m.type.getSimpleName(), List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), received());
        }
    }

    @Test
    public void anM3uEntryIsReplacedByTheTracksItLists() {
        // Audio539034's expansion replaces one M3U entry with the tracks that entry lists, so the
        // result holds 4 items and the third is the asset titled Third tone.
        Manager m = MANAGERS[3];
        m.setPlaylist.accept(template("Audio539034", "Audio539034/playlist_3"));
        run(m, expandIntent(m, "Audio539034", "Audio539034_playlist.json"));
        Playlist expanded = m.getPlaylist.get();
        assertEquals(4, expanded.size());
        assertEquals("intro.wav", expanded.getUri(0));
        assertEquals("second.wav", expanded.getUri(1));
        assertEquals("Third tone", expanded.getItem(2).title);
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(2).type);
    }

    @Test
    public void aMissingFileIsNotFound() {
        Manager m = MANAGERS[2];
        run(m, loadIntent(m, "absent.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), received());
        // The NOT_FOUND outcome is also stored, and loadStatus reads it back afterwards.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio539029_PlaylistManager.loadStatus(context));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws Exception {
        Manager m = MANAGERS[4];
        // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms ago; the L suffix makes the product a long.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        try (OutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write(("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"x\",\"items\":[]}").getBytes("UTF-8"));
        }
        // The max age is 86,400,000 ms (one day), so a file stamped two days ago is past it; the
        // manager reports STALE and leaves its slot unfilled.
        run(m, loadIntent(m, "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), received());
        assertNull(m.getPlaylist.get());
    }

    @Test
    public void anExpandWithNoTemplateIsAnError() {
        Manager m = MANAGERS[5];
        // With no template to expand, the manager sends an ERROR broadcast whose STATUS is
        // ERROR_EXPANDING.
        m.setPlaylist.accept(null);
        run(m, expandIntent(m, "Audio539029", "x.json"));
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), received());
    }

    @Test
    public void aCancelledLoadReportsCancelled() {
        Manager m = MANAGERS[0];
        m.setPlaylist.accept(template("Audio539029", "Audio539029/playlist_1"));
        run(m, expandIntent(m, "Audio539029", "saved.json"));
        // Drops the EXPANDED and SAVED broadcasts of the setup expand, so only the load's outcome
        // is checked.
        received();
        PlaylistManager service = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand on the same instance that then handles the load
        // directly, so the cancellation is already recorded when the load runs.
        service.onStartCommand(new Intent(m.prefix + "action.CANCEL", null, context, m.type), 0, 1);
        service.onHandleIntent(loadIntent(m, "saved.json"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR:CANCELLED_LOADING"), received());
        // The outcome is also kept, and readStatus reads it back.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(context));
    }
}
