/*
 * Keeps an index of cached audio downloads, an AudioCacheMap keyed by URI, and drives the helper
 * services that download files, save the index to a file and load it back. Commands arrive as
 * intents in onStartCommand or as direct calls on the instance handed out by onBind. Work goes out
 * to FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater as intents, and their
 * results come back as local broadcasts to four inner receivers that live from onCreate to
 * onDestroy. Shared state ties these together: currentMap and currentFilename name the active
 * index, savingFilename and loadingFilename block duplicate saves and loads, pendingUris and
 * activeDownloads decide when foreground mode ends, and lastChangeTime against lastSaveTime
 * decides whether a save is needed. A static registry maps index filenames to maps, and a
 * SharedPreferences flag records index files already merged away.
 */
package com.mivorio.dev794332.app980324;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi, so bound clients call the public methods directly. Every per-item
 * accessor delegates to currentMap and returns a neutral value (an empty item, false or "") once
 * onDestroy has set currentMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Obtained in onCreate; every broadcast helper and the status listener use it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onCreate
     * registers only when the field is null and onDestroy nulls it after unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the index save in progress, or "" when idle; startSaving refuses a second request
     * for the same name until the saver receiver sees SAVED, CANCELLED or ERROR for it.
     */
    private String savingFilename;
    /**
     * Name of the foreground index load in progress, or "" when idle; startLoading skips a repeat
     * request for the same name, and the loader receiver clears it on LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR for that name.
     */
    private String loadingFilename;
    /**
     * Index queued to load after the running save ends; the saver receiver starts it and clears
     * it, and startLoading clears it when the same name is loaded directly.
     */
    private String nextFilename;
    /**
     * Name under which currentMap is registered and saved; "" means no index file is selected, and
     * startSaving then drops every save request.
     */
    private String currentFilename = "";
    /**
     * Wall-clock milliseconds of the last acknowledged save; a save is due only while
     * lastChangeTime is greater. Both start at 0, so a fresh instance reports no unsaved changes.
     */
    private long lastSaveTime;
    /**
     * Bumped by every item status change, by each adopted load and by each background merge.
     */
    private long lastChangeTime;
    private AudioCacheMap currentMap;
    /**
     * Downloads counted while in foreground mode: showForegroundNotification adds one per started
     * download and each tracked end subtracts one. At zero or below the count is clamped to 0, the
     * index is saved if changed and the notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional second receiver of status changes, called after the local broadcast when it is
     * non-null.
     */
    private StatusListener externalListener;
    /**
     * URIs whose downloads this service is tracking. Created lazily and set back to null whenever
     * it becomes empty, so every reader must handle null.
     */
    private Set<String> pendingUris;

    /**
     * Static, so registered maps stay reachable across service instances within the process. A
     * ConcurrentHashMap created on the first registerCache call and null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns delete results reported by a map into a DELETED broadcast on success, or an ERROR
     * broadcast whose localized message names the file on failure.
     */
    private AudioCacheMap.MapDeleteListener deleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDeleteResult(String key, String filename, boolean result) {
            if (result) {
                broadcastDeleted(key, filename);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Attached to whichever map is current. Each change marks the index as changed, so the next
     * saveIfChanged writes it, and broadcasts STATUS_CHANGE with the item key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum constant name, so a receiver can turn it back with
            // CacheItem.CacheState.valueOf.
            intent.putExtra("com.mivorio.dev794332.app980324.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev794332.app980324.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Gives the instance a map before onCreate runs, so currentMap is non-null for the whole life
     * of the service; its status listener is attached only in onCreate, because broadcasting needs
     * localBroadcastManager.
     */
    public AudioCacheService() {
        currentFilename = "";
        nextFilename = "";
        currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Creates the notification channel, makes sure the current map reports status changes, and
     * registers the receivers for downloader, saver, loader and updater results.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // setup notifications
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one passed to the builder in
            // getNotificationBuilder; from Android 8 a notification posted to a channel that does
            // not exist is not shown. Low importance, hidden on the lock screen and no badge,
            // lights or vibration keep the progress notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // setup current map
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP)
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        // Reattached here because the current map may have been created in the constructor without
        // a listener.
        currentMap.statusListener = statusListener;

        // listener for file downloader events
        if (downloaderReceiver == null) {
            // Downloader results: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR;
            // FileDownloaderReceiver branches on the action.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app980324.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app980324.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app980324.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app980324.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // listener for file saving events
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app980324.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app980324.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts the guard at "" so startSaving compares against a non-null idle value.
                savingFilename = "";
            }
        }

        // listener for file loading events
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app980324.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app980324.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app980324.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same idle value for the load guard used by startLoading.
                loadingFilename = "";
            }
        }

        // listener for file save completed events from AudioCacheUpdater
        if (updaterReceiver == null) {
            // Results for downloads that FileDownloaderReceiver handed to AudioCacheUpdater
            // because they belong to an index other than the current one.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app980324.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app980324.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app980324.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients use the returned binder, built around this instance, to call the AudioCacheApi
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. For SAVE_CACHE and LOAD_CACHE a missing or empty FILENAME
        // falls back to currentFilename; when both are empty, startSaving and startLoading return
        // without doing anything. START and SET_ITEM do nothing beyond having started the service.
        final String action = intent.getAction();
        // start service
        if (action.equals("com.mivorio.dev794332.app980324.AudioCache.action.START")) {
            // nothing
        }
        else if (action.equals("com.mivorio.dev794332.app980324.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is after
            // lastSaveTime; for example a change at 1000 ms and a save acknowledged at 1200 ms
            // means no save. Without the flag it always runs.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev794332.app980324.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.mivorio.dev794332.app980324.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            startLoading(filename);
        }
        else if (action.equals("com.mivorio.dev794332.app980324.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.mivorio.dev794332.app980324.AudioCache.action.DOWNLOAD")) {
            // Forwards URI, overwrite flag and the optional PendingIntent to queueDownload; its
            // boolean result is discarded here.
            final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app980324.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY_INTENT");
            queueDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev794332.app980324.AudioCache.action.DELETE")) {
            // Deletes the cached copy of the URI, if the current index has one.
            final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // service should not restart itself if it is killed
        return Service.START_NOT_STICKY;
    }

    /**
     * Counts one more active download and (re)posts the foreground notification under one fixed
     * id, so repeated calls update a single notification instead of stacking new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters all receivers first, so no result broadcast can touch the map while it is torn
     * down. savingFilename is reset to "" before saveIfChanged, so the duplicate guard in
     * startSaving cannot block this final save. The save is started before currentMap is nulled,
     * because startSaving ignores a null map.
     */
    public void onDestroy() {
        // unregister broadcast listeners
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (currentMap != null) {
            // Clears the listeners so a map still held in the static registry no longer calls back
            // into this destroyed instance.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    // saves file index if changed
    private void saveIfChanged() {
        // Saves currentMap under currentFilename only when there are unsaved changes; with an
        // empty currentFilename startSaving drops the request.
        if (hasUnsavedChanges()) {
            long timestamp = System.currentTimeMillis();
            startSaving(currentFilename, currentMap);
        }
    }

    // saves file list to file
    private void saveCache(String filename) {
        // Saves the current map under the given name whether or not it has changed.
        startSaving(filename, currentMap);
    }

    /**
     * Ignores empty names, a null map and a name already being saved. The map is registered before
     * the saver starts, so lookupCache(filename) returns the map being saved. It is started with
     * startForegroundService, which on newer Android versions requires the started service to call
     * startForeground soon after it begins.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null)
            return;
        if (filename.equals(savingFilename))
            return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FILENAME", filename);
        // Holds the name until the saver receiver sees SAVED, CANCELLED or ERROR for it, blocking
        // duplicate saves meanwhile.
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    // loads file list from file
    void startLoading(String filename) {
        // Starts AudioCacheLoader for the name unless it is empty or already loading. Unlike
        // saving, this uses plain startService.
        if (filename == null || filename.length() == 0)
            return;
        if (filename.equals(loadingFilename))
            return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // A direct load of the queued name cancels the queue entry, so the saver receiver will not
        // load the same file again after the next save.
        if (filename.equals(nextFilename))
            nextFilename = "";
    }

    /**
     * Stores the map object under the name, or removes the entry when cache is null; empty or null
     * names are ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0)
            return;

        // Created on the first registration; lookupCache handles the null registry before then.
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;

        if (cache != null) {
            cacheMaps.put(filename, cache);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap lookupCache(String filename) {
        if (filename == null || filename.length() == 0)
            return null;
        if (cacheMaps == null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    // load and merge remaining files in background
    public void mergeAndDeleteLoad(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename)
                && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev794332.app980324.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev794332.app980324.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the current map under its own name before saving, so that name still resolves to
     * this map after currentMap is switched away.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentMap);
        saveCache(currentFilename);
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current, is registered and
     * a load of the file starts; the loaded result is adopted later when LOADED for this name
     * arrives. With a registered map, that map is reused and gets both listeners, and with merge
     * set the entries of the previous current map are merged into it. The merge flag only matters
     * in this second case. Either way currentFilename becomes the new name.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = lookupCache(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentMap.statusListener = statusListener;
            registerCache(filename, currentMap);
            startLoading(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    public void selectCache(String newFilename) {
        // An empty name or the current name is a no-op.
        if (newFilename.length() <= 0)
            return;
        if (currentMap != null) {
            if (newFilename.equals(currentFilename))
                return; // nothing to do here

            // load new cache
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(newFilename, true);
                return;
            }
            // Switching between two named indexes, say "a" to "b", first registers and saves "a"
            // under its own name, then adopts "b" without merging. After onDestroy, when
            // currentMap is null, it goes straight to switchCache without a merge.
            saveCurrent();
        }
        switchCache(newFilename, false);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: equal timestamps count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void addPending(String key) {
        // Lazy creation; adding a URI that is already present leaves a single entry.
        if (pendingUris == null)
            pendingUris = new ArraySet<>();
        pendingUris.add(key);
    }

    boolean isPending(String key) {
        // Null-safe for both the set and the key, so callers can test before any download started.
        return pendingUris != null && key != null && pendingUris.contains(key);
    }

    public boolean startDownload(String uri) {
        // Plain download with no overwrite and no autoplay.
        return queueDownload(uri, false, false, null);
    }

    /**
     * Created once and reused, so content text and progress set by one caller stay on the builder
     * for the next build unless overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Ongoing and alerting only once, so frequent progress updates replace the
            // notification in place without sound or re-alert.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An already pending URI returns true without starting anything. A null map or empty URI
     * returns false. Without overwrite, a known item whose file still exists is marked READY,
     * ALREADY_IN_CACHE is broadcast and true returned. A disabled cache returns false. Otherwise
     * the item is marked QUEUED, given a path, the downloader is started in foreground mode and
     * the URI recorded as pending.
     */
    public boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // queues download of file
        if (isPending(uri))
            return true;

        // check if already in cache
        if (currentMap == null || uri == null || uri.length() <= 0)
            return false;
        // When the indexed file has vanished from disk, execution falls through and downloads
        // again into a freshly created path.
        if (!overwrite && currentMap.containsItem(uri)) {
            String path = currentMap.getItemPath(uri);
            File file = new File(path);
            if (file.exists()) {
                // already cached
                currentMap.setItemStatus(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        // check if disabled
        if (!CachePolicy.isCacheEnabled()) {
            return false;
        }

        // queue download
        currentMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);

        // create directory, if needed
        File file = new File(currentMap.getDirectory());
        // Creates the cache directory and any missing parents; the result is ignored, since mkdirs
        // also returns false when the directory already exists.
        file.mkdirs();

        // start new download
        String path = currentMap.createPath(uri);
        // The path is stored first and then read back from the map for TO_PATH, so downloader and
        // index agree on the target file.
        currentMap.setItemPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.TO_PATH", currentMap.getItemPath(uri));
        intent.putExtra("com.mivorio.dev794332.app980324.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", autoplay);
        // Tags the download with the index that was current when it started;
        // FileDownloaderReceiver compares this with currentFilename to decide whether the result
        // updates the active map or is handed to AudioCacheUpdater.
        intent.putExtra("com.mivorio.dev794332.app980324.extra.AUDIO_CACHE_FILENAME", currentFilename);
        // TIMESTAMP records when the request was made; cancel requests carry one too.
        intent.putExtra("com.mivorio.dev794332.app980324.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.OVERWRITE", false); // check for existing file done above

        // skip mime types we can't play
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // The downloader gets the list of MIME types to reject for this request.
        intent.putStringArrayListExtra("com.mivorio.dev794332.app980324.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // enters foreground mode
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        // The foreground notification is posted before the downloader starts, and the counter
        // grows by one per started download.
        startService(intent);
        // Recorded after starting, so a second request for the same URI returns true early and
        // does not bump activeDownloads again.
        addPending(uri);
        return true;
    }

    /**
     * Sends CANCEL only for items that are QUEUED or DOWNLOADING; other states are left alone. Any
     * CANCELLED broadcast that follows is handled by FileDownloaderReceiver, which updates the
     * status and counters.
     */
    public void cancelDownload(String uri) {
        if (currentMap == null || uri == null || uri.length() <= 0)
            return;
        final CacheItem.CacheState status = currentMap.getItemStatus(uri);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            // Explicit component intent carrying the CANCEL action, with no data URI.
            Intent intent = new Intent("com.mivorio.dev794332.app980324.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev794332.app980324.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev794332.app980324.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false for a null map, empty URI, disabled cache or unknown item, and true for any
     * known item, even when its path is empty or the later background deletion fails. An existing
     * file is deleted by a FileDeleteTask whose callback marks the item unavailable and READY and
     * broadcasts DELETED, or broadcasts an error. A file already missing is only marked
     * unavailable and READY, without a broadcast.
     */
    public boolean deleteCachedFile(final String uri) {
        // deletes cached file
        if (currentMap == null || uri == null || uri.length() <= 0)
            return false;

        // check if disabled
        if (!CachePolicy.isCacheEnabled())
            return false;

        if (currentMap.containsItem(uri)) {
            // already in cache
            final String path = currentMap.getItemPath(uri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                // The callback reads the currentMap field when it runs, not the
                                // map that held the item when the delete began.
                                currentMap.setItemAvailable(uri, false);
                                currentMap.setItemStatus(uri, CacheItem.CacheState.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    currentMap.setItemAvailable(uri, false);
                    currentMap.setItemStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    public String getCurrentFilename() {
        return currentFilename;
    }

    /**
     * Returns CacheItem.empty() instead of null after onDestroy.
     */
    public CacheItem getItem(String uri) {
        if (currentMap != null)
            return currentMap.getItem(uri);
        else
            return CacheItem.empty();
    }

    /**
     * False after onDestroy; otherwise the current map's hasItem answers.
     */
    public boolean hasItem(String uri) {
        if (currentMap != null)
            return currentMap.hasItem(uri);
        else
            return false;
    }

    /**
     * Uses the map's containsItem, the same check queueDownload and deleteCachedFile use for items
     * already indexed.
     */
    public boolean isInCache(String uri) {
        if (currentMap != null)
            return currentMap.containsItem(uri);
        else
            return false;
    }

    /**
     * This and the other setters below are silently ignored once currentMap is null.
     */
    public void setItemAvailable(String uri, boolean available) {
        if (currentMap != null)
            currentMap.setItemAvailable(uri, available);
    }

    public void setItemProgress(String uri, int progress) {
        if (currentMap != null)
            currentMap.setItemProgress(uri, progress);
    }

    public void setItemStatus(String uri, CacheItem.CacheState status) {
        if (currentMap != null)
            currentMap.setItemStatus(uri, status);
    }

    public void setItemProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (currentMap != null)
            currentMap.setItemProgressAndStatus(uri, progress, status);
    }

    /**
     * Returns "" after onDestroy, so callers get a string either way.
     */
    public String getItemPath(String uri) {
        if (currentMap != null)
            return currentMap.getItemPath(uri);
        else
            return "";
    }

    public String getItemName(String uri) {
        if (currentMap != null)
            return currentMap.getItemName(uri);
        else
            return "";
    }

    /**
     * Announces a finished download with URI and local path; both the downloader and updater
     * receivers call it.
     */
    void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by queueDownload when the file already exists and no download is started.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the index filename, which for a merge-and-delete load is the merged source name, not
     * currentFilename.
     */
    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; only the FILENAME extra is sent.
     */
    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastErrorMessage but with an empty FILE and no ERROR_MESSAGE, so
     * listeners must check whether a message is present.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries whatever name the caller passes, which is a URI or item key for delete
     * failures.
     */
    void broadcastErrorMessage(String filename, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev794332.app980324.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * isForeground means the result is tagged with the current index. For every action, the
     * current map is updated only when isForeground or the map already holds the URI; the separate
     * if blocks are exclusive because each intent has one action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.AUDIO_CACHE_FILENAME");
            final boolean isForeground = filename != null && filename.equals(currentFilename);

            if ("com.mivorio.dev794332.app980324.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Results for URIs unknown to the current map and tagged with another index
                    // skip this block.
                    if (isForeground || currentMap.hasItem(uri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.TO_PATH");
                        currentMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Adds the URI to pendingUris without touching activeDownloads; the clamp
                        // at zero when a download ends keeps the count from going negative.
                        addPending(uri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev794332.app980324.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.mivorio.dev794332.app980324.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.mivorio.dev794332.app980324.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isForeground || currentMap.hasItem(uri)) {
                        final String path = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.TO_PATH");
                        // The item is marked available before the DOWNLOADED status is set, so
                        // status listeners see the file as present.
                        currentMap.setItemAvailable(uri, true);
                        currentMap.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // send throws CanceledException when the PendingIntent has
                                    // been cancelled; autoplay is then skipped.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Read before the URI is removed below, since removal would make
                        // isPending(uri) false.
                        boolean isPending = isForeground || isPending(uri);
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(uri, path);
                        // Only tracked downloads change the counter. When it reaches zero, the
                        // index is saved if changed and stopForeground(true) leaves foreground
                        // mode and removes the notification.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Any result not tagged with the current index is also passed on, even when
                    // the block above already updated the current map because it held the URI. An
                    // untagged result is not forwarded, because filename must be non-empty.
                    if (!isForeground) {
                        final String path = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                            // let AudioCacheUpdater handle this download
                            Intent downloadIntent = new Intent("com.mivorio.dev794332.app980324.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                downloadIntent.putExtras(intent.getExtras());
                            // The original extras are copied first, then AUDIO_CACHE_FILENAME, KEY
                            // and PATH are set explicitly, so these values override the copied
                            // ones.
                            downloadIntent.putExtra("com.mivorio.dev794332.app980324.extra.AUDIO_CACHE_FILENAME", filename);
                            downloadIntent.putExtra("com.mivorio.dev794332.app980324.extra.KEY", uri);
                            downloadIntent.putExtra("com.mivorio.dev794332.app980324.extra.PATH", path);
                            // Started as a foreground service, so AudioCacheUpdater must call
                            // startForeground soon after starting on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            }

            // Updates the download notification; it changes no item status or counter.
            if ("com.mivorio.dev794332.app980324.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isForeground || currentMap.hasItem(uri)) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev794332.app980324.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev794332.app980324.extra.TOTAL_BYTES", 0);

                        // show only the file name of the target path
                        String msg = "";
                        final String path = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.TO_PATH");
                        if (path != null) {
                            // Keeps only the text after the last '/', falling back to '\\' only
                            // when there is no '/'. For example "dir/sub/track.mp3" gives
                            // "track.mp3", and a path with neither separator is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            if (pos >= 0)
                                msg = path.substring(pos + 1);
                            else
                                msg = path;
                        }

                        // The byte counts are cast to int for setProgress, so sizes above
                        // 2,147,483,647 bytes do not fit. Notifying under the foreground id
                        // updates the same notification that startForeground posted.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(msg)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the item CANCELLED, then removes the URI from pendingUris and applies the same
            // counter handling as a finished download, but broadcasts nothing.
            if ("com.mivorio.dev794332.app980324.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isForeground || currentMap.hasItem(uri)) {
                        currentMap.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
                        if (isForeground || isPending(uri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty())
                                    pendingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // With a message, ERROR is broadcast carrying only the message and no FILE extra;
            // without one, broadcastError sends an empty FILE. Pending and counter handling then
            // match the cancelled case.
            if ("com.mivorio.dev794332.app980324.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isForeground || currentMap.hasItem(uri)) {
                        currentMap.setItemStatus(uri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev794332.app980324.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        if (isForeground || isPending(uri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(uri);
                                if (pendingUris.isEmpty())
                                    pendingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * LOADED either completes a foreground load or a background merge-and-delete load, chosen by
     * the MERGE_AND_DELETE extra. Failure outcomes clear loadingFilename only when they match it,
     * and merge loads never touch loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app980324.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app980324.extra.MERGE_AND_DELETE", false);
                    // Looks up the map registered under the loaded name and does nothing if none
                    // is registered. It merges the current map into it, adopts it as current under
                    // currentFilename, deletes the source file, marks the name not found and drops
                    // its registration.
                    if (mergeAndDelete) {
                        // background load
                        // merge the current map into the loaded one, then delete the loaded file
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = lookupCache(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if (map != currentMap && currentMap != null) {
                                    map.mergeFrom(currentMap);
                                }
                                currentMap = map;

                                // register the merged map under the current filename
                                registerCache(currentFilename, currentMap);

                                // delete the file in the background
                                final File file = getFileStreamPath(filename);
                                // The index name resolves inside the app's private files
                                // directory; the deletion result is ignored.
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // result is not used
                                        }
                                    });
                                    task.execute(path);
                                }

                                // keep track of files loaded in the background
                                // so we don't try to load them again in the future
                                markNotFound(AudioCacheService.this, filename);

                                // drop the merged map from the registry
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Removing the source name makes lookupCache for it return
                                    // null, while the same map object stays registered under
                                    // currentFilename.
                                    cacheMaps.remove(filename);
                                }

                                // be sure to broadcast any merge updates
                                lastChangeTime = System.currentTimeMillis();
                                // lastChangeTime was bumped just before, so the next saveIfChanged
                                // writes the merged entries under the current name.
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // normal load
                        if (filename.equals(currentFilename)) {
                            // switch to the loaded map, merging in the current entries
                            switchCache(filename, true);

                            // Only a load for currentFilename is adopted; otherwise
                            // loadingFilename is left as it is. switchCache with merge set adopts
                            // the map registered under the name and merges the previous current
                            // map into it when the two differ, and starts another load if none is
                            // registered.
                            if (filename.equals(nextFilename))
                                nextFilename = "";

                            // Marks the merged result as changed so it is written back on a later
                            // save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Only a cancellation for the file being loaded is reported and frees the load guard.
            if ("com.mivorio.dev794332.app980324.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            // In merge mode a missing file is marked so mergeAndDeleteLoad never requests it
            // again. In foreground mode a missing file being loaded produces a generic error and
            // frees the load guard.
            if ("com.mivorio.dev794332.app980324.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found during the loading process
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app980324.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }

            // Errors from merge loads are ignored and not marked, so mergeAndDeleteLoad may
            // request that file again later.
            if ("com.mivorio.dev794332.app980324.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app980324.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every outcome for the pending save clears savingFilename and then starts any queued
     * nextFilename load. Results for other names are ignored. Only SAVED advances lastSaveTime, so
     * a cancelled or failed save leaves hasUnsavedChanges true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app980324.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Marks the index clean; hasUnsavedChanges stays false until a later change
                    // bumps lastChangeTime.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev794332.app980324.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev794332.app980324.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The queued load starts only once no save is in progress.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev794332.app980324.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.mivorio.dev794332.app980324.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of downloads forwarded to AudioCacheUpdater. SAVED runs the autoplay intent
     * and always broadcasts DOWNLOADED; for tracked URIs it also clears the pending entry and
     * steps the counter down. CANCELLED and ERROR only clear tracked URIs and step the counter
     * down, broadcasting nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev794332.app980324.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app980324.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // A tracked URI ends its download here, with the same counter handling as in
                    // FileDownloaderReceiver; an untracked one only gets the broadcast.
                    if (isPending(uri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            if ("com.mivorio.dev794332.app980324.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.KEY");
                // Untracked URIs are ignored, so activeDownloads only drops for downloads this
                // instance is tracking.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev794332.app980324.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev794332.app980324.extra.KEY");
                // Same handling as a cancellation: no error broadcast is sent for updater
                // failures.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences;
     * apply writes to disk in the background, while later reads in the same process already see
     * the value. Empty or null names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for an empty name or when no flag was stored, so unmarked files remain
     * eligible for mergeAndDeleteLoad.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs != null)
            return prefs.getBoolean("notfound_" + filename, false);
        else
            return false;
    }

}
