/*
 * Runs playlist jobs (load from file, expand from resource arrays, save to file) one at a time on
 * the IntentService worker thread, while cancel requests are handled at once in onStartCommand on
 * the main thread. The worker and main thread share the volatile cancelled flag and the current
 * loader and expander, so a cancel can stop whichever job is running. Each step records its status
 * both in the status field and in shared preferences, so other components can poll it with
 * readStatus. Results are announced with local broadcasts. The static loadedPlaylist carries the
 * list from a load to later expand and save jobs, so a load, or setLoadedPlaylist, must come first
 * or those jobs report an error.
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

public class Podcast_1589786680_7682390d71_PlaylistManager extends IntentService {
    /**
     * Namespace for actions and broadcasts; the preferences file name is this string without its
     * trailing dot, and getPrefix exposes it to other classes.
     */
    private static final String PREFIX = "com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.";
    // prefix of the in-intent constants
    private static final String EXTRA_PREFIX = "com.soldedex.andapps21.PlaylistManager.";
    // constants for actions
    private static final String ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE";
    /**
     * Checked in onStartCommand rather than onHandleIntent, so it takes effect while another job
     * is still running on the worker thread.
     */
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // in-intent constants
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * The four resource ID extras name string arrays that the expand job reads and passes to the
     * builder; each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value in milliseconds; 0 turns off the age check, and an intent without this extra uses
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Only honoured together with a non-empty EXTRA_FILENAME, which then names the file the
     * expanded list is saved to.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name that was current when the broadcast was sent.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // constants for broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends with no playlist and no cancel; EXTRA_STATUS then says why.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    // to support canceling an action in progress
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    // shared preferences: contains the status of the last action that was run
    private static final String STATUS_CONTAINER = PREFIX.substring(0, PREFIX.length() - 1);
    // the status key in the preferences
    private static final String STATUS_KEY = "STATUS";
    // the status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // last loaded playlist
    private static Playlist loadedPlaylist;

    // sends the local broadcasts
    private LocalBroadcastManager broadcastManager;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Podcast_1589786680_7682390d71_PlaylistManager() {
        super(Podcast_1589786680_7682390d71_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent to load a playlist.
     *
     * If cached playlist is younger than maxAgeMilliSecs, load it. Else it is not loaded.
     * Just load if maxAgeMilliseconds is 0 (zero).
     *
     * @param context        the context
     * @param playlistName   playlist file name
     * @return the intent to load the name provided
     */
    static Intent createLoadIntent(final Context context, final String playlistName) {
        final Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Podcast_1589786680_7682390d71_PlaylistManager.class);
        // A null or empty name is only rejected later, in onHandleIntent, with status
        // ERROR_LOADING and an error broadcast.
        loadIntent.putExtra(EXTRA_FILENAME, playlistName);

        // a max age of zero disables the age check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate runs before any intent is delivered, so every broadcast helper
        // can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null when the system restarts the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // if playlist is being loaded or expanded, this will cause it to stop
                cancelled = true;

                // set playlist cancelled if it is being loaded
                if (loader != null) {
                    // The loader is cancelled by setting its state directly; loadPlaylist and
                    // onHandleIntent then see it through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // set playlist cancelled if it is being expanded
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which also cancels a loader or expander
                // that is still pending or running.
                this.stopSelf();
            }
        }

        // The superclass queues the intent, so a cancel intent also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // The load branch; loadPlaylist sets the outcome status itself (STALE, FRESH,
            // NOT_FOUND or ERROR_LOADING).
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra(EXTRA_FILENAME);

                // how old may be cached playlist to be be loaded (ms)?
                // 1 day = 24 hours * 60 minutes * 60 seconds * 1000ms = 86,400,000 milliseconds
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // error if a blank name was provided
                if (playlistName == null || "".equals(playlistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                    return;
                }
                final Playlist playlist;
                // Runs on the worker thread and may block while the file is read.
                playlist = loadPlaylist(playlistName, maxAgeMillisecs);

                //check if any actions were canceled
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // The cancel check runs after loading, so a cancel that arrived during the
                    // read overrides a successful result.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistName, null);
                    return;
                }
                // publish the loaded playlist
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored only on success, so a failed load leaves the previous playlist in
                        // place for later expand or save jobs.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, playlistName);
                        // Only the id travels in the broadcast; receivers get the playlist object
                        // through getLoadedPlaylist.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // done with the load
                    return;
                }

                // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Example: a header written two days ago, checked with the default one-day limit,
                // leaves status STALE here.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, playlistName);
                broadcastManager.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the list kept by the last successful load or by setLoadedPlaylist; if
                // there is none, the job fails with ERROR_EXPANDING.
                final Playlist unexpandedList = loadedPlaylist;
                String playlistId = null;
                Playlist expandedList = null;

                if (unexpandedList != null) {
                    playlistId = unexpandedList.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean shouldSaveExpandedList = !"".equals(expandedFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before the builder exists stops the job here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedList.id);
                    return;
                } else if (unexpandedList != null) {
                    // start a builder, initializing from the loaded playlist
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while tracks are being added.
                        expander = new Playlist.PlaylistBuilder(unexpandedList.id,
                                unexpandedList.title);

                        if (expander != null) {
                            // load the arrays
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descrResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The header fields come from the loaded list; only the tracks come
                            // from the resource arrays.
                            expander.description = unexpandedList.description;
                            expander.imageUrl = unexpandedList.imageUrl;
                            expander.author = unexpandedList.author;
                            expander.link = unexpandedList.link;

                            // the builder adds the tracks from the resource arrays
                            expandedList = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // the expansion may have been cancelled
                if (expander != null && expander.isCancelled()) {
                    // addTracks and build may return after a cancel, so the builder is asked again
                    // before its result is used.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedList != null) {
                    // write the status to preferences
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the audio service
                    AudioService.onPlaylistExpanded(unexpandedList);

                    // send message to show new playlist
                    if (expandedList != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded list replaces the loaded one, so a later save job writes
                        // the expanded tracks.
                        loadedPlaylist = expandedList;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (shouldSaveExpandedList) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so after an expand and save the stored status is no longer
                        // EXPANDED.
                        savePlaylist(expandedList, expandedFileName);
                    }
                } else {
                    // Reached when getResources returned null, leaving no expanded list.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever list is currently loaded; a missing list or an empty or null name
                // ends in ERROR_SAVING with an error broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Reads only the header first and compares its timestamp with the age limit; the track body is
     * read only when the header is fresh enough. Returns null when stale, cancelled, failed or
     * missing.
     */
    private Playlist loadPlaylist(final String playlistName, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before the header read, so the time spent reading does not count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();
            loader.readHeader(this, playlistName);

            // playlist may have been canceled while loading
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: a timestamp 90,000,000 ms before now with the default limit of
                // 86,400,000 gives an age over the limit, so the playlist is stale.
                final long age = now - loader.timestamp;

                // stale cached playlist can't be returned
                final boolean stale = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);

                // A timestamp later than now (negative age) is also treated as stale when a limit
                // is set.
                if (stale) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told only about playlists whose body was actually read.
                AudioService.onPlaylistLoaded(playlist);
            } else if (loader.hasFailed()) {
                // If the loader was cancelled but did not fail, the status stays LOADING and null
                // is returned; onHandleIntent then reports the cancel.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // Null when a cancelled loader skipped the read.
            return playlist;
        } catch (FileNotFoundException e) {
            // Caught before IOException, because FileNotFoundException is a subclass and would
            // otherwise be taken by the wider handler.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Validates the list and name, writes through a PlaylistLoader, and broadcasts either
     * PLAYLIST_SAVED or an error.
     */
    private void savePlaylist(final Playlist list, final String fileName) {
        // error if there is nothing to save or no file name
        if (list == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared field so onDestroy sees it; the SAVING status set just before tells
        // onDestroy not to cancel this write.
        loader = new Playlist.PlaylistLoader(list);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // error if file couldn't be written
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached only when the write threw an IOException.
        broadcastError(fileName, null);
    }

    @Override
    public void onDestroy() {
        // a save in progress is not interrupted
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a loader that is pending or running is cancelled; one that has finished is left
            // alone.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // interrupt a running expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // The expander is cancelled whatever the status, unlike the loader.
            expander.cancel();
        }
        super.onDestroy();
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Can be called from any component with a context; the stored value was written by writeStatus
     * as an enum name, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // read the preferences for the status
        SharedPreferences pref = contextWrapper
                .getSharedPreferences(STATUS_CONTAINER, Context.MODE_PRIVATE);

        // Before any job has run, the key is absent and UNKNOWN is returned.
        if (pref != null && pref.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus
                    .valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Reads the persisted status, so a LOADING or EXPANDING value stays in place until the service
     * writes the next status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets callers wait while a file may still be written or a list is being rebuilt.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the field, used in broadcasts, in step with the preference that other components read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        // write the status to preferences
        SharedPreferences pref = getSharedPreferences(STATUS_CONTAINER, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it is sent.
                edit.commit();
            }
        }
    }

    /**
     * Callers set the status just before calling, so the EXTRA_STATUS sent here says which job
     * failed and how; file name and id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Static, so activities can fetch the list whose id arrived in a broadcast without binding to
     * the service.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the list that later expand and save jobs will work on, instead of
     * loading a file.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }
}
