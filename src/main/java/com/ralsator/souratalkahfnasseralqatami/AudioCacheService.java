/*
 * Keeps one live cache map of downloaded audio items, with each item's status, path, flag and
 * index, and hands slow work to worker services: FileDownloader, AudioCacheSaver, AudioCacheLoader
 * and AudioCacheUpdater. The service and the workers talk through intents and local broadcasts.
 * enqueueDownload starts a download and raises a foreground count. The receivers turn each worker
 * broadcast into map updates and rebroadcasts, and lower that count; when it reaches zero, the map
 * is saved if it changed. Maps are also kept in a static registry keyed by cache filename. A map
 * is registered there before the saver is started with only the filename, and
 * openCache/selectCache swap the live map for a registered or newly loaded one. A change counts as
 * unsaved when lastChangeTime is later than lastSaveTime.
 */
package com.ralsator.souratalkahfnasseralqatami;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Acts as the ListDataSource behind its clients, and is reached either by binding or by starting
 * it with one of the ACTION_ intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements ListDataSource {

    /**
     * Registry of maps keyed by cache filename, shared by every instance in the process. It stays
     * null until the first registerCacheMap call and is then a ConcurrentHashMap, so any thread
     * may read and write it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so none of
     * them leave the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the live cacheMap belongs to, or empty before the first openCache.
     * Download broadcasts are compared with it to decide whether they concern the current cache.
     */
    private String currentFilename = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of started downloads whose finish, cancel or error has not yet been handled.
     * decrementForeground clamps it at zero and leaves the foreground state once it gets there.
     */
    private int foregroundCount;
    /**
     * Set to the current time by every status broadcast and by each load or merge;
     * hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only once that same save reports
     * SAVED.
     */
    private long saveStartTime;
    /**
     * File whose save is running, or empty. startSaver refuses a second save of the same name
     * while it is set, and each saver result clears it.
     */
    private String savingFilename;
    /**
     * File whose load is running, or empty. loadFile refuses to start the same load twice while it
     * is set.
     */
    private String loadingFilename;
    /**
     * When non-empty, names a file that the saver receiver loads once the running save ends,
     * whether it succeeded, was cancelled or failed.
     */
    private @Nullable String pendingFilename = "";

    /**
     * Optional second receiver of status changes, called after the local status broadcast has been
     * sent.
     */
    private CacheStatusListener statusListener;
    /**
     * URIs whose download this service started or saw reported as downloading, and whose end has
     * not yet been handled. The set is null whenever it would be empty, so it is read only through
     * isPendingDownload.
     */
    private @Nullable Set<String> pendingDownloads;

    /**
     * Given to every map this service creates or adopts. It turns the result of removing an item's
     * file into a DELETED broadcast, or an error message that carries the path.
     */
    private AudioCacheMap.MapRemovedCallback mapRemovedCallback
            = (uri, path, success) -> {
        if (success) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the instance is constructed, checked again in onCreate and set to null in
     * onDestroy. That last step is why every accessor below checks it for null and returns a
     * neutral value.
     */
    private AudioCacheMap
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapRemovedCallback);

    /**
     * With a live instance, the save happens at once and only if something changed. Otherwise a
     * save intent carrying the only-if-changed flag and no filename starts the service, so
     * onStartCommand falls back to currentFilename.
     */
    static void saveCache(@NonNull Context context, @Nullable AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null,
                    context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveIntent);
        }
    }

    /**
     * Starts a save of the current file only when some change is newer than the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * A null or empty key is ignored, and a null map removes the entry for that key. For example,
     * registerCacheMap("a", null) drops "a", and registerCacheMap("", m) does nothing.
     */
    public static void registerCacheMap(@Nullable String key, @Nullable AudioCacheMap map) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (map != null)
                cacheMaps.put(key, map);
            else
                cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for an empty key, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(@Nullable String key) {
        if (key == null || key.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already running. The map
     * is registered under the filename before the saver starts, because only the filename goes
     * into the intent. saveStartTime is recorded before the start so the SAVED handler can date
     * the save.
     */
    private void startSaver(@Nullable String filename, @Nullable AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename))
            return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCacheMap(filename, map);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on Android O and later, where a background app
        // may not start a service the plain way, and startService on earlier versions.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * The count rises on every call, even when the service is already in the foreground. Calling
     * startForeground again with the same id only replaces the shown notification.
     */
    private void startForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * This accessor and those below pass the call through to the live map. When the map is gone
     * they return an empty string, NONE, CacheItem.empty(), false or -1.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    public final void setItemFlag(@NonNull String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(uri, flag);
        }
    }

    @Override
    public final CacheItem.CacheState getItemStatus(@NonNull String uri) {
        if (cacheMap != null) {
            return cacheMap.getItemStatus(uri);
        }
        return CacheItem.CacheState.NONE;
    }

    public final CacheItem getCacheItem(@NonNull String uri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(@NonNull String uri) {
        if (cacheMap != null) {
            return cacheMap.containsItem(uri);
        }
        return false;
    }

    public final boolean isItemCached(@NonNull String uri) {
        if (cacheMap != null) {
            return cacheMap.isItemCached(uri);
        }
        return false;
    }

    public final String getItemPath(@NonNull String uri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(uri);
        }
        return "";
    }

    public final String getItemHash(@NonNull String uri) {
        if (cacheMap != null) {
            return cacheMap.getItemHash(uri);
        }
        return "";
    }

    @Override
    public final int getCacheIndex(@NonNull String uri) {
        if (cacheMap != null) {
            return cacheMap.getCacheIndex(uri);
        }
        return -1;
    }

    public final void setCacheIndex(@NonNull String uri, int index) {
        if (cacheMap != null) {
            cacheMap.setCacheIndex(uri, index);
        }
    }

    public final void setCacheIndexStatus(@NonNull String uri, int index, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setCacheIndexStatus(uri, index, status);
        }
    }

    public final void setItemStatus(@NonNull String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(uri, status);
        }
    }

    /**
     * Plain download request: a cached copy that exists is reused, and no autoplay PendingIntent
     * is attached.
     */
    public final boolean downloadItem(@NonNull String uri, boolean autoplay) {
        return enqueueDownload(uri, false, autoplay, null);
    }

    /**
     * The ArraySet ignores duplicates, so adding a URI twice still needs only one removal.
     */
    private void addPendingDownload(@NonNull String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The checks run in a fixed order. An already pending URI returns true without a second
     * download. A missing map, an empty URI or no network returns false. A cached item whose file
     * exists is marked READY and answered with an ALREADY_IN_CACHE broadcast. Only after all of
     * these does a real download start.
     */
    public final boolean enqueueDownload(@NonNull String uri, boolean overwrite, boolean autoplay,
                                   @Nullable PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }
        if (cacheMap == null) {
            return false;
        }
        if (uri == null || uri.length() <= 0) {
            return false;
        }
        // overwrite only decides whether this cached-copy shortcut is tried. A cached entry whose
        // file has vanished falls through and is downloaded again.
        if (!overwrite && cacheMap.isItemCached(uri)) {
            String destPath = cacheMap.getItemPath(uri);
            if ((new File(destPath)).exists()) {
                cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(uri, destPath);
                return true;
            }
        }
        // The network is checked after the cache check, so a file already on disk is still served
        // when offline.
        if (!NetworkState.isConnected()) {
            return false;
        }
        // The foreground count is raised only for a download that is started, whose downloader
        // broadcast lowers it again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Entering the foreground before starting the worker keeps the download notification on
        // screen from the start. The progress broadcasts later replace its text.
        startForegroundNotification(notification);
        // Setting QUEUED also fires statusBroadcaster, which marks the map as changed.
        cacheMap.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        (new File(cacheMap.getCacheDirectory())).mkdirs();
        // The item's path is pointed at a fresh temporary path before the worker starts. The
        // intent then reads the same value back from the map.
        String tempPath = cacheMap.generateTempPath(uri);
        cacheMap.setItemPath(uri, tempPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, uri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(uri));
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The cache filename goes with the download, so its broadcasts can be matched to this
        // cache even if another cache file is opened meanwhile.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The downloader is always sent false here, whatever overwrite was passed in.
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
        startService(downloadIntent);
        // Recorded only after the start, so a repeat call for this URI returns true at the first
        // check.
        addPendingDownload(uri);
        return true;
    }

    /**
     * Skips an empty name or a load already running for that name. When the name is the deferred
     * pendingFilename, that is cleared too, so the saver receiver does not load it a second time.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent loadFileIntent = new Intent(this, AudioCacheLoader.class);
        loadFileIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        startService(loadFileIntent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Skips the current file and any file already marked as not found in preferences. filename
     * must not be null, because length() is called on it at once. This load does not set
     * loadingFilename, so it neither blocks a normal load nor is blocked by one. Its result is
     * handled in the merge branch of AudioCacheLoaderReceiver.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() <= 0 || isMarkedNotFound(this, filename)
                || filename.equals(currentFilename)) {
            return;
        }
        Intent loadFileIntent = new Intent(this, AudioCacheLoader.class);
        loadFileIntent.putExtra(EXTRA_FILENAME, filename);
        loadFileIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loadFileIntent);
    }

    /**
     * Four cases. The same name does nothing. A live map with a named file is first registered and
     * saved, then the new file is selected without merging. A live map with no file name yet is
     * merged into the new selection, so items added before any file was opened are kept. No live
     * map selects without merging. For example, the first openCache("a") with currentFilename ""
     * calls selectCache("a", true).
     */
    public final void openCache(String filename) {
        if (filename.length() <= 0)
            return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename != null && currentFilename.length() > 0) {
                persistCurrent();
            } else {
                selectCache(filename, true);
                return;
            }
        }
        selectCache(filename, false);
    }

    /**
     * Registering before the save keeps this map reachable by name after cacheMap is replaced. A
     * later openCache of the same name then reuses it instead of loading from disk.
     */
    private void persistCurrent() {
        AudioCacheService.registerCacheMap(currentFilename, cacheMap);
        saveFile(currentFilename);
    }

    /**
     * For an unknown name, a fresh map is made, optionally filled from the old one, registered and
     * then loaded from its file. For a registered map, the callbacks are attached again, because
     * onDestroy clears them. With changed set, the live map is merged into it before it is
     * adopted. currentFilename changes only after the map has been swapped.
     */
    private void selectCache(String filename, boolean changed) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            AudioCacheMap old = cacheMap;
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapRemovedCallback);
            if (changed && old != null) {
                cacheMap.mergeFrom(old);
            }
            cacheMap.statusListener = statusBroadcaster;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.mapRemovedCallback = mapRemovedCallback;
            map.statusListener = statusBroadcaster;
            if (changed && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Every status change of the live map passes through here. Updating lastChangeTime first is
     * what makes hasPendingChanges true. The status travels as the enum's name, with the item key.
     */
    private CacheStatusListener statusBroadcaster =  (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The pending set and the foreground
     * count are not touched here; the downloader's CANCELLED broadcast settles them.
     */
    public final void cancelDownload(@NonNull String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getItemStatus(uri);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING)
            return;
        Intent cancelIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra(EXTRA_FROM_URI, uri);
        cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        startService(cancelIntent);
    }

    /**
     * Returns false with no map, an empty URI, no network, or an item that is not cached. A cached
     * item returns true at once even though its file is deleted later; the outcome arrives as a
     * DELETED or error broadcast. A cached item with an empty path also returns true, with nothing
     * changed.
     */
    public final boolean deleteItem(@NonNull String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!NetworkState.isConnected())
            return false;
        if (cacheMap.isItemCached(uri)) {
            String path = cacheMap.getItemPath(uri);
            if (path != null && path.length() > 0) {
                if ((new File(path)).exists()) {
                    // The task reports back later. On success the flag is cleared and the status
                    // set to READY before DELETED is broadcast, so listeners see the item as not
                    // cached.
                    new FileDeleteTask(deleted -> {
                        if (deleted) {
                            cacheMap.setItemFlag(uri, false);
                            cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // When the file is already gone, the entry is reset at once and no broadcast
                    // is sent.
                    cacheMap.setItemFlag(uri, false);
                    cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Clamping at zero keeps stray finish broadcasts from driving the count negative. For example,
     * with two downloads running, 2 becomes 1 and then 0. Only the second one saves a changed map
     * and calls stopForeground(true), which also removes the notification.
     */
    private void decrementForeground() {
        if (--foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * The same capacity value is passed to every AudioCacheMap this service creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Each bind gets a new binder wrapping this instance, through which clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets the static cache directory, used by all maps, to an audio folder under the app's cache
     * directory. It also prepares the notification channel and registers the four receivers. The
     * null checks keep a receiver from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.cacheDirectory = new File(getCacheDir(), "audio").getAbsolutePath();
        NetworkState.init(this);
        notificationManager = (NotificationManager) this.getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The "audio_cache" id must match the one
        // used in getNotificationBuilder. Low importance with no lights, vibration or badge keeps
        // the download notice quiet and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The service keeps its own map instead of the shared EMPTY_MAP constant, and only then
        // attaches the status listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), mapRemovedCallback);
        }
        cacheMap.statusListener = statusBroadcaster;

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ralsator.souratalkahfnasseralqatami.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting the name here lets the first save of a file start even if an earlier
                // instance left it set.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ralsator.souratalkahfnasseralqatami.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Resetting the name here lets the first load of a file start even if an earlier
                // instance left it set.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ralsator.souratalkahfnasseralqatami.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ralsator.souratalkahfnasseralqatami.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * The intent and its action are used without a null check. Every branch returns
     * START_NOT_STICKY, so a process killed by the system does not restart the service with a null
     * intent. ACTION_START only makes sure the service is created. Save and load fall back to
     * currentFilename when no filename extra is given. A save with only-if-changed is dropped when
     * nothing newer than the last save exists.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The service is starting, due to a call to startService()
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing is done for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The autoplay PendingIntent is optional and travels unchanged to the downloader.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        // Called when the OS has no memory left for background processes
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // The last client has unbound from this service
        return true;
    }

    /**
     * The receivers are removed first so no worker broadcast reaches a half-torn-down instance.
     * The save comes next while cacheMap still exists. Its map stays in the static registry, so
     * the callbacks are detached to keep that map from pointing back to this destroyed service;
     * selectCache attaches them again when the map is reused.
     */
    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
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
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapRemovedCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The actions this service accepts through onStartCommand. saveCache builds its intent from
     * ACTION_SAVE_CACHE.
     */
    private final static String ACTION_BASE =
            "com.ralsator.souratalkahfnasseralqatami.AudioCache.action.";

    private static final String ACTION_START = ACTION_BASE + "START";

    private static final String ACTION_SAVE_CACHE = ACTION_BASE + "SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = ACTION_BASE + "LOAD_CACHE";
    private static final String ACTION_SET_ITEM = ACTION_BASE + "SET_ITEM";
    private final static String ACTION_DELETE = ACTION_BASE + "DELETE";
    private final static String ACTION_DOWNLOAD = ACTION_BASE + "DOWNLOAD";

    /**
     * Actions of the local broadcasts this service sends to its listeners.
     */
    private final static String BROADCAST_BASE =
            "com.ralsator.souratalkahfnasseralqatami.AudioCache.broadcast.";
    private final static String BROADCAST_STATUS_CHANGE =
            BROADCAST_BASE + "STATUS_CHANGE";
    private final static String BROADCAST_DOWNLOADED =
            BROADCAST_BASE + "DOWNLOADED";
    private final static String BROADCAST_DOWNLOADING =
            BROADCAST_BASE + "DOWNLOADING";
    private final static String BROADCAST_ALREADY_IN_CACHE =
            BROADCAST_BASE + "ALREADY_IN_CACHE";
    private final static String BROADCAST_DELETED =
            BROADCAST_BASE + "DELETED";
    private final static String BROADCAST_ERROR =
            BROADCAST_BASE + "ERROR";
    private final static String BROADCAST_SAVED =
            BROADCAST_BASE + "SAVED";
    private final static String BROADCAST_LOADED =
            BROADCAST_BASE + "LOADED";
    private final static String BROADCAST_CANCELLED =
            BROADCAST_BASE + "CANCELLED";
    /**
     * The same extra keys are used when this service writes worker intents and when its receivers
     * read the workers' broadcasts. Changing one side alone would make those values read as
     * missing.
     */
    private static final String EXTRA_BASE =
            "com.ralsator.souratalkahfnasseralqatami.extra.";
    private static final String EXTRA_TO_PATH = EXTRA_BASE + "TO_PATH";
    private static final String EXTRA_FROM_URI = EXTRA_BASE + "FROM_URI";
    private static final String EXTRA_OVERWRITE = EXTRA_BASE + "OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + "ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = EXTRA_BASE + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE + "AUTOPLAY_INTENT";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = EXTRA_BASE + "TIMESTAMP";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + "TOTAL_BYTES";
    private final static String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private final static String EXTRA_FILE = EXTRA_BASE + "FILE";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_BASE + "MERGE_AND_DELETE";
    private static final String EXTRA_PATH = EXTRA_BASE + "PATH";
    private static final String EXTRA_KEY = EXTRA_BASE + "KEY";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_BASE + "ONLY_IF_CHANGED";

    /**
     * Tells listeners that the file at path, cached for uri, is gone.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a download finishes in the live map or in another cache file, carrying the source
     * URI and the final path.
     */
    final void broadcastDownloaded(@NonNull String uri, @NonNull String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Answers a download request whose file is already on disk, with the existing path.
     */
    private void broadcastAlreadyInCache(@NonNull String uri, @NonNull String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a normal load of the current file and after a successful merge, with the name of
     * the loaded file.
     */
    final void broadcastLoaded(@NonNull String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error for one item: key names the item and message is shown to the user.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error with an empty key and no message. It is used for saver and loader failures, and for
     * download failures that came without a message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built once and then reused, so text and progress set by earlier calls stay on the builder
     * until changed. The notification is ongoing, alerts only once and uses the system download
     * icon.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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
     * Tolerates a null URI and a null set, and returns false for both.
     */
    final boolean isPendingDownload(@NonNull String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Drops the set when it empties, keeping the rule that an empty set is always null.
     */
    private void removePendingDownload(@NonNull String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Preference key prefix. A file named "cache1" is marked under the key notfound_cache1 in the
     * private "AudioCacheService" preferences.
     */
    private static String KEY_NOT_FOUND = "notfound_";

    /**
     * Returns false for an empty name or missing preferences. Otherwise reports whether
     * markNotFound ever stored a mark for this file.
     */
    private static boolean isMarkedNotFound(@NonNull Context context, @Nullable String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref == null) {
            return false;
        }
        return sharedPref.getBoolean(KEY_NOT_FOUND + filename, false);
    }

    /**
     * apply() writes to disk in the background, but the value can be read back at once through the
     * same preferences object.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
            editor.putBoolean(KEY_NOT_FOUND + filename, true);
            editor.apply();
        }
    }

    /**
     * Example: a change at 1000 and a save starting at 1500 give lastSaveTime 1500 on SAVED, so
     * nothing is pending. A further change at 1700, during that save, leaves 1700 > 1500, and the
     * next save-if-changed writes it.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves the live map, whatever file name is given.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Applies a broadcast to the live map when it belongs to the current cache file, or when the
     * live map already holds that URI. isCurrent is worked out once, from the cache filename the
     * download was started with.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Updates the cache items and the download notification from the
         * file downloader's broadcasts.
         *
         * @param context the receiver's context
         * @param intent  the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrent = filename != null && filename.equals(currentFilename);
            switch (action) {
                case "com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.DOWNLOADING":  {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if (fromUri == null || fromUri.length() <= 0)
                        break;
                    if (!isCurrent && !cacheMap.containsItem(fromUri))
                        break;
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding the URI here means its later DOWNLOADED, CANCELLED or ERROR broadcast
                    // will lower the foreground count.
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.DOWNLOADED": {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if (fromUri == null || fromUri.length() <= 0)
                        break;
                    // The flag is set before the status, so the DOWNLOADED status broadcast finds
                    // the item already marked as cached. A cancelled autoplay PendingIntent is
                    // silently skipped.
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be read before removePendingDownload, which would otherwise
                        // make isPendingDownload false and skip the decrement.
                        final boolean decrement = isCurrent || isPendingDownload(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (decrement) {
                            decrementForeground();
                        }
                    }
                    // Runs for every download started under another cache file, even when the live
                    // map was also updated above. The updater gets all of the broadcast's extras
                    // plus the file, key and path, and its result comes back through
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // the download belongs to another cache file, so that file is updated
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.ralsator.souratalkahfnasseralqatami.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.PROGRESS": {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if (fromUri == null || fromUri.length() <= 0)
                        break;
                    if (!isCurrent && !cacheMap.containsItem(fromUri))
                        break;
                    final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path part, split on '/' or else '\\'. For example,
                    // "a/b/c.mp3" gives "c.mp3", and a path with no separator is shown whole.
                    String downloadName = "";
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0)
                            slash = toPath.lastIndexOf('\\');
                        downloadName = slash >= 0 ? toPath.substring(slash + 1) : toPath;
                    }
                    // The byte counts are narrowed to int for setProgress. Missing extras read as
                    // 0, which gives a bar with a maximum of 0.
                    Notification notification = getNotificationBuilder()
                            .setContentText(downloadName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as the foreground notification, so this updates that
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.CANCELLED": {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if (fromUri == null || fromUri.length() <= 0)
                        break;
                    // The status becomes CANCELLED whenever the live map is concerned. The count
                    // is lowered only for current or pending downloads, which matches the cases
                    // where it was raised.
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementForeground();
                        }
                    }
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.FileDownloader.broadcast.ERROR": {
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    if (fromUri == null || fromUri.length() <= 0)
                        break;
                    // A worker's message goes out with the URI. Without one, only the generic
                    // error, which has an empty key, is sent.
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        cacheMap.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcastIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPendingDownload(fromUri)) {
                            removePendingDownload(fromUri);
                            decrementForeground();
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Each result is acted on only if its filename matches the save in progress, so results for
     * other names are ignored. Only SAVED moves lastSaveTime. After a cancel or error the change
     * stays pending, and the next save-if-changed tries again. All three results clear
     * savingFilename and then run any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the results of saving a cache file.
         *
         * @param context the receiver's context
         * @param intent  the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheSaver.broadcast.SAVED": {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename != null && filename.equals(savingFilename)) {
                        // The save counts from when it started, so a change made during the save
                        // stays unsaved and the next only-if-changed save writes it.
                        lastSaveTime = saveStartTime;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        savingFilename = "";
                        // It is cleared here as well, because loadFile keeps it when it returns
                        // early, for example when that file is already loading.
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheSaver.broadcast.CANCELLED": {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheSaver.broadcast.ERROR": {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename != null && filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if (pendingFilename != null && pendingFilename.length() > 0) {
                            loadFile(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles the result of writing a finished download into a cache file other than the current
     * one. Only SAVED sends DOWNLOADED and fires autoplay; every result lowers the count only for
     * a URI that is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles the results of updating another cache file with a finished download.
         *
         * @param context the receiver's context
         * @param intent  the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheUpdater.broadcast.SAVED": {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key == null || key.length() <= 0)
                        break;
                    final String path = intent.getStringExtra(EXTRA_PATH);
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. The pending check only decides whether
                    // the foreground count was raised for this key and must be lowered.
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        decrementForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheUpdater.broadcast.CANCELLED": {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key == null || key.length() <= 0)
                        break;
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementForeground();
                    }
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheUpdater.broadcast.ERROR": {
                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key == null || key.length() <= 0)
                        break;
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        decrementForeground();
                    }
                    break;
                }
            }
        }
    }

    /**
     * A normal load takes effect only for the current file, and only that branch clears
     * loadingFilename. A merge load folds another file into the live data and retires that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles the results of loading a cache file.
         *
         * @param context the receiver's context
         * @param intent  the received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheLoader.broadcast.LOADED":  {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename == null || filename.length() <= 0) {
                        break;
                    }
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // The merge takes place only if a map is registered under the loaded name. The
                    // live map is merged into it and it becomes the live map, registered under
                    // currentFilename, which does not change. The merged file is then deleted from
                    // the app's files directory, marked not found so mergeAndDeleteFile skips it
                    // from then on, and removed from the registry.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.mapRemovedCallback = mapRemovedCallback;
                                    map.statusListener = statusBroadcaster;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    AudioCacheService.registerCacheMap(currentFilename, cacheMap);
                                }
                                File file = getFileStreamPath(filename);
                                final String cachePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(deleted -> {
                                        // the result is not used
                                    }).execute(cachePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marking a change makes the next save-if-changed write the merged
                            // data under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // The loaded map sits in the registry under the current name. With changed
                        // set, any items added to the live map while loading are merged into it,
                        // unless it is already the live map.
                        selectCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheLoader.broadcast.CANCELLED":  {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheLoader.broadcast.FILE_NOT_FOUND": {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // A missing merge source is marked so later mergeAndDeleteFile calls skip it.
                    // A missing file for the running load is reported as a generic error.
                    if (mergeAndDelete) {
                        markNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                    break;
                }
                case "com.ralsator.souratalkahfnasseralqatami.AudioCacheLoader.broadcast.ERROR": {
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // A failed merge leaves both the live map and the marks unchanged, so the same
                    // file can be merged again later.
                    if (mergeAndDelete) {
                        // errors while merging are ignored
                    } else if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                    break;
                }
            }
        }
    }
}
