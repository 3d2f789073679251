/*
 * Keeps one current AudioCacheMap of remote audio URIs and their local files, and drives work on
 * it by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater with
 * intents. Those services answer with local broadcasts. Four inner receivers turn each answer into
 * changes to the map, the pending-download set and the foreground count, and into this service's
 * own BROADCAST_* intents. The map for each cache file name lives in the static sCacheMaps
 * registry, which is how startSaver hands a map to the saver by name and how selectCache finds a
 * map again. A save runs when lastChangeTime is newer than lastSaveTime, and onCreate must run
 * before anything that broadcasts.
 */
package com.soldedex.andapps21;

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

import com.soldedex.andapps21.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the methods through the ServiceBinder from onBind or through the ACTION_* intents
 * handled in onStartCommand. After onDestroy cacheMap is null, so the getters fall back to -1,
 * NONE, "", false or CacheItem.empty() and the setters do nothing.
 */
public class AudioCacheService extends Service implements CacheSnapshot {

    /**
     * ACTION_* values are matched in onStartCommand, BROADCAST_* values go out through
     * localBroadcastManager with CATEGORY_DEFAULT, and EXTRA_* names are the keys used in those
     * intents and in the intents sent to the helper services.
     */
    private static final String ACTION_START = "com.soldedex.andapps21.AudioCache.action.START",
            ACTION_SAVE_CACHE = "com.soldedex.andapps21.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE = "com.soldedex.andapps21.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM = "com.soldedex.andapps21.AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD = "com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.soldedex.andapps21.AudioCache.action.DELETE",
            BROADCAST_ALREADY_IN_CACHE = "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_LOADED = "com.soldedex.andapps21.AudioCache.broadcast.LOADED",
            BROADCAST_SAVED = "com.soldedex.andapps21.AudioCache.broadcast.SAVED",
            BROADCAST_DOWNLOADING = "com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_STATUS_CHANGE = "com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_DOWNLOADED = "com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_DELETED = "com.soldedex.andapps21.AudioCache.broadcast.DELETED",
            BROADCAST_CANCELLED = "com.soldedex.andapps21.AudioCache.broadcast.CANCELLED",
            BROADCAST_ERROR = "com.soldedex.andapps21.AudioCache.broadcast.ERROR",
            EXTRA_FILENAME = "com.soldedex.andapps21.extra.FILENAME",
            EXTRA_FILE = "com.soldedex.andapps21.extra.FILE",
            EXTRA_FROM_URI = "com.soldedex.andapps21.extra.FROM_URI",
            EXTRA_TO_PATH = "com.soldedex.andapps21.extra.TO_PATH",
            EXTRA_ERROR_MESSAGE = "com.soldedex.andapps21.extra.ERROR_MESSAGE",
            EXTRA_STATUS = "com.soldedex.andapps21.extra.STATUS",
            EXTRA_ONLY_IF_CHANGED = "com.soldedex.andapps21.extra.ONLY_IF_CHANGED",
            EXTRA_MERGE_AND_DELETE = "com.soldedex.andapps21.extra.MERGE_AND_DELETE",
            EXTRA_AUTOPLAY_INTENT = "com.soldedex.andapps21.extra.AUTOPLAY_INTENT";
    /**
     * Prefixed to a cache file name to form a boolean key in the SharedPreferences file below. For
     * a cache named "songs" the key is "notfound_songs", and while it is true preloadCache skips
     * that name.
     */
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";
    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Static, so maps outlive any single service instance. It is created lazily by
     * registerCacheMap and is null until the first registration, which is why each reader checks
     * it for null. ConcurrentHashMap allows concurrent get, put and remove without outside
     * locking.
     */
    private static Map<String, AudioCacheMap> sCacheMaps;
    /**
     * Assigned in onCreate; every broadcast helper and receiver dereferences it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * savingFileName and loadingFileName hold the name of the save or load in flight, and "" when
     * idle. They stop a second start for the same name and filter out replies for other names.
     * currentFileName names the file that cacheMap belongs to. A non-empty queuedFileName is
     * passed to startLoader once the running save is saved, cancelled or fails.
     */
    private String savingFileName, loadingFileName, currentFileName = "", queuedFileName = "";
    /**
     * Wall-clock milliseconds. saveStartTime is stamped when a save starts and is copied into
     * lastSaveTime when the save is confirmed, so a change made while the save runs stays newer.
     * Example: the save starts at 2000 and a change comes at 2100; SAVED copies 2000, and since
     * 2100 > 2000 the cache still has unsaved changes.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Attached to each map the service selects. A successful deletion becomes a DELETED broadcast;
     * a failed one becomes an ERROR broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                // Item was deleted.
                broadcastDeleted(key, path);
            } else {
                // File couldn't be deleted.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in declaration order, so deleteListener must stay declared above this
     * line or a null listener would be passed. This map has no statusListener yet; onCreate
     * attaches statusForwarder.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second receiver of status changes, called after the broadcast.
     */
    private CacheSnapshot.StatusListener externalListener;
    /**
     * Set as statusListener on every map the service selects. Each status change stamps
     * lastChangeTime, which marks the cache as needing a save. It is then broadcast as
     * STATUS_CHANGE with the status enum name and the item key.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            // Read once into a local so the null check and the call see the same reference, even
            // if the field is reset in between.
            StatusListener listener = externalListener;
            if (listener == null) {
                return;
            }
            listener.onStatusChanged(key, status);
        }
    };
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that raised the foreground notification and have not yet ended. Each end
     * reported for a relevant or pending item decrements it. At zero or below it is clamped to 0,
     * the cache is saved if it changed, and the notification is removed.
     */
    private int foregroundCount;
    /**
     * URIs handed to a downloader and not yet ended; startDownload returns early for these. The
     * set goes back to null, not empty, once the last entry is removed, so null also means nothing
     * is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Capacity passed to every AudioCacheMap this service creates. It is static so the field
     * initializer and package code can use it.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Each call counts one more download. startForeground with the same id replaces the
     * notification on screen, so concurrent downloads share one.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a running instance at hand it saves directly, and only if there are unsaved changes.
     * Otherwise it starts the service with ACTION_SAVE_CACHE and ONLY_IF_CHANGED but no file name,
     * so onStartCommand falls back to currentFileName. A freshly created instance has both
     * timestamps at 0, so it starts no save.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }
        Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(),
                AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }

    /**
     * A null or empty key is ignored. A null map removes the entry; any other map replaces the one
     * stored under the key.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (sCacheMaps == null) {
            sCacheMaps = new ConcurrentHashMap<>();
        }

        // Local copy so the null check and the put or remove use the same reference.
        Map<String, AudioCacheMap> cacheMaps = sCacheMaps;
        if (cacheMaps == null) {
            return;
        }

        if (map != null) {
            cacheMaps.put(key, map);
            return;
        }
        cacheMaps.remove(key);
    }

    /**
     * Flags a cache file name so preloadCache will not try it again. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so a following read already sees
     * true.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(NOT_FOUND_KEY_PREFIX + key, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for map under key. The intent carries only the file name, so the map
     * is registered under that name first. A repeat for the name already being saved is dropped. A
     * different name overwrites savingFileName, so the earlier save's SAVED reply no longer
     * matches and is ignored.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0 || map == null) {
            return;
        }
        if (key.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(key, map);
        intent.putExtra(EXTRA_FILENAME, key);
        savingFileName = key;
        // Stamped before the saver starts, so any change after this moment stays newer than the
        // lastSaveTime this save will set.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService on Android 8.0 and later and startService
        // before that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map registered under key current. If none is registered, a fresh empty map is made
     * current and registered, and the loader is started for key. When the loader reports LOADED,
     * the receiver calls back here with mergeCurrent true; if a different map is then registered
     * under key, the interim map's items are merged into it. Listeners move onto the chosen map in
     * both branches, and mergeCurrent has no effect in the first one.
     */
    private void selectCache(String key, boolean mergeCurrent) {
        AudioCacheMap newCacheMap = findCacheMap(key);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
            cacheMap.statusListener = statusForwarder;
            registerCacheMap(key, cacheMap);
            startLoader(key);
        } else {
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusForwarder;
            if (mergeCurrent && cacheMap != null) {
                // Prevents merging a map into itself when the same map is selected again.
                if (newCacheMap != cacheMap) {
                    newCacheMap.merge(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        currentFileName = key;
    }

    /**
     * Null for a null or empty key, before any map is registered, or when nothing is stored under
     * key.
     */
    public static AudioCacheMap findCacheMap(String key) {
        if (key == null || key.length() <= 0 || sCacheMaps == null) {
            return null;
        }
        return sCacheMaps.get(key);
    }

    /**
     * Writes the current map under currentFileName. startSaver ignores an empty name, so nothing
     * is saved before a file is selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent when startDownload finds the item already stored locally.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Changes and saves are tracked only as timestamps. statusForwarder sets lastChangeTime, and a
     * matching SAVED broadcast sets lastSaveTime to the time that save started. Example: a change
     * at 1000 and the last save at 900 gives true. A save started at 1200 makes it false once it
     * finishes, until the next status change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so later setContentText and setProgress calls change this shared
     * builder. The channel id matches the channel onCreate creates on Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID).setContentTitle(getString(
                            R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveToCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The ArraySet is created on first use; adding a URI that is already present leaves the set
     * unchanged.
     */
    private void trackPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    @Override
    public final int getCacheIndex(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getIndex(fromUri);
        } else {
            return -1;
        }
    }

    public final void setItemPriority(String fromUri, int priority) {
        if (cacheMap != null) {
            cacheMap.setPriority(fromUri, priority);
        }
    }

    public final void setItemPriorityAndStatus(String fromUri, int priority, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setPriorityAndStatus(fromUri, priority, status);
        }
    }

    public final void setItemStatus(String fromUri, CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Downloads without overwrite and without an autoplay PendingIntent.
     */
    public final boolean downloadAudio(String fromUri, boolean autoPlay) {
        return startDownload(fromUri, false, autoPlay, null);
    }

    /**
     * Returns true when the URI is already pending, when its local file already exists, or once
     * FileDownloader has been started. Returns false for a missing map, a null or empty URI, or
     * unavailable storage. Each started download raises foregroundCount by one and joins
     * pendingDownloads, and the end-of-download handlers in the receivers below take it off again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
            boolean autoPlay, PendingIntent autoPlayIntent) {
        // A repeat request neither shows another notification nor counts twice.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        // Checked after the pending test, so a pending URI still returns true when no map is
        // current.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // With overwrite false, an existing local file skips the download. If the recorded file is
        // gone, a new copy is fetched.
        if (!overwrite && cacheMap.hasLocalFile(fromUri)) {
            String toPath = cacheMap.getLocalPath(fromUri);
            File alreadyCachedFile = new File(toPath);
            if (alreadyCachedFile.exists()) {
                cacheMap.setStatus(fromUri, CacheStatus.READY);
                broadcastAlreadyCached(fromUri, toPath);
                return true;
            }
            // Otherwise, continue downloading a new copy of the item.
        }
        // Storage is checked only when a download is needed, so an item already cached can be
        // reported without it.
        if (!StorageUtils.isStorageAvailable()) {
            return false;
        }
        // The notification is shown and counted before the downloader starts, so its end reply has
        // a count to decrement.
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        // Setting QUEUED goes through statusForwarder, so it also stamps lastChangeTime and
        // broadcasts STATUS_CHANGE.
        cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
        File storageDirFile = new File(cacheMap.getDirectory());
        // mkdirs returns false both when the directory already exists and when it can't be
        // created.
        storageDirFile.mkdirs();
        // A fresh path key is assigned before getLocalPath is read below, so the intent carries
        // the new target path rather than an old one.
        String assignedPathKey = cacheMap.newPathKey(fromUri);
        cacheMap.setPathKey(fromUri, assignedPathKey);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getLocalPath(fromUri));
        intent.putExtra("com.soldedex.andapps21.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", autoPlay);
        // Tags the download with the cache file that is current at the start.
        // FileDownloaderReceiver compares it with currentFileName to decide whether the result
        // belongs to this map or must be recorded in another file through AudioCacheUpdater.
        intent.putExtra("com.soldedex.andapps21.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.soldedex.andapps21.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }

        intent.putExtra("com.soldedex.andapps21.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.soldedex.andapps21.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Added after the downloader is started; the isPendingDownload check at the top relies on
        // this entry.
        trackPendingDownload(fromUri);
        return true;
    }

    @Override
    public final CacheStatus getItemStatus(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(fromUri);
        } else {
            return CacheStatus.NONE;
        }
    }

    /**
     * "" when no map is current.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemRetained(String fromUri, boolean isRetained) {
        if (cacheMap != null) {
            cacheMap.setRetained(fromUri, isRetained);
        }
    }

    /**
     * ERROR without a message and with an empty file key, for failures that have no text to
     * report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for key unless that same name is already loading. Clearing a
     * matching queuedFileName stops the saver receiver from starting the same load again after the
     * current save ends.
     */
    final void startLoader(String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        if (key.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, key);
        loadingFileName = key;
        startService(intent);
        if (key.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * ERROR with a message and the key it concerns.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file so the loader receiver can merge it into the current map and delete
     * it. filenameKey must not be null. Names flagged as not found, and the current file, are
     * skipped. loadingFileName is not set here, so this load can run beside a normal load.
     */
    public final void preloadCache(String filenameKey) {
        if (filenameKey.length() > 0) {
            // Caches that were already merged or missing are marked as not found.
            if (filenameKey.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    boolean notFound = sharedPreferences.getBoolean(NOT_FOUND_KEY_PREFIX + filenameKey,
                            false);
                    if (notFound) {
                        return;
                    }
                }
            }

            if (filenameKey.equals(currentFileName)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filenameKey);
            // The loader receiver reads this flag from the loader's replies to choose the
            // merge-and-delete handling.
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    /**
     * Makes filenameKey the current cache file; filenameKey must not be null, and the name already
     * current is a no-op. When no name is current yet, the unnamed map's items are merged into the
     * selected one. Otherwise the current map is registered and saved under its old name, and the
     * new one is selected without merging. With no current map, as after onDestroy, it only
     * selects.
     */
    public final void switchCurrentFile(String filenameKey) {
        if (filenameKey.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filenameKey.equals(currentFileName)) {
                return;
            }

            if (currentFileName == null || currentFileName.length() <= 0) {
                selectCache(filenameKey, true);
                return;
            }
            // Registering first lets the saver find the map by name, and lets a later switch back
            // pick it up from sCacheMaps without another load.
            registerCacheMap(currentFileName, cacheMap);
            saveToCache(currentFileName);
        }
        selectCache(filenameKey, false);
    }

    /**
     * False for a null URI or while nothing is pending.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status changes later, when
     * FileDownloader replies CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheStatus itemStatus = cacheMap.getStatus(fromUri);
        if (itemStatus != CacheStatus.QUEUED && itemStatus != CacheStatus.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.soldedex.andapps21.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.soldedex.andapps21.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.soldedex.andapps21.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Returns true once deletion has started, when the recorded file is already gone, or when the
     * recorded path is empty. Returns false for no map, an empty URI, unavailable storage or no
     * local file. The file is removed on a background task, and the result arrives as DELETED or
     * ERROR.
     */
    public final boolean deleteItem(String fromUri) {
        if (cacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!StorageUtils.isStorageAvailable()) {
            return false;
        }
        if (!cacheMap.hasLocalFile(fromUri)) {
            return false;
        }
        String path = cacheMap.getLocalPath(fromUri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The callback runs later, so it reads the cacheMap field again: the current map
                // may have been switched, or set to null by onDestroy, in the meantime.
                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            AudioCacheMap currentMap = cacheMap;
                            if (currentMap != null) {
                                currentMap.setRetained(fromUri, false);
                                currentMap.setStatus(fromUri, CacheStatus.READY);
                            }
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri,
                                    getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(new String[] {
                        path
                });
            } else {
                // With nothing to delete, the item is reset at once and no DELETED broadcast is
                // sent.
                cacheMap.setRetained(fromUri, false);
                cacheMap.setStatus(fromUri, CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * CacheItem.empty() when no map is current.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public final boolean hasLocalFile(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasLocalFile(fromUri);
        }
        return false;
    }

    public final String getLocalPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(fromUri);
        }
        return "";
    }

    public final String getCacheKey(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getCacheKey(fromUri);
        }
        return "";
    }

    /**
     * LOADED for a cache file name, sent after a normal load or a merge.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * CANCELLED for a load or a save of the given file name.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, key);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * localBroadcastManager is set first because every receiver and broadcast depends on it. On
     * Android 8.0 and later the channel must exist before any notification is posted on it. The
     * null checks keep each receiver from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String desc = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, desc,
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map. This check also replaces the shared EMPTY
        // instance, so statusForwarder is not attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getMaxCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusForwarder;
        // Contains broadcasts like status downloading, error, cancelled and downloaded.
        if (downloaderReceiver == null) {
            // DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR from FileDownloader, handled
            // by FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // SAVED, CANCELLED and ERROR from AudioCacheSaver.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.soldedex.andapps21.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts as "" so the service is idle for saving; loadingFileName below is set the
                // same way.
                savingFileName = "";
            }
        }
        // LOADED, FILE_NOT_FOUND, CANCELLED and ERROR from AudioCacheLoader.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.soldedex.andapps21.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.soldedex.andapps21.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // The updater's replies for downloads recorded in cache files other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.soldedex.andapps21.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no reply reaches a destroyed service. savingFileName is
     * cleared before saveIfChanged, so a save already in flight for the same name does not block
     * this final one, whose reply is no longer received. Listeners are detached because the map
     * can stay in the static sCacheMaps and would otherwise call back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Expects a non-null intent with an action. START_NOT_STICKY means the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Without a name the current file is used. If that is empty too, startSaver gets a
            // null or empty name and saves nothing.
            String filenameKey = intent.getStringExtra(EXTRA_FILENAME);
            if (filenameKey == null || filenameKey.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filenameKey = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged) {
                if (hasUnsavedChanges()) {
                    // Whatever name is given, the map written is the current cacheMap.
                    saveToCache(filenameKey);
                }
            } else {
                saveToCache(filenameKey);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as the save; startLoader ignores an empty name.
            String filenameKey = intent.getStringExtra(EXTRA_FILENAME);
            if (filenameKey == null || filenameKey.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filenameKey = currentFileName;
                }
            }
            startLoader(filenameKey);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The extras map one to one onto startDownload, so an intent request and a direct call
            // behave alike.
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean isOverwrite = intent.getBooleanExtra("com.soldedex.andapps21.extra.OVERWRITE", false);
            boolean isAutoPlay = intent.getBooleanExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, isOverwrite, isAutoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Replies from FileDownloader. An item is relevant when its download was tagged with the
     * current cache file. A reply for another file is still applied when the URI is in the current
     * map. Otherwise it is ignored, except DOWNLOADED, which is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String extraFilename = intent.getStringExtra("com.soldedex.andapps21.extra.AUDIO_CACHE_FILENAME");
            boolean isRelevant = extraFilename != null && extraFilename.equals(currentFileName);
            if ("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Marks the item as downloading and passes the news on.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isRelevant && !cacheMap.contains(fromUri)) {
                    return;
                }
                String path = intent.getStringExtra(EXTRA_TO_PATH);
                cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
                // Records the URI as pending even when this instance did not start the download,
                // so the reply that ends it goes through the pending bookkeeping.
                trackPendingDownload(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadingIntent.putExtra(EXTRA_TO_PATH, path);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            } else if ("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isRelevant || cacheMap.contains(fromUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // Marks the downloaded file as retained and the item as DOWNLOADED.
                    cacheMap.setRetained(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean isAutoPlay = intent.getBooleanExtra(
                            "com.soldedex.andapps21.extra.AUTOPLAY", false);
                    if (isAutoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(
                                AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which is
                                // caught so the rest of the bookkeeping still runs.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Worked out before the entry is removed below, since isPendingDownload reads
                    // that set.
                    int count = isRelevant || isPendingDownload(fromUri) ? 1 : 0;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    // stopForeground(true) also removes the download notification once the last
                    // counted download ends.
                    if (count != 0) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The item belongs to another cache file, so let the updater record it there.
                if (!isRelevant) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    if (extraFilename == null || extraFilename.length() <= 0) {
                        return;
                    }
                    if (fromUri == null || fromUri.length() <= 0) {
                        return;
                    }
                    if (path == null || path.length() <= 0) {
                        return;
                    }
                    Intent updaterIntent = new Intent();
                    updaterIntent.setAction("com.soldedex.andapps21.AudioCacheUpdater.action.SET_DOWNLOADED");
                    updaterIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.soldedex.andapps21.extra.AUDIO_CACHE_FILENAME", extraFilename);
                    updaterIntent.putExtra("com.soldedex.andapps21.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.soldedex.andapps21.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            } else if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Updates the download notification.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isRelevant && !cacheMap.contains(fromUri)) {
                    return;
                }
                // Missing extras give 0. The casts to int wrap for sizes above Integer.MAX_VALUE
                // bytes.
                long progressBytes = intent.getLongExtra(
                        "com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra(
                        "com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // The text is the last path segment, so "/cache/a1.mp3" becomes "a1.mp3". A path
                // with neither '/' nor '\\' is shown whole.
                String contentText = "";
                if (toPath != null) {
                    contentText = toPath;
                    int slashPosition = contentText.lastIndexOf('/');
                    if (slashPosition < 0) {
                        slashPosition = contentText.lastIndexOf('\\');
                    }
                    if (slashPosition >= 0) {
                        contentText = contentText.substring(slashPosition + 1);
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(contentText).setProgress((int) totalBytes, (int) progressBytes,
                                false).build();
                // Posting under the foreground id updates the notification already shown by
                // startForeground.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isRelevant && !cacheMap.contains(fromUri)) {
                    return;
                }

                // The status is set before the pending check, but only a relevant or pending item
                // releases a foreground count.
                cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
                if (isRelevant || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isRelevant && !cacheMap.contains(fromUri)) {
                    return;
                }
                cacheMap.setStatus(fromUri, CacheStatus.ERROR);
                // A supplied message is forwarded without a file key; otherwise a generic ERROR is
                // sent.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                if (isRelevant || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheLoader, both for normal loads started by startLoader and for merge
     * loads started by preloadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Merge path. Example: with "main" current, a preload of "old" returns. The map
                // loaded under "old" receives main's items, becomes current and is registered
                // under "main". The "old" file is then deleted, flagged not found and dropped from
                // sCacheMaps. lastChangeTime is stamped so the next save writes the merged map as
                // "main". A key equal to the current file, or with no registered map, is ignored.
                boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (isMergeAndDelete) {
                    if (key != null && key.length() > 0 && !key.equals(currentFileName)) {
                        AudioCacheMap newMap = findCacheMap(key);
                        if (newMap != null) {
                            if (newMap != null) {
                                newMap.deleteListener = AudioCacheService.this.deleteListener;
                                newMap.statusListener = AudioCacheService.this.statusForwarder;
                                if (newMap != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null) {
                                        newMap.merge(AudioCacheService.this.cacheMap);
                                    }
                                }
                                AudioCacheService.this.cacheMap = newMap;
                                registerCacheMap(AudioCacheService.this.currentFileName,
                                        AudioCacheService.this.cacheMap);
                            }
                            // Delete the merged cache file.
                            final File mapStore = getFileStreamPath(key);
                            final String path = mapStore.getAbsolutePath();
                            if (mapStore.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                    }
                                }).execute(new String[] {
                                        path
                                });
                            }
                            markNotFound(AudioCacheService.this, key);
                            if (key != null) {
                                if (key.length() > 0 && AudioCacheService.sCacheMaps != null) {
                                    AudioCacheService.sCacheMaps.remove(key);
                                }
                            }
                        } else {
                            // The loaded map is not registered.
                            key = "";
                        }
                    } else {
                        // The key is the current cache file.
                        key = "";
                    }
                    if (key != null && key.length() > 0) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                    }
                    return;
                }
                // A normal load is applied only if its file is still current, so results for a
                // file the service has switched away from are dropped. selectCache with merge
                // keeps items added while the load ran.
                if (key.equals(currentFileName)) {
                    selectCache(key, true);
                    if (key.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    // Stamped so the loaded map counts as changed and is saved later.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(key);
                    loadingFileName = "";
                }
            } else if ("com.soldedex.andapps21.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight is reported; its name is cleared so the same file can be
                // loaded again.
                String filenameKey = intent.getStringExtra(EXTRA_FILENAME);
                if (filenameKey != null && filenameKey.equals(loadingFileName)) {
                    broadcastCancelled(filenameKey);
                    loadingFileName = "";
                }
            } else if ("com.soldedex.andapps21.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filenameKey = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge file is flagged so preloadCache skips it from then on. A missing
                // file in a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filenameKey);
                } else {
                    if (filenameKey != null && filenameKey.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filenameKey = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge-load errors are not reported; a normal load's error is broadcast and its
                // name is cleared.
                if (!mergeAndDelete) {
                    if (filenameKey != null && filenameKey.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater, which records downloads in a cache file other than the
     * current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String extraKey = intent.getStringExtra("com.soldedex.andapps21.extra.KEY");
                if (extraKey == null || extraKey.length() <= 0) {
                    return;
                }
                String extraPath = intent.getStringExtra("com.soldedex.andapps21.extra.PATH");
                boolean isAutoPlay = intent.getBooleanExtra(
                        "com.soldedex.andapps21.extra.AUTOPLAY", false);
                if (isAutoPlay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra(
                            AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A pending download releases its foreground count here; either way clients get a
                // DOWNLOADED broadcast.
                if (isPendingDownload(extraKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(extraKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(extraKey, extraPath);
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(extraKey, extraPath);
                }
            } else if ("com.soldedex.andapps21.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only ends the pending entry and its foreground count; no
                // broadcast is sent.
                String extraKey = intent.getStringExtra("com.soldedex.andapps21.extra.KEY");
                if (extraKey == null || extraKey.length() <= 0) {
                    return;
                }
                if (isPendingDownload(extraKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(extraKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one, with no ERROR broadcast.
                String extraKey = intent.getStringExtra("com.soldedex.andapps21.extra.KEY");
                if (extraKey == null || extraKey.length() <= 0) {
                    return;
                }
                if (isPendingDownload(extraKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(extraKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Replies from AudioCacheSaver; only replies for the name in savingFileName are handled. Each
     * handled outcome frees savingFileName and then starts any queued load, so a queued load waits
     * for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filenameKey = intent.getStringExtra(EXTRA_FILENAME);
                if (filenameKey == null || !filenameKey.equals(savingFileName)) {
                    return;
                }
                // Uses the start time rather than now, so changes made during the save keep the
                // cache marked unsaved.
                lastSaveTime = saveStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filenameKey);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            } else if ("com.soldedex.andapps21.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filenameKey = intent.getStringExtra(EXTRA_FILENAME);
                if (filenameKey != null && filenameKey.equals(savingFileName)) {
                    broadcastCancelled(filenameKey);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
}
