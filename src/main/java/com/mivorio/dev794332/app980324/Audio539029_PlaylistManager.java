/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, in response to
 * LOAD, EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can query progress through the static is…
 * helpers without the service. Results go out as local broadcasts (loaded, not loaded, expanded,
 * saved, error) that carry the filename, the playlist id or the status name. The loaded or
 * expanded playlist is kept in a static field, and EXPAND and SAVE work on whatever that field
 * holds, so a load or setCurrentPlaylist must come first.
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

public class Audio539029_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives a single service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
   * nothing here resets it, so it holds for the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * The in-flight expander and loader are kept in fields so that onStartCommand and onDestroy can
   * cancel them from another thread.
   */
  private volatile Playlist.PlaylistExpander builder;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Last value passed to updateStatus; its name goes into NOT_LOADED and ERROR broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio539029_PlaylistManager()
  {
    super("Audio539029_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  // Common prefix of this service's action and broadcast names.
  public static String getActionPrefix()
  {
    return "com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.";
  }

  /**
   * Returns UNKNOWN when no status has been stored. Only saveStatus writes this key, always with
   * an enum name, so valueOf can parse it.
   */
  static PlaylistStatus loadStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * The field is set before the value is persisted, so any broadcast sent after this call reports
   * the new status.
   */
  private void updateStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is not marked cancelled while SAVING, so a save that is still running is left
    // alone.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.builder != null) && ((this.builder.isRunning()) || (this.builder.isPending())))
      this.builder.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.action.LOAD".equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age is 86,400,000 ms (24 hours). createLoadIntent passes
        // 0, which turns the age check off.
        long maxAge = intent.getLongExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty filename yields ERROR_LOADING. The error broadcast then carries no
        // filename extra when the filename is null.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked only after load returns. It counts whether it came from the
          // service flag, the loader, or an expander left from an earlier EXPAND in this instance.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.builder == null) || (!this.builder.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static field is replaced before sending, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // A null result without cancellation reports the status that loadPlaylist set: STALE,
            // NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, (String)null);
          return;
        }
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, (String)null);
        return;
      }
      if ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot, so a later change to the static field cannot switch the source
        // midway.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String sourceId = source.id;
          int saveAfterExpanding = 0;
          // The four ids default to 0. Each must name a string-array resource, because
          // getStringArray throws Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME");
          // The expanded playlist is saved only when the request asks for it and the filename is
          // not empty.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = 1;
          Playlist expanded;
          // If CANCEL arrived earlier, this returns before any expander is built.
          if (this.cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.builder = new Playlist.PlaylistExpander(this, source.id, source.folder);
              if (this.builder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistBuilder = this.builder;
                // The source playlist's defaults are copied onto the expander before expand runs.
                playlistBuilder.defaultArtwork = source.defaultArtwork;
                playlistBuilder.defaultAlbum = source.defaultAlbum;
                playlistBuilder.defaultArtist = source.defaultArtist;
                playlistBuilder.defaultDescription = source.defaultDescription;
                expanded = playlistBuilder.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
              else
                expanded = null;
            }
            else
              expanded = null;
          }
          else
            expanded = null;
          // A cancel that arrives during expand is detected here, and the result is discarded even
          // if it is non-null.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceId);
            return;
          }
          if (expanded != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // AudioService is notified before the broadcast and before the static field is
            // replaced.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs inside the same intent. savePlaylist moves the status through SAVING to
            // SAVED or ERROR_SAVING and sends its own broadcast.
            if (saveAfterExpanding != 0)
            {
              savePlaylist(expanded, filename);
              return;
            }
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourceId);
          }
          return;
        }
        // With no current playlist, the error broadcast carries neither a filename nor an id.
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.action.SAVE".equals(action))
      {
        updateStatus(PlaylistStatus.SAVING);
        // A null current playlist or a null or empty filename ends in ERROR_SAVING through
        // savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while an earlier intent may still be inside
    // onHandleIntent, so CANCEL takes effect here and not in the queue. The intent is still passed
    // to super, which queues it, but onHandleIntent ignores it.
    if ((intent != null) && ("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.builder != null)
        this.builder.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.action.LOAD", null, context, Audio539029_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
    intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads the persisted status, which stays until the next updateStatus, so it reflects the last
   * step recorded.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return loadStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = loadStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = loadStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  private Playlist loadPlaylist(String filename, long maxAge)
  {
    // The new loader is published to the field before load starts, so a CANCEL can reach it.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader fileStore = this.loader;
    Playlist playlist = null;
    if (fileStore != null)
    {
      try
      {
        // The time is taken before loading. Example: if timestamp is 1,000 ms before now and
        // maxAge is 86,400,000, then age is 1,000 and the playlist is fresh. A timestamp later
        // than now gives a negative age, which is stale whenever maxAge > 0.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A loader that was cancelled but did not fail gets no status here. The status stays
        // LOADING, and onHandleIntent reports the load as cancelled.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // A non-positive max age accepts a saved playlist of any age.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            // The playlist stays null, so onHandleIntent sends NOT_LOADED with status STALE.
            updateStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.loader.toPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            // AudioService hears only of fresh playlists. Stale or failed loads do not reach it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.hasFailed())
          updateStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException notFound)
      {
        // This catch comes before IOException because FileNotFoundException is its subclass.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      updateStatus(PlaylistStatus.SAVING);
      // The field now holds a loader that wraps the playlist. onDestroy leaves it alone because
      // the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException ioException)
      {
        // After an IOException, execution falls through to the ERROR_SAVING report below.
        ioException.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, (String)null);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously on the worker thread, so loadStatus sees the new value
        // before any broadcast that follows goes out.
        editor.commit();
      }
    }
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Reports the current status name. Filename and playlist id are added only when non-null, so
   * receivers must handle missing extras.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev794332.app980324.Audio539029.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev794332.app980324.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }
}
