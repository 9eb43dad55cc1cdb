/*
 * Holds cache entries in an access-ordered LinkedHashMap, so reads through getItem and inserts
 * through entry move an entry to the newest end, and evict trims from the oldest end until the
 * size fits the capacity. Setters create missing entries on demand; listeners hear of status
 * changes and of deleted files. Maps are written to and read from a JSON file of the form
 * {"items":[...]} whose order keeps recency. Access to the entries locks on the map, so services
 * can save or load it while screens use it.
 */
package com.mivorio.dev794332.app980324;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries, keyed by track uri, least recently used first. Past its capacity it
 * evicts the oldest entry, deletes that entry's file and tells its delete listener.
 */
public class AudioCacheMap {

    /**
     * Told of each file evict tried to delete, with the entry's key, its path and whether
     * File.delete succeeded.
     */
    public interface MapDeleteListener {
        void onDeleteResult(String key, String filename, boolean result);
    }

    /**
     * Capacity 0: each entry added is evicted at once, so this map stays empty whatever is set on
     * it.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Read once per setItemStatus call; may be null.
     */
    public StatusListener statusListener;
    public MapDeleteListener deleteListener;

    private final int capacity;
    /**
     * The third argument true makes iteration follow access, least recent first; 16 and 0.75 are
     * the usual initial size and load factor.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as an access, so this leaves the order unchanged; a null key
     * gives false instead of a lookup.
     */
    public synchronized boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean hasItem(String key) {
        return containsItem(key);
    }

    /**
     * Never null: a missing key gives CacheItem.empty(), so getItemStatus, getItemPath and
     * getItemName work on any key. A found entry moves to the newest end.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getItemStatus(String key) {
        return getItem(key).state;
    }

    public String getItemPath(String key) {
        return getItem(key).fileName;
    }

    public String getItemName(String key) {
        return getItem(key).name;
    }

    /** The entry for the key, made and added if there is none yet. */
    private synchronized CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key.substring(key.lastIndexOf('/') + 1));
            items.put(key, item);
            // Eviction runs right after insertion, so in a full map the eldest other entry goes;
            // with capacity 0 the new entry itself goes, yet is still returned.
            evict();
        }
        return item;
    }

    /**
     * Example: capacity 2 holding A then B; getItem(A) makes the order B, A, so adding C evicts B
     * and deletes B's file.
     */
    private void evict() {
        // Iteration starts at the least recently used entry; it.remove keeps the loop valid while
        // the map shrinks.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            String path = eldest.getValue().fileName;
            // Only an existing file is deleted and reported; an entry with no path or a missing
            // file is dropped silently.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        // entry creates the item if needed, so setting a status on an unknown key adds it and may
        // evict another.
        entry(key).state = state;
        // Copied to a local so a change of the field between the check and the call cannot give a
        // null.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setItemAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    public void setItemPath(String key, String path) {
        entry(key).fileName = path;
    }

    public void setItemProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setItemProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        // Progress is set first, so a status listener already sees the new progress.
        setItemProgress(key, progress);
        setItemStatus(key, state);
    }

    /** The folder of the cached files. */
    public String getDirectory() {
        // The "audio" folder under the app's cache folder.
        return new File(AudioApplication.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /** A new file in the cache folder for the key, keeping the name's extension. */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), UUID.randomUUID() + "-" + name).getAbsolutePath();
    }

    /** Takes in the other map's entries that this map does not hold. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock, then added under this map's lock, so
        // the two locks are never held together.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                if (!items.containsKey(e.getKey())) {
                    // The same CacheItem objects are put in, so both maps then share them; entries
                    // this map already has are kept as they are.
                    items.put(e.getKey(), e.getValue());
                }
            }
            // New entries sit at the newest end, so when over capacity this map's own oldest
            // entries are evicted first, with their files deleted.
            evict();
        }
    }

    /** Writes the entries as JSON. */
    synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            // Iteration goes least recent first, so the array keeps recency order for readFrom.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                entries.put(new JSONObject().put("key", e.getKey()).put("state", item.state.name())
                        .put("available", item.available).put("fileName", item.fileName).put("progress", item.progress));
            }
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(new JSONObject().put("items", entries).toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            // JSON errors surface as IOException so callers handle one failure type.
            throw new IOException(e);
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        // The buffer is sized from the file length up front; the loop repeats read because one
        // call may return fewer bytes, and stops early at end of stream.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
        }
        // Loaded maps get the default capacity and no delete listener, but entries past that
        // capacity are still evicted while reading, which deletes their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray entries = new JSONObject(new String(data, "UTF-8")).getJSONArray("items");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject e = entries.getJSONObject(i);
                // Entries go through entry in array order, so the oldest written entry is again
                // the least recent.
                CacheItem item = map.entry(e.getString("key"));
                // An unknown state name throws IllegalArgumentException, which the catch turns
                // into IOException along with missing fields.
                item.state = CacheItem.CacheState.valueOf(e.getString("state"));
                item.available = e.getBoolean("available");
                item.fileName = e.getString("fileName");
                item.progress = e.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
