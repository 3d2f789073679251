/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus twice through
 * setStatus: in the volatile field, which the broadcast helpers read, and in private
 * SharedPreferences, which the static isExpanding-style checks read from any ContextWrapper. A
 * successful load or expand stores its result in the static currentPlaylist. Expand and save then
 * work on that playlist, so they depend on an earlier load or on setCurrentPlaylist. A cancel
 * intent is acted on in onStartCommand, which flags the service and stops the active loader or
 * expander while onHandleIntent is still busy.
 */
package com.soldedex.andapps21;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1590134351_9bc330dec7_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so senders and
     * receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME =
        "com.soldedex.andapps21.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
        "com.soldedex.andapps21.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.ERROR";
    /**
     * Preference key under which setStatus stores the status enum's name and from which loadStatus
     * reads it back.
     */
    private static final String STATUS = "STATUS";
    /**
     * Name of the private SharedPreferences file; getPrefix appends a dot to it.
     */
    private static final String PREFERENCES =
        "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager";

    /* the current playlist; only one playlist at a time! */
    private static Playlist currentPlaylist = null;

    /* is the long-running playlist operation cancelled?
     */
    private volatile boolean cancelled;

    /* the status of the most recently run operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* local broadcast manager */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced on every load and save. It is volatile because onStartCommand and onDestroy, which
     * run on the main thread, read it while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set by expandPlaylist and left in place afterwards; the load branch of onHandleIntent also
     * checks its cancelled flag.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public static String getPrefix() {
        return PREFERENCES + ".";
    }

    public Podcast_1590134351_9bc330dec7_PlaylistManager() {
        super("Podcast_1590134351_9bc330dec7_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because every broadcast in this class goes through it, and onCreate runs
        // before any onHandleIntent call.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel running operations when the Service is about to be destroyed.
     */
    @Override
    public void onDestroy() {

        /* cancel the loader unless a save operation is in progress,
         * and cancel the expander if it is active
         */
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // The loader is cancelled by writing its state directly; it is spared while status is
            // SAVING so that a file write is not interrupted.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * These checks read the persisted status rather than the field, so callers need only a context
     * and no reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        // EXPANDING counts here, so isSavingOrExpanding and isLoadingOrExpanding are both true while
        // an expand runs.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check. Intents built without this extra get
     * DateUtils.DAY_IN_MILLIS instead, from onHandleIntent.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Podcast_1590134351_9bc330dec7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * commit() writes synchronously on the worker thread, so the status is
     * stored before any broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit() is synchronous, so a status saved here is already readable by loadStatus when
        // the broadcast that follows arrives.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent. A stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS))) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the header first, to get the timestamp, before reading the body. Returns null on
     * cancel, failure, staleness or IOException. Every one of these except a plain cancel sets a
     * status; success sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist newPlaylist = null;
        PlaylistStatus errorStatus = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return newPlaylist;

        try {
            long now = System.currentTimeMillis();
            playlistLoader.readHeader(this, filename);
            if (playlistLoader.isCancelled() || (playlistLoader.hasFailed())) {
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return newPlaylist;
            }
            // Example: maxAge is DAY_IN_MILLIS (86,400,000) and the header is two days old, so age
            // is 172,800,000 and the load stops as STALE. A timestamp in the future gives a
            // negative age and is also STALE.
            long age = now - playlistLoader.timestamp;
            if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }
            newPlaylist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException e) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING without writing anything.
     * SAVING is set before the write so that onDestroy leaves the loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new loader for writing; this replaces any loader left from a
        // load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Expand the argument playlist, and return the results in a new Playlist instance.
     * @return A new Playlist instance, or null if the expander operation failed.
     * The new playlist is not saved to a file.
     */
    private Playlist expandPlaylist(Playlist playlist,
        int filesResId,
        int titlesResId,
        int descriptionsResId,
        int trackTypesResId)  {

        // Builds a new playlist with the source's id and title, copies its author, description and
        // image URL, and adds tracks from four string-array resources. Ids that default to 0 make
        // getStringArray throw Resources.NotFoundException.
        Playlist newPlaylist = null;
        Resources res = getResources();
        if ((playlist != null) && (res != null)) {
            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                playlistExpander.title = playlist.title;
                playlistExpander.author = playlist.author;
                playlistExpander.description = playlist.description;
                playlistExpander.imageUrl = playlist.imageUrl;
                newPlaylist =
                    playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                    .build();
            }
        }
        return newPlaylist;
    }

    /*
     * Handle the load, expand and save actions and report the results
     * by local broadcast messages.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        Playlist newPlaylist;
        Intent broadcastIntent;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is validated, so isLoadingOrExpanding is
            // already true for the whole branch.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            newPlaylist = null;
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            newPlaylist = loadPlaylist(filename, maxAgeInMilliseconds);
            // Cancellation is checked after loadPlaylist returns. The service flag, the loader's
            // state or the expander's flag turns any result into CANCELLED_LOADING.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (newPlaylist != null) {
                // currentPlaylist is stored before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                Podcast_1590134351_9bc330dec7_PlaylistManager.currentPlaylist = newPlaylist;
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } else {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The broadcast carries what loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }


        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            newPlaylist = null;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
           // The id is captured up front for the error broadcasts, since currentPlaylist may be
           // replaced later in this branch.
           final String currentPlaylistId = currentPlaylist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the flag set still reaches
            // savePlaylist, which reports ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename) ?
                false
                    :
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else if (currentPlaylist != null) {
                newPlaylist =  expandPlaylist(currentPlaylist,
                    filesResId,
                    titlesResId,
                    descriptionsResId,
                    trackTypesResId);
            }

            // The expander can be cancelled from onStartCommand while addTracks runs, so its flag
            // is checked after expandPlaylist returns.
            if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            if (newPlaylist != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the playlist as it was before expansion, because
                // currentPlaylist is replaced only below.
                AudioService.onPlaylistExpanded(currentPlaylist);

                if (newPlaylist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so receivers reading getCurrentPlaylist get
                    // the expanded playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving follows the EXPANDED broadcast and moves the status on to SAVING and then
                // to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When no playlist has been loaded, currentPlaylist is null and savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // already handled in onStartCommand

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker thread is busy with a long load or expand.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // super still queues the cancel intent; it reaches onHandleIntent, which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set before the preferences are written, and broadcastError reads the field, so
     * callers must call setStatus before broadcasting.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS, status);
    }

    /**
     * Static, so other components can read or replace the shared playlist without a service
     * instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends the current status name. The filename and playlist id are added only when non-null, so
     * receivers must allow either one to be missing.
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
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports only the filename; the status is left for receivers to read through loadStatus.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
