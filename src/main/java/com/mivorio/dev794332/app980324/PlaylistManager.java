/*
 * Background service that loads, expands and saves playlists one queued intent at a time on its
 * worker thread, reporting each outcome through local broadcasts. Each status change goes to a
 * volatile field and is copied to private shared preferences, so other components can poll it
 * through readStatus and the isXxx helpers. The most recently loaded or expanded playlist sits in
 * a static field that expand and save read from, so a load or setCurrentPlaylist must come first.
 * Cancel intents are handled at once on the main thread in onStartCommand, which flags the running
 * loader or expander. onHandleIntent checks those flags after the work returns.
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

public class PlaylistManager extends IntentService {

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the NOT_LOADED broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the job the
     * worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; checked after a load and before an expand so the job reports a
     * cancelled status instead of a result.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance, which IntentService stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    // getters/setters

    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // constructor

    public PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Audio539033_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is the one built by savePlaylist and is left alone; otherwise a
        // pending or running loader is flagged cancelled, and a pending or running expander is
        // cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for a loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Published first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day counts as stale; createLoadIntent
                // passes 0, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename fails at once; the error broadcast carries the filename
                // only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked before the result, so a cancel arriving during loading reports
                    // CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // notify Receivers that a playlist has been loaded
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before broadcasting, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // notify Receivers that a playlist has NOT been loaded
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist ended on, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                boolean save = false;
                String originalPlaylistId = null;

                // Expansion starts from the shared playlist; when there is none the branch ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    originalPlaylistId = sourcePlaylist.id;
                    // Resource ids of the string arrays handed to expand together: files, titles,
                    // descriptions and track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is read only when filename is not the empty string; a
                    // null filename passes this test, and savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    playlist = null;
                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so a cancel on the main
                            // thread can reach it; built from the source's id and folder, with the
                            // source's defaults copied onto it below.
                            expander = new Playlist.PlaylistExpander(this, sourcePlaylist.id, sourcePlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.defaultArtist = sourcePlaylist.defaultArtist;
                                expander.defaultArtwork = sourcePlaylist.defaultArtwork;
                                expander.defaultAlbum = sourcePlaylist.defaultAlbum;
                                expander.defaultDescription = sourcePlaylist.defaultDescription;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancel during expand reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // notify Receivers that a playlist has been expanded
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Runs after the EXPANDED broadcast on the same worker thread, so status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or with no filename, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed, was cancelled, nor is stale, and
     * passes it to AudioService first; every other path returns null and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the read starts, so a slow read does not add to it.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load gives no playlist and sets no status here; onHandleIntent then
                // reports it as cancelled.
                boolean isEmpty = loader.isCancelled() || loader.hasFailed();
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                boolean isStale = false;
                if (!isEmpty) {
                    // With the default maxAge of 86,400,000 ms, a file stamped 25 hours ago gives
                    // ageInMillis 90,000,000 and is stale; a future timestamp gives a negative age
                    // and is stale too; maxAge 0 or below skips the check.
                    long ageInMillis = now - loader.timestamp;
                    if (maxAge > 0) {
                        if (ageInMillis < 0 || ageInMillis > maxAge) {
                            isStale = true;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (!isStale) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Writes playlist to filename through a loader built from it and broadcasts SAVED on success;
     * a null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees SAVING and leaves this loader
            // uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning skips the error path below, which every other route reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each change is written to preferences at once, so the static readers in other components see
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app980324.Audio539033.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so the stored status is current by the time
                // setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; the value persists after a job, so when idle
     * it reports the last job's final status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev794332.app980324.Audio539033.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // builds an intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 rather than the one-day default, because loadPlaylist checks age only when maxAge is
        // above 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sends the current status name, so setStatus must run before it; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction(BROADCAST_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Shared prefix of every action and broadcast name; the extras use a different prefix.
     */
    static public String getActionPrefix() {
        return "com.mivorio.dev794332.app980324.Audio539033.PlaylistManager.";
    }

    // actions
    static public final String ACTION_LOAD
            = getActionPrefix() + "action.LOAD";

    static public final String ACTION_EXPAND
            = getActionPrefix() + "action.EXPAND";

    static public final String ACTION_SAVE
            = getActionPrefix() + "action.SAVE";

    static public final String ACTION_CANCEL
            = getActionPrefix() + "action.CANCEL";

    // broadcasts
    static public final String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ends with no playlist and no cancellation; carries EXTRA_STATUS and
     * EXTRA_FILENAME.
     */
    static public final String BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID, unlike the loaded broadcast, which also carries the
     * filename.
     */
    static public final String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static public final String BROADCAST_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Used for cancellations and for load, expand and save failures; carries EXTRA_STATUS plus
     * whichever of filename and playlist id apply.
     */
    static public final String BROADCAST_ERROR
            = getActionPrefix() + "broadcast.ERROR";

    // extras
    static public final String EXTRA_FILENAME
            = "com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME";

    static public final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev794332.app980324.PlaylistManager.extra.PLAYLIST_ID";

    static public final String EXTRA_STATUS
            = "com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS";

    /**
     * Int resource ids of string arrays, read with getIntExtra and a default of 0.
     */
    static public final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev794332.app980324.PlaylistManager.extra.FILES_RES_ID";

    static public final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev794332.app980324.PlaylistManager.extra.TITLES_RES_ID";

    static public final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev794332.app980324.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static public final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev794332.app980324.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A long; 0 or a negative value turns the staleness check off.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Read only when EXTRA_FILENAME is not the empty string.
     */
    static public final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev794332.app980324.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // preferences
    static private final String KEY_STATUS
            = "STATUS";

    // magic numbers
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
}
