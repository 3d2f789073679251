/*
 * Runs playlist loading, expanding and saving as queued background work, handling one intent at a
 * time on the service's worker thread and reporting each outcome through local broadcasts. Each
 * step goes through setStatus, which keeps the current PlaylistStatus both in a field and in
 * shared preferences, so the static helpers can tell whether a load, expand or save is under way
 * without a service instance. A loaded or expanded playlist is held in a static field that
 * outlives the service and feeds later expand and save requests. A cancel request is caught in
 * onStartCommand on the main thread and marks the running loader or builder cancelled; the worker
 * checks those flags once its step returns.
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

public class Podcast_1589786822_2893e26132_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist; set
     * after a successful load or expand, and the source playlist for ACTION_EXPAND and
     * ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Each action and broadcast name below begins with this prefix, written out in full as a
     * literal.
     */
    private static final String ACTION_PREFIX         = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.";
    private static final String ACTION_LOAD           = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND         = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE           = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL         = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_LOADED      = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED  = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED    = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED       = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR       = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys carried by request intents and outgoing broadcasts; KEY_STATUS holds a
     * PlaylistStatus constant name.
     */
    private static final String KEY_MAX_AGE_MILLISECS = "com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String KEY_FILENAME          = "com.soldedex.andapps21.PlaylistManager.extra.FILENAME";
    private static final String KEY_FILES_RES_ID      = "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID     = "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_SAVE_AFTER_EXPANDING = "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS            = "com.soldedex.andapps21.PlaylistManager.extra.STATUS";
    private static final String KEY_PLAYLIST_ID       = "com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME        = "com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager";
    private static final String PREFS_KEY_STATUS  = "STATUS";

    /**
     * Used when a load intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 1 day.

    private LocalBroadcastManager                  broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy touch them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile boolean                       cancelled;
    private volatile Playlist.PlaylistBuilder      expander;
    private volatile Playlist.PlaylistLoader       playlistIo;
    private volatile PlaylistStatus                status;

    public Podcast_1589786822_2893e26132_PlaylistManager() {
        super("Podcast_1589786822_2893e26132_PlaylistManager");

        // Only the in-memory copy starts as UNKNOWN; the preferences keep whatever was last stored
        // until this instance first calls setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check and accept saved data of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1589786822_2893e26132_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, playlistFile);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the header reads cleanly and the data is fresh enough; every
     * other outcome returns null and leaves the reason in status for the NOT_LOADED broadcast. The
     * loader is kept in playlistIo so a cancel can reach it mid-read.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Taken before the header read, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();

                playlistIo.readHeader(this, playlistFile);

                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long dataAgeMillisecs = now - playlistIo.timestamp;

                    // With the default max age of 86,400,000 ms, a timestamp 25 hours old gives
                    // 90,000,000 ms and counts as stale. A timestamp later than now gives a
                    // negative age and is also stale. A max age of 0 or less skips the test.
                    if (maxAgeMillisecs > 0 && (dataAgeMillisecs < 0 || dataAgeMillisecs > maxAgeMillisecs)) {
                        // Saved data is too old.
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = playlistIo.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Works from any context without a running service and returns UNKNOWN when nothing has been
     * stored. The stored string must be a PlaylistStatus constant name, which is what storeStatus
     * writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success sets SAVED and sends the SAVED broadcast. A null playlist, a null or empty file
     * name, or an IOException all end in ERROR_SAVING and an error broadcast carrying that status.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        boolean saved = false;
        if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo == null)
                return;
            try {
                playlistIo.write(this, playlistFile);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFile);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
        }
    }

    /**
     * Must run before broadcastError, which reads this field for its status extra. The field and
     * the preferences are written together, so readStatus sees what the worker sees.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String playlistFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is stored before the worker moves
                // on to its next step.
                editor.commit();
            }
        }
    }

    /**
     * A null file name or a null playlist id is left out of the broadcast.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_STATUS, status.name());
        if (filename != null)
            intent.putExtra(KEY_FILENAME, filename);
        if (id != null)
            intent.putExtra(KEY_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status, so they reflect the latest setStatus of any
     * instance, including one left by a service that stopped mid-step.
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

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, because every outcome broadcast goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so a write
        // is not cut short; a pending or running builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning()))
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An action that matches none of the branches, such as ACTION_CANCEL after onStartCommand
        // passes it on, is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                // A missing extra falls back to one day; createLoadIntent always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked before the result, so a cancel that arrived during the read wins even if
                // a playlist came back.
                if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so receivers calling getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(KEY_FILENAME, filename);
                    broadcast.putExtra(KEY_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);

                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    broadcast.putExtra(KEY_STATUS, status.name());
                    broadcast.putExtra(KEY_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the current playlist from four string-array resources whose ids come
                // from the intent, copying its id, title, description, author and image URL. On
                // success the expanded playlist replaces currentPlaylist and is saved to the given
                // file when autoSave is set.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                    int    filesResId                = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    int    titlesResId               = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    int    descriptionsResId         = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    int    trackTypesResId           = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                    String filename                  = intent.getStringExtra(KEY_FILENAME);
                    // An empty file name turns auto-save off even when the extra asks for it.
                    boolean autoSave                 = !"".equals(filename)
                                                       && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded                = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a cancel request or onDestroy can stop the
                            // build.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files        = res.getStringArray(filesResId);
                                String[] titles       = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes   = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = expander;
                                builder.title       = playlist.title;
                                builder.description = playlist.description;
                                builder.author      = playlist.author;
                                builder.imageUrl    = playlist.imageUrl;

                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled build is reported as CANCELLED_EXPANDING even if build returned
                    // a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(KEY_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // The save runs in the same worker call, so the status moves on from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (autoSave)
                            savePlaylist(expanded, filename);

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // No playlist is current, so there is nothing to expand; the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(KEY_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for each start request, before the intent is queued, so a
        // cancel takes effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistIo != null)
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The cancel intent still passes to super.onStartCommand below; onHandleIntent has
                // no branch for it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
