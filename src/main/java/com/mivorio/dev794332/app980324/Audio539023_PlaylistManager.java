/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist one at a time on the IntentService worker
 * thread, while CANCEL is handled in onStartCommand on the main thread so it can flag work that is
 * already running. Every step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through getStatus and the isX helpers.
 * Results go out as local broadcasts that carry the status, filename or playlist id. The static
 * currentPlaylist holds the last loaded or expanded playlist, which EXPAND and SAVE work on, so a
 * load or setCurrentPlaylist has to come first.
 */
package com.mivorio.dev794332.app980324;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539023_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by CANCEL, and nothing here clears it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Used both for loading and for saving; savePlaylist replaces it with a loader that wraps the
     * playlist being saved.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance and is read by other classes through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio539023_PlaylistManager() {
        super("Audio539023_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this manager; onHandleIntent only runs after onCreate has set
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write can finish; only a pending or
        // running load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs before the intent is queued, so it can flag a loader or expander working
            // on the worker thread; the CANCEL intent itself still reaches onHandleIntent, which
            // ignores it.
            if ("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the max age defaults to one day (86,400,000 ms);
                // createLoadIntent sends 0 instead.
                long maxAge = intent.getLongExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAge);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }
                // Cancellation is checked only after loadPlaylist returns, so a playlist may
                // already have been passed to AudioService.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String)null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers can fetch it
                        // with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        outIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
                        outIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    outIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS", status.name());
                    outIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outIntent);
                }
            } else if ("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The four resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply every one.
                    int filesResId = intent.getIntExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The expander takes its defaults from the current playlist
                                    // before expanding.
                                    expander.defaultArtist = playlist.defaultArtist;
                                    expander.defaultArtwork = playlist.defaultArtwork;
                                    expander.defaultAlbum = playlist.defaultAlbum;
                                    expander.defaultDescription = playlist.defaultDescription;
                                    Playlist.PlaylistExpander expandingPlaylist = expander.expand(files, titles, descriptions, trackTypes);
                                    expandedPlaylist = expandingPlaylist.toPlaylist();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // CANCEL may have called expander.cancel() from the main thread while expand
                    // was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            outIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                        // Saving comes after the PLAYLIST_EXPANDED broadcast, so the status then
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If currentPlaylist or the filename is null, this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.action.CANCEL".equals(action))
                ; // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns a playlist only when the load is fresh; in every other case it returns null and
     * leaves the reason in status. The time is read before loading. For example, with a one-day
     * maxAge and a file saved two days earlier, age is 172,800,000 ms, which exceeds the limit and
     * gives STALE. A negative age is also stale, and maxAge ≤ 0 turns the check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before the caller checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The playlist is wrapped in a new loader for writing. On success the method returns right
     * after the SAVED broadcast, and every other path falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String)null);
    }

    /**
     * The status is stored both in memory and in preferences, so the static getStatus helpers see
     * the same value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus("STATUS", s);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences p = getSharedPreferences("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable on the worker thread and means
                // the value is stored before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has ever been written; valueOf throws IllegalArgumentException
     * if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = c.getSharedPreferences("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager", Context.MODE_PRIVATE);
        if (p != null && p.contains("STATUS"))
            status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper c) {
        return getStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent for this service with maxAge 0, so the loaded file is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.action.LOAD", null, context, Audio539023_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 means a saved playlist is never treated as stale
        intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); 
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.broadcast.PLAYLIST_SAVED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * STATUS is always included, while FILENAME and PLAYLIST_ID are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction("com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            outIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            outIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Every action and broadcast name here starts with this prefix; the extra keys use a different
     * one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app980324.Audio539023.PlaylistManager.";
    }
}
