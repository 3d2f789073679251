/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. The steps share the static
 * currentPlaylist: a successful load sets it, expand needs it to be non-null and replaces it with
 * the expanded copy, and save writes it to a file. Each status change is written to
 * SharedPreferences, so the static isLoadingOrExpanding-style checks can read it from any Context.
 * Cancel intents act in onStartCommand on the main thread by setting flags and cancelling the
 * loader or builder, which the worker checks after its blocking calls.
 */
package com.soldedex.andapps21;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1590133909_59ab7c81c7_PlaylistManager extends IntentService {
private static final String PREFIX = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.";
/**
 * Name of the SharedPreferences file whose single KEY_STATUS entry holds the last PlaylistStatus
 * name written by setStatus.
 */
private static final String PREFS_NAME = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager";
static final String ACTION_LOAD = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.action.LOAD";
public static final String ACTION_EXPAND = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.action.EXPAND";
public static final String ACTION_SAVE = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.action.SAVE";
public static final String ACTION_CANCEL = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.action.CANCEL";
public static final String BROADCAST_PLAYLIST_LOADED = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
public static final String BROADCAST_PLAYLIST_EXPANDED = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
public static final String BROADCAST_PLAYLIST_SAVED = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_SAVED";
public static final String BROADCAST_ERROR = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.ERROR";
public static final String EXTRA_FILES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_FILENAME = "com.soldedex.andapps21.PlaylistManager.extra.FILENAME";
public static final String EXTRA_PLAYLIST_ID = "com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID";
public static final String EXTRA_STATUS = "com.soldedex.andapps21.PlaylistManager.extra.STATUS";
/**
 * Zero or less means any saved age is accepted; when the extra is absent, onHandleIntent uses
 * 86400000 ms, that is 24 hours.
 */
public static final String EXTRA_MAX_AGE_MILLISECS = "com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String KEY_STATUS = "STATUS";
private LocalBroadcastManager broadcastManager;
/**
 * These four fields are volatile because onStartCommand and onDestroy write them on the main
 * thread while onHandleIntent reads them on the worker thread.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistBuilder builder;
private volatile PlaylistStatus status;
private volatile boolean cancelled;
/**
 * Static so the playlist stays available after the service stops once its queue is empty; expand
 * and save read it from here rather than from the intent.
 */
private static Playlist currentPlaylist;

public Podcast_1590133909_59ab7c81c7_PlaylistManager() {
    super("Podcast_1590133909_59ab7c81c7_PlaylistManager");
    // UNKNOWN is held only in memory until the first setStatus call stores a value.
    status = PlaylistStatus.UNKNOWN;
}

static Intent newLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1590133909_59ab7c81c7_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
}

@Override
public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
    // The loader is left alone while SAVING because it is then the writer from savePlaylist;
    // otherwise a running or pending read is marked CANCELLED directly through its state field.
    if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (!(this.builder == null || (!this.builder.isRunning() && !this.builder.isPending()))) {
        this.builder.cancel();
    }
    super.onDestroy();
}

public static String getPrefix() {
    return PREFIX;
}

@Override
protected void onHandleIntent(Intent intent) {
    if (intent != null) {
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Only a missing extra gets the default; newLoadIntent always puts 0L, which disables
            // the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty name fails before any file access; broadcastError then includes the
            // name only if it is non-null.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after loadPlaylist returns, so a playlist read just
                // before the cancel is dropped and currentPlaylist keeps its old value, even
                // though AudioService was already told in loadPlaylist.
                boolean cancelledLoading = this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.builder != null && this.builder.isCancelled());
                if (cancelledLoading) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loadedPlaylist != null) {
                    broadcastLoaded(loadedPlaylist, fileName);
                } else {
                    // With no cancel and no playlist, EXTRA_STATUS carries whatever loadPlaylist
                    // left. That is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Reads the static once, so a setCurrentPlaylist call from another thread during the
            // build does not change the source used here.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                Playlist playlist;
                String playlistId = source.id;
                // A missing resource id extra leaves 0, which getStringArray cannot resolve, so
                // callers must supply all four arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off here, while a null name passes this check and
                // later makes savePlaylist report ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The flag is set only by a cancel intent handled in onStartCommand; the return
                // skips the build and every later broadcast.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field before building so that
                        // onStartCommand or onDestroy can cancel it while addTracks is running.
                        this.builder = new Playlist.PlaylistBuilder(source.id, source.title);
                        if (this.builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder playlistBuilder = this.builder;
                            // Header fields are copied from the loaded playlist; only the tracks
                            // come from the four resource arrays.
                            playlistBuilder.author = source.author;
                            playlistBuilder.imageUrl = source.imageUrl;
                            playlistBuilder.description = source.description;
                            playlistBuilder.category = source.category;
                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Cancellation wins over the build result, so a cancel during addTracks is
                // reported as CANCELLED_EXPANDING even if build() returned a playlist.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, before currentPlaylist is replaced by
                    // the expanded one two steps later.
                    AudioService.onPlaylistExpanded(source);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the static before the broadcast lets receivers and any later
                        // ACTION_SAVE see the expanded playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving follows the EXPANDED broadcast, so listeners receive
                        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR, and the stored
                        // status moves on to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, fileName);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again only after checking its arguments; a null
            // currentPlaylist or file name ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else {
            // cancelling is handled in onStartCommand
            ACTION_CANCEL.equals(action);
        }
    }
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so cancel reaches a job
    // that is already running on the worker; the intent is still passed to super and later ignored
    // by onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        this.cancelled = true;
        if (this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null) {
            this.builder.cancel();
        }
        stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
}

private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist playlist = null;
    // A new loader per call keeps the field pointing at the read that onStartCommand or onDestroy
    // should cancel.
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.readHeader(this, fileName);
            // If the loader was cancelled without failing, the status stays LOADING here and
            // onHandleIntent reports the cancel.
            if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                long savedAt = this.loader.timestamp;
                long age = currentTimeMillis - savedAt;
                // With maxAge 86400000 and a file saved 90000000 ms ago, age exceeds maxAge and
                // the result is STALE without reading tracks; a timestamp in the future gives a
                // negative age and is also STALE unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = this.loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (this.loader.hasFailed()) {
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
 * Every status change is persisted as well, so getStatus can report progress from any component
 * through SharedPreferences.
 */
private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    storeStatus(KEY_STATUS, playlistStatus);
}

static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) {
        return playlistStatus;
    }
    // valueOf throws for a name that is not a PlaylistStatus constant; storeStatus only ever
    // writes name(), so values this class stored read back.
    return PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
}

private void storeStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
            editor.putString(key, playlistStatus.name());
            // commit writes synchronously on the worker thread, so the stored status is on disk
            // before the broadcast that usually follows.
            editor.commit();
        }
    }
}

private void broadcastLoaded(Playlist playlist, String fileName) {
    if (playlist != null) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees the
        // playlist named by EXTRA_PLAYLIST_ID.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }
}

private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist == null || fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader field now wraps the playlist as a writer; while the status is SAVING, onDestroy
    // does not cancel it.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader != null) {
        try {
            this.loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
}

private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(intent);
}

private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status at the time of the call tells receivers which step failed or was cancelled, as
    // one ERROR action serves all of them.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
        intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
}

static Playlist getCurrentPlaylist() {
    return currentPlaylist;
}

static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
}

static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
}

/**
 * Reads the stored status rather than the field, so it works without a running service instance.
 */
static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
}
}
