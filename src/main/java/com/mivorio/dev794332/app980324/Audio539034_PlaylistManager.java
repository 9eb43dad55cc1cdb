/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast through LocalBroadcastManager. Callers send ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents. ACTION_CANCEL is intercepted in onStartCommand on the main
 * thread, where it flags the running job through the volatile loader, expander and cancelled
 * fields. A successful load or expansion replaces the static currentPlaylist, and expansion and
 * saving read it, so a load or a setCurrentPlaylist call has to come first. Each stage records a
 * PlaylistStatus in memory and synchronously in SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio539034_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.mivorio.dev794332.app980324.Audio539034.";
    /**
     * Public so receivers can build intent filters for the broadcast actions below, which all
     * start with this prefix.
     */
    public static final String ACTION_PREFIX = Audio539034_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app980324.PlaylistManager.";

    // Intents you can send to this class
    private static final String ACTION_LOAD = Audio539034_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = Audio539034_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = Audio539034_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = Audio539034_PlaylistManager.ACTION_PREFIX + "action.SAVE";

    // Intents you receive from this class
    private static final String BROADCAST_PLAYLIST_LOADED = Audio539034_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio539034_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audio539034_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audio539034_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = Audio539034_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

    // Extras sent with the broadcasts
    private static final String EXTRA_STATUS = Audio539034_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = Audio539034_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Extra when loading a playlist
    private static final String EXTRA_FILENAME = Audio539034_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = Audio539034_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Extras when expanding a playlist
    private static final String EXTRA_FILES_RES_ID = Audio539034_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = Audio539034_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio539034_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = Audio539034_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio539034_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. The product is computed in int and stays well below
     * Integer.MAX_VALUE (2,147,483,647) before it is widened to long. It is the maximum age used
     * when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance of the service and keeps its value after the
     * service stops. Receivers fetch it through getCurrentPlaylist after a LOADED or EXPANDED
     * broadcast.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status;
    /**
     * Package-private so other classes in the package can open the same preferences file that
     * holds the persisted status.
     */
    static final String PREFS_NAME = Audio539034_PlaylistManager.PACKAGE_PREFIX + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate. The broadcasts it sends stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the IntentService worker thread. The initial UNKNOWN status
     * is held only in memory, and the persisted value is not read back here.
     */
    public Audio539034_PlaylistManager() {
        super("Audio539034_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio539034_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio539034_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel loading or expanding if we're saving
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // reaches a job already running on the worker thread instead of waiting in the queue
        // behind it.
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio539034_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop any loading we might be doing
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Stop any expanding we might be doing
                if (expander != null) {
                    expander.cancel();
                }

                // And stop the service
                stopSelf();
            }
        }

        // Every intent, ACTION_CANCEL included, is still queued for onHandleIntent, which ignores
        // the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio539034_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audio539034_PlaylistManager.EXTRA_FILENAME);
                // A value of 0 or less turns the age check in loadPlaylist off, which is what
                // createLoadIntent requests.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio539034_PlaylistManager.MILLISECS_PER_DAY);
                Playlist loadedPlaylist = null;
                // A null or empty file name reports ERROR_LOADING at once. An empty name is still
                // added as the filename extra, while null adds none.
                if ((fileName != null) && !"".equals(fileName)) {
                    loadedPlaylist = loadPlaylist(fileName, maxAgeInMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // This check runs after loading, so a cancel that arrives during the load discards
                // any result and reports CANCELLED_LOADING instead.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // EXTRA_STATUS tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                if (loadedPlaylist == null) {
                    // Broadcast playlist not loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio539034_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio539034_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Audio539034_PlaylistManager.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                // Broadcast playlist loaded
                if (loadedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio539034_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(Audio539034_PlaylistManager.EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(Audio539034_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            if (Audio539034_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always works on the static currentPlaylist, not on a playlist carried
                // in the intent.
                final Playlist playlist = Audio539034_PlaylistManager.currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // These resource ids are required. Resource id 0 is never valid, so getStringArray
                // would throw Resources.NotFoundException for a missing extra.
                int filesResId = intent.getIntExtra(Audio539034_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio539034_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio539034_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio539034_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(Audio539034_PlaylistManager.EXTRA_FILENAME);
                // The empty-string test does not reject null: with no filename extra and the flag
                // true, savePlaylist runs and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Audio539034_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // The cancelled flag is checked before any work starts, so a cancel that arrives
                // while a previous job is running also stops a queued expand.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // The string arrays describing the playlist come from this service's resources
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander builds the expanded playlist from the resource arrays
                        expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
                        if (expander != null) {
                            final String[] textFiles = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Transfer the playlist's settings to the expander
                            expander.defaultArtist = playlist.defaultArtist;
                            expander.defaultAlbum = playlist.defaultAlbum;
                            expander.defaultArtwork = playlist.defaultArtwork;
                            expander.defaultDescription = playlist.defaultDescription;

                            // expand blocks the worker thread. A cancel arriving meanwhile reaches
                            // it through expander.cancel() from onStartCommand or onDestroy.
                            expandedPlaylist = expander.expand(textFiles, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // Cancellation takes priority over a result: a playlist expanded before the cancel
                // was seen is dropped.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the new playlist before currentPlaylist is
                    // replaced and the EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast playlist expanded
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio539034_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Audio539034_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save follows the EXPANDED broadcast, so status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING, and receivers get a second broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }

            if (Audio539034_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or a missing name ends in
                // ERROR_SAVING.
                final Playlist playlist = Audio539034_PlaylistManager.currentPlaylist;
                final String fileName = intent.getStringExtra(Audio539034_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
                return;
            }

            if (Audio539034_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand().
                return;
            }
        }
    }

    /**
     * Returns the playlist only when the file loaded without cancellation or failure and is fresh
     * enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING; a
     * cancelled load leaves status unchanged for the caller's cancel check. A fresh playlist is
     * also passed to AudioService.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long fileSizeAgeInMillisecs = now - loader.timestamp;
                    // && binds tighter than ||, so the test reads maxAge <= 0 || (age >= 0 && age
                    // <= maxAge). For example, now = 100,000 and timestamp = 40,000 give age
                    // 60,000, which is accepted with the one-day default. A timestamp later than
                    // now gives a negative age, which counts as STALE.
                    if ((maxAgeInMillisecs <= 0L) || (fileSizeAgeInMillisecs >= 0L) && (fileSizeAgeInMillisecs <= maxAgeInMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Writes the playlist and broadcasts SAVED. A null playlist, a null or empty name, or an
     * IOException falls through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        try {
            if (playlist != null && fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // This reuses the loader field, which is why onDestroy checks for SAVING before
                // cancelling the loader.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * broadcastError reads this.status, so callers must set the status before broadcasting an
     * error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(Audio539034_PlaylistManager.PREF_STATUS, status);
    }

    private void saveStatus(String statusName, PlaylistStatus status) {
        // setStatus is only reached from the onHandleIntent path, so the blocking commit runs on
        // the worker thread.
        SharedPreferences prefs = this.getSharedPreferences(Audio539034_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusName, status.name());
                // Save the new status synchronously
                editor.commit();
            }
        }
    }

    /**
     * Reads the status that setStatus persisted, so callers can query it with any ContextWrapper
     * without a service instance. Returns UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio539034_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Audio539034_PlaylistManager.PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            result = PlaylistStatus.valueOf(prefs.getString(Audio539034_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * These helpers reflect the last persisted status, which stays LOADING or EXPANDING if the
     * process dies mid-job.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus result = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == result) || (PlaylistStatus.EXPANDING == result);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus result = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == result) || (PlaylistStatus.EXPANDING == result);
    }

    /**
     * The explicit component targets this service. A max age of 0 makes the load accept the file
     * whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent result = null;
        result = new Intent(Audio539034_PlaylistManager.ACTION_LOAD, null, context, Audio539034_PlaylistManager.class);
        result.putExtra(Audio539034_PlaylistManager.EXTRA_FILENAME, fileName);
        result.putExtra(Audio539034_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastSaved(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio539034_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio539034_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * allow for either one being absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio539034_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio539034_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(Audio539034_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio539034_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() { return Audio539034_PlaylistManager.ACTION_PREFIX; }
}
