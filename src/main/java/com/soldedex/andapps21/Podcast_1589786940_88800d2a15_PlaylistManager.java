/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static query helpers can read it
 * without a service instance. Loading reads a file header first, rejects stale files, then reads
 * the tracks and stores the result in the static current playlist. Expanding builds a new playlist
 * around that current playlist from string-array resources and may save it afterwards, while
 * saving writes the current playlist to a named file. A cancel request is caught in onStartCommand
 * on the main thread, which flags the active loader or builder and stops the service, and the
 * worker checks those flags after each long step.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1589786940_88800d2a15_PlaylistManager extends IntentService {

    /**
     * Names the shared-preferences file that holds the status and starts every action string.
     */
    private static final String PREFIX =
            "com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager";

    /**
     * The added dot means ACTION_BROADCAST becomes PREFIX followed by ".broadcast.".
     */
    public static String getPrefix() { return PREFIX + "."; }

    static final String ACTION_LOAD = PREFIX + ".action.LOAD";

    /**
     * Create and return an intent for loading the specified playlist file.
     *
     * @param context the application context of the intent
     * @param fileName the basename of the file to be loaded without extension
     *
     * @return the newly created intent
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        // The intent names this class as its component, so it is delivered only to this service.
        Intent retval = new Intent(
                ACTION_LOAD,
                null,
                context,
                Podcast_1589786940_88800d2a15_PlaylistManager.class);

        retval.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, so a load built here never ends
        // STALE. An intent without this extra gets the one-day default instead.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retval;
    }

    /**
     * Extras use their own prefix, which is not derived from PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.soldedex.andapps21.PlaylistManager.extra.";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, and the long literals keep the whole product in long
     * arithmetic.
     */
    private static final long MILLISECS_IN_DAY = 24L * 60L * 60L * 1000L;

    private static final long MAX_AGE_MILLISECS = MILLISECS_IN_DAY;

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Attempt to load the specified playlist file and return it if successful.
     *
     * @param fileName the basename of the file to be loaded without extension
     *
     * @return the loaded playlist or null on error or whatever
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Returns null on a cancel, a loader failure, a stale or missing file, or an IOException.
        // A cancel leaves the status as the caller set it; a loader failure sets ERROR_LOADING.
        Playlist retval = null;

        // A new loader for each load means a cancel always reaches the loader of the request now
        // running.
        playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {
            long now = 0;

            try {
                now = System.currentTimeMillis();

                // Try to load the file
                this.playlistLoader.readHeader(this, fileName);

                // Check if playlist loading was cancelled
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (this.playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return retval;
                }

                // Check if playlist is too old
                else {
                    // For example, now 1,000,000 and timestamp 400,000 give an age of 600,000
                    // ms. A negative age means timestamp is later than now.
                    long ageMillisecs = now - this.playlistLoader.timestamp;
                    // With the one-day default, an age of 90,000,000 ms exceeds 86,400,000 and
                    // gives STALE, while an age of 1,000 ms passes. A max age of 0 skips the check
                    // whatever the age.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        // File is from the future or is too old: needs renewal.
                        setStatus(PlaylistStatus.STALE);
                        return retval;
                    }

                    // Attempt to load playlist
                    retval = this.playlistLoader.readPlaylist(this);
                    // FRESH is set only after readPlaylist returns, because a throw from it goes
                    // to the catch blocks instead.
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(retval);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retval;
    }

    /**
     * Reads the status that setStatus last persisted, so callers need no service instance, and
     * gives UNKNOWN when nothing was stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            // The stored string is always a PlaylistStatus name written by persistStatus, so
            // valueOf maps it back to the constant.
            retval = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    static final String ACTION_SAVE = PREFIX + ".action.SAVE";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker changes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance and survives this service being destroyed for as
     * long as the process lives. Load and expand replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist p) { Podcast_1589786940_88800d2a15_PlaylistManager.currentPlaylist = p; }

    static Playlist getCurrentPlaylist() { return Podcast_1589786940_88800d2a15_PlaylistManager.currentPlaylist; }

    /**
     * Set only in onStartCommand on the main thread and read by the worker, so it is volatile.
     */
    private volatile boolean cancelRequested;

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;

        // A null playlist or a null or empty name skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // The save loader takes the playlistLoader field, and onDestroy leaves it alone while
            // the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.write(this, fileName);

                    saved = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // saved is true only when write returned without an IOException.
        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(fileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
        }
    }

    /**
     * Holds the builder of the expand now running so that a cancel from the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

    /**
     * These extras carry string-array resource ids, and each one read in onHandleIntent defaults
     * to 0 when absent.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager broadcaster;

    /**
     * Every broadcast action shares this stem, so a receiver can tell this service's broadcasts
     * apart by their prefix.
     */
    public static final String ACTION_BROADCAST = getPrefix() + "broadcast.";
    public static final String ACTION_ERROR = ACTION_BROADCAST + "ERROR";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST + "PLAYLIST_SAVED";

    /**
     * The same string as EXTRA_PREFIX + "STATUS", written out in full.
     */
    static final String EXTRA_STATUS = "com.soldedex.andapps21.PlaylistManager.extra.STATUS";

    /**
     * Like the two helpers below, this checks the persisted status rather than the instance field,
     * so any component with a context can call it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean retval = false;

        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            retval = true;
        }

        return retval;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean retval = false;

        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            retval = true;
        }

        return retval;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean retval = false;

        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            retval = true;
        }

        return retval;
    }

    static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Podcast_1589786940_88800d2a15_PlaylistManager() {
        super("Podcast_1589786940_88800d2a15_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any onHandleIntent, and every broadcast in
        // this class goes through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a pending or running loader is marked
        // CANCELLED so the worker sees the cancel.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, while buildLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                // If playlist file name is not valid, don't even try.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }

                // Filename valid: attempt to load playlist.
                else {
                    Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);

                    // If loading was cancelled for whatever reason,
                    // don't continue but return early.
                    if (this.cancelRequested
                            || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                    {
                        // An expander left cancelled by an earlier expand also makes this load end
                        // as CANCELLED_LOADING, even though loadPlaylist returned.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);

                        return;
                    }

                    // Continue
                    else if (newPlaylist == null) {
                        // A missing result without a cancel gets its own action, not ACTION_ERROR,
                        // and carries the status that explains it.
                        Intent failIntent = new Intent();
                        failIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        failIntent.putExtra(EXTRA_STATUS, this.status.name());
                        failIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcaster.sendBroadcast(failIntent);
                    } else {
                        if (newPlaylist != null) {
                            // Encapsulate broadcast, should be in another class...
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set static class member.
                            Podcast_1589786940_88800d2a15_PlaylistManager.currentPlaylist = newPlaylist;

                            // currentPlaylist is already set here, so a receiver of this broadcast
                            // can fetch it with getCurrentPlaylist and match it against
                            // EXTRA_PLAYLIST_ID.
                            loadIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            this.broadcaster.sendBroadcast(loadIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding, isLoadingOrExpanding and
                // isSavingOrExpanding all report true until the request ends.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = Podcast_1589786940_88800d2a15_PlaylistManager.currentPlaylist;

                // Without a current playlist there is nothing to expand
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                // The id is kept so that the error broadcasts after building still name the
                // playlist that was to be expanded.
                String playlistToExpandId = playlistToExpand.id;

                Playlist expandedPlaylist = null;

                // Consume intent parameters
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name forces no save whatever the extra says. A null name still reads
                // the extra, and savePlaylist then rejects it with ERROR_SAVING.
                boolean writeAfterExpanding = "".equals(fileName)
                        ? false
                        : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Expanding was cancelled before it started
                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistToExpand.id);

                    return;
                }
                else if (playlistToExpand != null) {
                    // Get resource bundle to retrieve simple string data from resources
                    Resources resources = getResources();

                    // When resources are null, expandedPlaylist stays null and the request ends in
                    // ERROR_EXPANDING below.
                    if (resources != null) {
                        // Expand the current playlist in background
                        this.playlistExpander = new Playlist.PlaylistBuilder(
                                playlistToExpand.id,
                                playlistToExpand.title
                        );

                        // Init playlist expander
                        if (this.playlistExpander != null) {
                            // Get raw data to expand playlist
                            String[] filePaths =
                                    resources.getStringArray(filesResourceId);
                            String[] titles =
                                    resources.getStringArray(titlesResourceId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResourceId);

                            // Prepare playlist expander
                            this.playlistExpander.description = playlistToExpand.description;
                            this.playlistExpander.author = playlistToExpand.author;
                            this.playlistExpander.link = playlistToExpand.link;
                            this.playlistExpander.imageUrl = playlistToExpand.imageUrl;

                            // Expand playlist and build the result
                            expandedPlaylist = this.playlistExpander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Expanding was cancelled while running
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    // The builder can be cancelled from onStartCommand or onDestroy while
                    // addTracks or build runs, and then the result is dropped.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistToExpandId);

                    return;
                }

                // If playlist was expanded successfully
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before currentPlaylist is replaced by the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (expandedPlaylist != null) {
                        // Encapsulate broadcast, should be in another class...
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set static class member.
                        Podcast_1589786940_88800d2a15_PlaylistManager.currentPlaylist = expandedPlaylist;

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        this.broadcaster.sendBroadcast(expandedIntent);
                    }

                    // Saving reuses savePlaylist, so the status moves from EXPANDED to SAVING and
                    // then to SAVED or ERROR_SAVING, after the expanded broadcast has gone out.
                    if (writeAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                }

                // If failed to expand playlist
                else {
                    // Reached when resources were null or build gave no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistToExpandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist the last load or expand left, and savePlaylist rejects a
                // null one.
                Playlist playlistToSave = Podcast_1589786940_88800d2a15_PlaylistManager.currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Better call {@code playlistManager.setStatus(PlaylistStatus.SOMETHING)}:
     * does extra things like storing it in the shared preferences.
     *
     * @param status the new playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field serves onDestroy in this instance, and the persisted copy serves readStatus
        // from other components.
        this.status = status;

        persistStatus(KEY_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent updateIntent = new Intent();
        updateIntent.setAction(ACTION_PLAYLIST_SAVED);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);

        updateIntent.putExtra(EXTRA_FILENAME, fileName);

        this.broadcaster.sendBroadcast(updateIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read at send time, so callers call setStatus before broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is busy with an earlier request.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_CANCEL.equals(action)) {
            // The worker checks this flag after loadPlaylist and before expanding.
            this.cancelRequested = true;

            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // The service stops once the queued intents are handled, and onDestroy runs its own
            // cancel checks.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
