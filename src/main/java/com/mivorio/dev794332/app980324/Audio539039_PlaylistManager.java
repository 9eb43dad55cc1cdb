/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through the static readStatus helpers. The playlist produced by a successful load or
 * expand is kept in a static field, which later expand and save requests read. Results go out as
 * local broadcasts that carry the filename, the playlist id and, on failure, the status name.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio539039_PlaylistManager extends IntentService {
    //--------------------------------------------------------------
    // Static Constants
    //--------------------------------------------------------------

    // ************************************************
    // Intent Actions
    // ************************************************
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app980324.Audio539039.PlaylistManager.";
    /**
     * Only LOAD, EXPAND and SAVE reach real work in onHandleIntent; CANCEL is acted on in
     * onStartCommand before it is queued.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // ************************************************
    // Intent Broadcasts
    // ************************************************
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Receivers get LOADED with filename and id, NOT_LOADED with filename and status, EXPANDED
     * with id, SAVED with filename, and ERROR with the status plus whichever of filename or id is
     * known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // ************************************************
    // Preferences
    // ************************************************
    private static final String PREFS_NAME = "com.mivorio.dev794332.app980324.Audio539039.PlaylistManager";

    // ************************************************
    // Preference keys
    // ************************************************
    private static final String PREF_STATUS = "STATUS";

    // ************************************************
    // Extras
    // ************************************************
    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Private, so outside callers can only set it through createLoadIntent, which passes 0 and
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app980324.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS";

    //--------------------------------------------------------------------
    // Private Variables
    //--------------------------------------------------------------------

    // Variables which need memory synchronization
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand, so once a CANCEL arrives, every later LOAD or EXPAND handled by
     * this service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Also reassigned by savePlaylist to the loader that writes the file, which is why onDestroy
     * checks for SAVING before touching it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Static, so the playlist outlives this service instance; it is replaced only after a
     * successful load or expand, and SAVE and EXPAND read it as their input.
     */
    private static Playlist loadedPlaylist; // Loaded, Modified or Saved
    private LocalBroadcastManager broadcastManager;

    //--------------------------------------------------------------------
    // Package-private setter
    //--------------------------------------------------------------------

    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    //--------------------------------------------------------------------
    // Package-private getter
    //--------------------------------------------------------------------

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The name given to super becomes the name of the worker thread that runs onHandleIntent.
     */
    public Audio539039_PlaylistManager() {
        super("Audio539039_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here, before any intent is handled, because every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING, loadTask holds the loader that is writing the playlist, so it is left alone
     * and the save runs to completion.
     */
    @Override
    public void onDestroy() {
        // Cancel the load task if required and possible
        if (status != PlaylistStatus.SAVING
                && loadTask != null) {
            if (loadTask.isPending() || loadTask.isRunning()) {
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel the expand task if required and possible
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        // The save task is not cancelled

        super.onDestroy();
    }

    /**
     * Runs on the main thread while an earlier intent may still be inside onHandleIntent, so
     * CANCEL can flag the running loader or expander at once. The CANCEL intent is still passed to
     * super, queued, and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel the load task if required and possible
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel the expand task if required and possible
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Terminate the service
                stopSelf();
            }
        }
        // Let the super method check for intent and start a handler thread
        // which will call onHandleIntent()
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms; a
                // value of 0 disables the staleness check in loadPlaylist.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours

                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns, so a cancel that arrives mid-load discards
                    // any result; an expander cancelled on an earlier request also counts here.
                    if (cancelled
                            || (loadTask != null && loadTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        // The task has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String) null);
                    } else {
                        // loadPlaylist has already set FRESH and notified AudioService; the static
                        // field is set before the broadcast goes out, so receivers can read it at
                        // once.
                        if (playlist != null) {
                            // Save the newly loaded playlist and notify interested parties
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            return;
                        } else {
                            // The status name tells why nothing was loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                            return;
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                }
            }

            // EXPAND
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                Playlist playlist = null;
                // Expanding needs a previously loaded or expanded playlist; without one the
                // request ends at once as ERROR_EXPANDING.
                Playlist playlistToBeExpanded = getLoadedPlaylist();
                if (playlistToBeExpanded != null) {
                    playlistId = playlistToBeExpanded.id;
                    // Each ID defaults to 0 when the extra is missing.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still reads the flag, and if
                // it is true savePlaylist then rejects the null name and reports ERROR_SAVING
                // after the expand succeeds.
                boolean saveAfterExpanding = !"".equals(filename) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // Checked before any work so that a cancel received earlier in this service
                // instance skips building the expander.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToBeExpanded.id);
                    return;
                } else if (playlistToBeExpanded != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the volatile field so onStartCommand and onDestroy can cancel
                        // it while expand runs on this thread.
                        expandTask = new Playlist.PlaylistExpander(this, playlistToBeExpanded.id, playlistToBeExpanded.folder);
                        if (expandTask != null) {
                            // Each ID must name a string-array resource; Resources.getStringArray
                            // throws Resources.NotFoundException otherwise, and nothing here
                            // catches it.
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Carry the current playlist data over to the expander
                            expandTask.defaultArtist = playlistToBeExpanded.defaultArtist;
                            expandTask.defaultArtwork = playlistToBeExpanded.defaultArtwork;
                            expandTask.defaultAlbum = playlistToBeExpanded.defaultAlbum;
                            expandTask.defaultDescription = playlistToBeExpanded.defaultDescription;
                            playlist = expandTask.expand(fileNames, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // A cancelled expander takes precedence, so a result built before the cancel took
                // effect is dropped.
                if (expandTask != null
                        && expandTask.isCancelled()) {
                    // The task has been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Save the newly expanded playlist and notify interested parties
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving here moves the status on from EXPANDED to SAVED or ERROR_SAVING, so
                    // one request can send both an EXPANDED and a SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            // SAVE
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist the last successful load or expand left in the static
                // field; if there is none, savePlaylist reports ERROR_SAVING.
                Playlist playlistToBeSaved = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToBeSaved, filename);
            }

            // CANCEL
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the loaded playlist only when it is fresh; on cancel, failure, staleness or an
     * exception it returns null and leaves the reason in status. A cancel sets no status here, so
     * status stays LOADING until onHandleIntent sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Instantiate the loader to our thread-safe variable
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            // Remember when loading started to compute the playlist's age
            try {
                // Taken before load so the age is measured from when the request began, not from
                // when reading finished.
                long currentTimeMillis = System.currentTimeMillis();
                // A FileNotFoundException becomes NOT_FOUND and any other IOException becomes
                // ERROR_LOADING; the subclass is caught first, so a missing file is reported apart
                // from other read errors.
                loadTask.load(this, filename);
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    playlist = null;
                    if (loadTask.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, now = 100,000 and timestamp = 40,000 give an age of 60,000 ms,
                    // which passes the default limit. A negative age, meaning a timestamp after
                    // the start time, counts as stale unless the limit is 0 or less.
                    long ageMillisecs = currentTimeMillis - loadTask.timestamp;
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0
                            || ageMillisecs > maxAgeMillisecs)) {
                        // Set the status
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The playlist is built and handed to AudioService only on this fresh
                        // path.
                        playlist = loadTask.toPlaylist(this);
                        // Set the status
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the playlist to the playback service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Set the status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Set the status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any path that does not reach SAVED, such as a null playlist, a null or empty filename or an
     * IOException from save, ends in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader type to write the given playlist, and overwrites loadTask so
            // onDestroy sees the saving loader.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String) null);
    }

    //--------------------------------------------------------------------
    // Status related methods
    //--------------------------------------------------------------------

    private void setStatus(PlaylistStatus value) {
        status = value;
        storeStatus(PREF_STATUS, value);
    }

    private void storeStatus(String pref, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(pref, value.name());
                // commit writes synchronously, so once setStatus returns on the worker thread,
                // readStatus already sees the new value.
                editor.commit();
            }
        }
    }

    //--------------------------------------------------------------------
    // Static Status related methods
    //--------------------------------------------------------------------

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet; a stored name that does not match
        // an enum constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusStr = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(statusStr);
        }
        return value;
    }

    /**
     * These helpers read the stored status, so they reflect the last step recorded by any instance
     * of this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //--------------------------------------------------------------------
    // Static Intent related methods
    //--------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filename) {
        // Passes a max age of 0, so loads started through this intent are never rejected as stale.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio539039_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    //--------------------------------------------------------------------
    // Broadcast methods
    //--------------------------------------------------------------------

    private void broadcastSaved(String filename) {
        // Sent only after save returns without an exception, and after status is set to SAVED.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell a cancel from a failure, for example
     * CANCELLED_LOADING versus ERROR_LOADING; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Exposes the shared prefix used to build the action names and, through BROADCAST_PREFIX, the
     * broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
