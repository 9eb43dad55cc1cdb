package com.mivorio.dev794332.app980324;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A loader/expander/saver for playlists.
 */
public class Audioplayer_1583334132_5ba7ea39a1_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance of this service. Expand and save read it; a successful load or
	 * expand replaces it.
	 */
	static private Playlist currentPlaylist; // loaded or expanded playlist
	private LocalBroadcastManager mgr; // for broadcasting events to local activities
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ACTION_CANCEL sets this, and nothing here clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * No arg constructor
	 */
	public Audioplayer_1583334132_5ba7ea39a1_PlaylistManager() {
		super("Audioplayer_1583334132_5ba7ea39a1_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mgr = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops active loading and expanding tasks on shutdown; a save in progress is not cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// Stop any active non-saving tasks.
		if (status != PlaylistStatus.SAVING) {
			// Skipped while SAVING because savePlaylist reuses the loader field for the save.
			if (loader != null && (loader.isRunning() || loader.isPending())) { // loading or paused
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel loading
			}
		}
		// Stop any active expander.
		if (expander != null && (expander.isRunning() || expander.isPending())) { // expanding or paused
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches the task
	 * already running. The cancel intent still reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { // cancel request
				cancelled = true;                 // stop current processing.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		 
		if (intent != null) {
 
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // load request
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// get max time before the loaded file is considered out of date. 0 = load only
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					
					// Load the playlist
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

					// If cancelled, or loading or expansion were cancelled, end this.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
						return;
					}

					// Broadcast the result
					if (playlist != null) { // yes
						this.broadcastLoaded(filename, playlist);
					} else { // no
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						mgr.sendBroadcast(broadcast);
						return;
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) { // expand request
				setStatus(PlaylistStatus.EXPANDING);
				// get the Playlist to expand
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured before expansion so that the error broadcasts can still name the source
				// playlist.
				String playlistId = playlistToExpand.id;
				
				// Read the resource IDs of the track arrays
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the playlist.
				Playlist expandedPlaylist = null;
				if (cancelled) { // cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(this, playlistToExpand.id, playlistToExpand.folder);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypeResId);
							expander.defaultArtist = playlistToExpand.defaultArtist;
							expander.defaultDescription = playlistToExpand.defaultDescription;
							expander.defaultAlbum = playlistToExpand.defaultAlbum;
							expander.defaultArtwork = playlistToExpand.defaultArtwork;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}
				// If cancelled or was cancelled, end this.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Broadcast the result.
				if (expandedPlaylist != null) { // yes
					// broadcastExpanded makes the expanded playlist current, so the save below stores
					// it.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else { // no
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
			} else if (ACTION_SAVE.equals(action)) { // save request
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist is reported by savePlaylist as ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing
			}
		}

	}

	/**
	 * Returns null when the file is stale, missing, unreadable, flagged with an error or
	 * cancelled; the status tells these apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Create a PlaylistLoader instance to load the file.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		// Load the playlist file.
		long now = System.currentTimeMillis();
		Playlist p = null;
		try {
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) { // not cancelled and no error occurred
				long age = now - loader.timestamp;
				// A negative age means a timestamp in the future, and it is treated as stale.
				// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000 and
				// the result is STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// Only a fresh playlist is returned and passed to AudioService.
					p = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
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

		return p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Create a PlaylistLoader instance to save the file.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
	}

	/**
	 * Every change is persisted so that readStatus can report it to other components. It remains
	 * stored after the service stops.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatusPref(PREF_NAME_STATUS, s);
	}

	private void saveStatusPref(String prefName, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(prefName, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads play list loader status from shared preference.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_NAME_STATUS)) {
			// valueOf throws if the stored string is not a PlaylistStatus name, so only names may
			// be written under this key.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns true if the loader is currently expanding a play list otherwise false.
	 * 
	 * @param wrapper	typically the calling Activity.
	 */
	static boolean isExpanding(android.content.ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the loader is currently loading or expanding a play list
	 * otherwise false.
	 * @param wrapper	typically the calling Activity.
	 */
	static boolean isLoading(android.content.ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the loader is currently saving or expanding a play list
	 * otherwise false.
	 * @param wrapper	typically the calling Activity.
	 */
	static boolean isSaving(android.content.ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1583334132_5ba7ea39a1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the file regardless of its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Broadcast that a playlist has been loaded.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		mgr.sendBroadcast(broadcast);
	}
	
	/**
	 * Broadcast that a playlist has been expanded
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		mgr.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast that a playlist has been saved.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		mgr.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast that an error has occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at send time, so setStatus must be called before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mgr.sendBroadcast(broadcast);
	}

	/**
	 * Prefix of the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.";
	}

	private static final String PREFS_NAME = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager";

	/**
	 * Action to load a play list from a local file.
	 * 
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.action.LOAD";
	/**
	 * Action to expand a play list into individual local audio files.
	 * 
	 */
	private static final String ACTION_EXPAND = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.action.EXPAND";
	/**
	 * Action to save a play list to a local file.
	 * 
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.action.SAVE";
	/**
	 * Action to cancel loading, expanding or saving a play list.
	 * 
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast that a play list has been loaded from a local file as a result of an ACTION_LOAD.
	 * Includes EXTRA_FILENAME and EXTRA_PLAYLIST_ID extras.
	 */
	private static final String BROADCAST_LOADED = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast that a play list could not be loaded from a local file as a result of an ACTION_LOAD.
	 * Includes EXTRA_STATUS and EXTRA_FILENAME extras.
	 */
	private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast that a play list has been saved to local file as a result ACTION_SAVE.
	 * Includes an EXTRA_FILENAME extra.
	 */
	private static final String BROADCAST_SAVED = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast that a play list has been expanded into individual local audio files
	 * as a result of an ACTION_EXPAND.
	 * Includes an EXTRA_PLAYLIST_ID extra.
	 */
	private static final String BROADCAST_EXPANDED = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast that an error occurred loading, expanding, saving a playlist or
	 * cancelling an action.
	 * Includes an EXTRA_STATUS extra string.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev794332.app980324.Audioplayer_1583334132_5ba7ea39a1.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras use a shorter prefix than the actions, and receivers must use exactly these keys.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app980324.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app980324.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_NAME_STATUS = "STATUS";
	
}
