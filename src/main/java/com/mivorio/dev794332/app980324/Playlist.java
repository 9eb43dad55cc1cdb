/*
 * Holds a screen's ordered tracks, a current index where -1 means none, and repeat and shuffle
 * modes. next and previous move that index, following a random play order in SHUFFLE mode. Tracks
 * arrive three ways. PlaylistBuilder copies four resource arrays as they are. PlaylistExpander
 * replaces each M3U entry by the tracks it lists. PlaylistLoader rebuilds a playlist from a JSON
 * copy saved earlier. Because items is private, only these nested classes fill it. The expander
 * and loader keep volatile flags so that another thread can cancel them while they run.
 */
package com.mivorio.dev794332.app980324;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track and its repeat and shuffle modes. Its id names
 * the screen that owns it; its folder is the asset folder of its asset tracks.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistKind { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String folder;
    public PlaylistKind kind = PlaylistKind.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What the service does with the playlist's current track; the rows show it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Defaults for the tracks that name none of their own. */
    public String defaultArtist;
    public String defaultArtwork;
    public String defaultAlbum;
    public String defaultDescription;

    /**
     * Only the nested builder, expander and loader add tracks, and no method here removes one.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Either -1 or a valid index: setCurrentIndex, next and previous never store anything else.
     */
    private int currentIndex = -1;
    /** The play order while shuffled: indexes into items. */
    private List<Integer> order;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, for example 5 in a three-track list, clears the current track
        // instead of failing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // Compares by value, skips tracks with no uri, and returns the first match.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is this screen's playlist, even as another copy. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random play order, which next and previous follow in SHUFFLE mode. */
    public void shuffle() {
        // The order holds every item index exactly once. position rebuilds it whenever its size no
        // longer matches the item count.
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
    }

    /** The current track's place in the play order. */
    private int position() {
        // An order that is missing or stale is rebuilt before the lookup, so indexOf can find the
        // current index. With no current track indexOf gives -1, so next starts at the order's
        // first place.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order.indexOf(currentIndex);
        }
        return currentIndex;
    }

    private int at(int position) {
        // Maps a place in the play order back to an item index. In SHUFFLE mode it relies on
        // position having built the order first.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track. A finished track is played again in ONE_TRACK mode; past the last
     * track the playlist starts over when the user asks or in ALL_TRACKS mode, and else has no
     * current track.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // A finished track in ONE_TRACK mode keeps its index, so the same track plays again. A
        // MANUAL skip still advances.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        // Example with three tracks in sequence and current index 2: position becomes 3, which is
        // not below 3. A MANUAL move wraps to at(0), which is index 0. A COMPLETED move in OFF
        // mode sets -1. With no current track, position becomes 0 and the first track plays.
        int position = position() + 1;
        if (position < items.size()) {
            currentIndex = at(position);
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = at(0);
        } else {
            currentIndex = -1;
        }
    }

    /** Moves to the previous track; before the first comes the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // With no current track the method acts as if at the first place, so it wraps to the last
        // place in the play order.
        int position = currentIndex < 0 ? 0 : position();
        // Example with three tracks in sequence: from index 1 it goes to 0, and from index 0 it
        // wraps to 2.
        currentIndex = at(position > 0 ? position - 1 : items.size() - 1);
    }

    /** A playlist holds no state shared between instances, so there is nothing to check. */
    public static void checkState() {
    }

    /** Whether a screen's track list holds an entry that must be expanded: an M3U playlist. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // The files array sets the count. A file without a matching type entry passes null as its
        // type.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.from(i < types.length ? types[i] : null, files[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static void addTracks(Playlist playlist, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // Shorter parallel arrays are padded. A missing title falls back to the file name, a
        // missing description to an empty string, and a missing type to null.
        for (int i = 0; i < files.length; i++) {
            playlist.items.add(new AudioItem(files[i],
                    i < titles.length ? titles[i] : files[i],
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.TrackType.from(i < trackTypes.length ? trackTypes[i] : null, files[i])));
        }
    }

    /** Builds a screen's playlist from its four resource arrays, as they are. */
    public static class PlaylistBuilder {
        public String id;
        public String folder;
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * build hands out this one instance, so a second build rewrites the settings of the
         * playlist already returned.
         */
        private final Playlist playlist = new Playlist();

        /**
         * The context is not used.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // Tracks are appended, so two calls give both arrays' tracks in call order.
            Playlist.addTracks(playlist, res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
            return this;
        }

        public Playlist build() {
            playlist.id = id;
            playlist.folder = folder;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Turns a screen's four resource arrays into tracks, replacing each M3U playlist entry (an
     * asset in the playlist's folder, or a URL) by the tracks it lists. It runs on a worker thread
     * and stops when cancelled.
     */
    public static class PlaylistExpander {
        public String defaultArtist;
        public String defaultArtwork;
        public String defaultAlbum;
        public String defaultDescription;
        private final Context context;
        private final Playlist playlist = new Playlist();
        /**
         * The three flags are volatile because cancel and the state queries may run on a thread
         * other than the one expanding.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context, String id, String folder) {
            this.context = context;
            playlist.id = id;
            playlist.folder = folder;
        }

        public boolean isPending() {
            // True only before expand has started, and only if the expander has not been
            // cancelled.
            return !running && !done && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Runs on the calling thread and blocks on file and network reads. The finally block marks
         * the expander done even after an early return on cancel.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                Playlist listed = new Playlist();
                // The entries are padded into tracks first, so missing titles, descriptions and
                // types already have their fallbacks.
                Playlist.addTracks(listed, files, titles, descriptions, trackTypes);
                for (AudioItem item : listed.items) {
                    if (cancelled) {
                        return this;
                    }
                    // Each PLAYLIST entry is replaced in place by the tracks it lists. An M3U file
                    // that cannot be read contributes no tracks.
                    if (item.type == AudioItem.TrackType.PLAYLIST) {
                        playlist.items.addAll(readM3u(item));
                    } else {
                        playlist.items.add(item);
                    }
                }
                // Defaults fill only fields a track lacks; an empty description is also replaced.
                // The default artwork is not copied into tracks and reaches only the playlist, in
                // toPlaylist.
                for (AudioItem item : playlist.items) {
                    if (item.artist == null) item.artist = defaultArtist;
                    if (item.album == null) item.album = defaultAlbum;
                    if (item.description == null || item.description.isEmpty()) item.description = defaultDescription;
                }
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /** The entries of an M3U file: a title from its #EXTINF line, a type from its address. */
        private List<AudioItem> readM3u(AudioItem entry) {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            // An entry with a scheme is fetched from the web. Otherwise it is an asset under the
            // playlist's folder: folder "talks" with entry "a.m3u" opens talks/a.m3u.
            boolean remote = entry.uri.contains("://");
            try (InputStream in = remote ? new URL(entry.uri).openStream()
                    : context.getAssets().open(playlist.folder + "/" + entry.uri)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                String line;
                // Cancellation is also checked on every line, so a cancelled read returns the
                // tracks read so far.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    // "#EXTINF:-1,Morning Show" gives the title "Morning Show". The title applies
                    // only to the next address line and is then cleared. A line with no comma
                    // makes indexOf give -1, so the whole line becomes the title.
                    if (line.startsWith("#EXTINF:")) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        AudioItem.TrackType type = line.contains("://")
                                ? (line.toLowerCase().matches(".*\\.(mp3|ogg|wav|m4a|aac|flac)$") ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM)
                                : AudioItem.TrackType.ASSET;
                        // Every listed track takes its description from the M3U entry that listed
                        // it.
                        tracks.add(new AudioItem(line, title != null ? title : line, entry.description, type));
                        title = null;
                    }
                }
            } catch (IOException e) {
                // A read failure is only logged, and the tracks read before it are kept.
                e.printStackTrace();
            }
            return tracks;
        }

        /** The expanded playlist, or null if the expansion was cancelled. */
        public Playlist toPlaylist() {
            // A cancelled expander returns null even if its expansion had already finished.
            if (cancelled) {
                return null;
            }
            playlist.defaultArtist = defaultArtist;
            playlist.defaultArtwork = defaultArtwork;
            playlist.defaultAlbum = defaultAlbum;
            playlist.defaultDescription = defaultDescription;
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON, with the time it was saved, to the app's private files, and reads
     * it back. Setting its state to CANCELLED stops a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so setting CANCELLED from another thread is seen by a load that is running.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set by load and read by toPlaylist; it stays null until a load has parsed a file.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; a missing file is a FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts reads nothing, leaving json null.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file makes openFileInput throw FileNotFoundException, which is an
            // IOException, so the catch below marks the load FAILED and rethrows it.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        // Returning here leaves json unset, so toPlaylist gives null after a
                        // cancel in mid-read.
                        return;
                    }
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // A CANCELLED state is never overwritten with FAILED or DONE.
                if (!isCancelled()) state = LoaderState.FAILED;
                throw e;
            }
            try {
                json = new JSONObject(text.toString());
                // json is assigned before the timestamp is read. A file without a timestamp is
                // therefore marked FAILED, yet toPlaylist can still build from it. Parse errors
                // are not thrown; callers see them only through hasFailed.
                timestamp = json.getLong("timestamp");
                if (!isCancelled()) state = LoaderState.DONE;
            } catch (JSONException e) {
                if (!isCancelled()) state = LoaderState.FAILED;
            }
        }

        /** The playlist that load read, or null if it read none. */
        public Playlist toPlaylist(Context context) {
            // The context is not used.
            if (json == null) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.folder = json.optString("folder", null);
            // A kind name that PlaylistKind does not know makes valueOf throw
            // IllegalArgumentException.
            p.kind = PlaylistKind.valueOf(json.optString("kind", PlaylistKind.AUTOMATIC.name()));
            p.defaultArtist = json.optString("defaultArtist", null);
            p.defaultArtwork = json.optString("defaultArtwork", null);
            p.defaultAlbum = json.optString("defaultAlbum", null);
            p.defaultDescription = json.optString("defaultDescription", null);
            JSONArray tracks = json.optJSONArray("items");
            // A file without an items array gives an empty playlist. Repeat and shuffle modes and
            // the current track are never stored, so the result starts with the defaults and no
            // current track.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.TrackType.valueOf(t.optString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                p.items.add(item);
            }
            return p;
        }

        /**
         * Needs the playlist given to the constructor that takes one. Failures set FAILED and
         * reach the caller as an IOException.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // This is the save time that load later reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                out.put("kind", playlist.kind.name());
                // org.json drops a key whose value is null, and the loader's optString defaults
                // turn such a missing key back into null.
                out.put("defaultArtist", playlist.defaultArtist);
                out.put("defaultArtwork", playlist.defaultArtwork);
                out.put("defaultAlbum", playlist.defaultAlbum);
                out.put("defaultDescription", playlist.defaultDescription);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    os.write(out.toString().getBytes("UTF-8"));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // The JSON failure is wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
