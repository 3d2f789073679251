/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other components read through the static
 * accessors. Each action records its progress as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so static helpers such as readStatus can report it without a service
 * instance. Results reach listeners as local broadcasts carrying the filename, the playlist id or
 * the status name. A CANCEL action is handled in onStartCommand on the main thread before it is
 * queued: it sets a flag and cancels the active loader or builder, and onHandleIntent checks for
 * these after its long steps.
 */
package com.soldedex.andapps21;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1590134303_549b1f8990_PlaylistManager extends IntentService
{
    private static final String PREFS_NAME = "com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager";
    private static final String ACTION_PREFIX = "com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.soldedex.andapps21.PlaylistManager";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";           // name of file to load/save playlist to
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";       // resource id of string-array containing list of media files
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";      // resource id of string-array containing list of track titles
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";// resource id of string-array containing list of track descriptions
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID"; // resource id of string-array containing list of track types
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";  // whether to save playlist after expanding
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX =
            "com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    private static final String STATUS = "STATUS";              // SharedPreferences key for current status

    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;   // make volatile since we may be trying to cancel as this is instantiated
    private volatile Playlist.PlaylistBuilder expander;  // make volatile since we may be trying to cancel as this is instantiated
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * which is why it is volatile.
     */
    private volatile boolean cancelled; // cancel operation if true
    /**
     * Static, so it is shared by every instance and by the static accessors; it is replaced by
     * each successful load or expand.
     */
    private static Playlist currentPlaylist; // shared variable
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // also written to SharedPreferences so that it can be read from other components

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Podcast_1590134303_549b1f8990_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist, so the file loads
        // however old it is; an intent without this extra gets the one-day default in
        // onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or the loader was cancelled or
     * failed. Status is set for each case except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        long systemTime;
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can mark it cancelled while
        // readHeader or readPlaylist runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                systemTime = System.currentTimeMillis();
                loader.readHeader(this, filename);
                // A cancelled loader matches neither branch, so the status stays as the caller set
                // it and onHandleIntent reports the cancel.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long fileAge = systemTime - loader.timestamp;
                    // Staleness applies only when maxAgeMillisecs is positive, and a header
                    // timestamp in the future (negative age) also counts as stale. Example: with
                    // the one-day default of 86,400,000 ms, a header written 25 hours earlier
                    // gives an age of 90,000,000 ms, which is over the limit, so STALE is set and
                    // null is returned.
                    if ((maxAgeMillisecs > 0) && ((fileAge < 0L) || (fileAge > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last stored by setStatus from any instance, or UNKNOWN when nothing is
     * stored. In this class the stored string comes only from PlaylistStatus.name(), so valueOf
     * maps it back to the same constant; a name that is not a constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS))
        {
            String statusStr =
                    prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;

    }

    /**
     * Every action constant here begins with this string, ACTION_PREFIX followed by a dot.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX + ".";
    }

    /**
     * Lets other components supply the playlist that the EXPAND and SAVE actions work on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist, then broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty filename or an IOException reaches the end instead, which
     * sets ERROR_SAVING and broadcasts an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The writer is stored in the loader field, which is why onDestroy leaves the loader
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save out of the error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
   }

    /**
     * Updates the in-memory copy used for broadcasts and persists the same value for readStatus.
     * Callers set the status before broadcasting, so EXTRA_STATUS reflects the outcome.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * commit() writes synchronously on the calling thread, so the value is stored before the
     * caller's next step runs.
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell a cancel (CANCELLED_LOADING,
     * CANCELLED_EXPANDING) from a failure. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Podcast_1590134303_549b1f8990_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast_1590134303_549b1f8990_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they work from any component without a service
     * instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * LOADING does not count; only SAVING and EXPANDING do.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper needs this, and IntentService delivers work to onHandleIntent
        // only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is marked cancelled only when the status is not SAVING, because during a save
        // the same field holds the writer.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending() || loader.isRunning())))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending() || expander.isRunning())))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no action, so it is ignored.
        if (intent == null)
        {
            return;
        }
        String action;

        action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action))
        {
            Playlist playlist;

            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load,
            // including the early error exit below.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillisecs = intent
                    .getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
            // A null or empty filename ends here with ERROR_LOADING and an error broadcast holding
            // that filename.
            if (filename == null | "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any of the three cancel signals overrides the result: even a playlist that finished
            // loading is dropped and reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                // notifyPlaylistLoaded also replaces currentPlaylist.
                notifyPlaylistLoaded(filename, playlist);
                return;
            }
            // Not loaded - either stale or error is possible
            Intent notifyIntent = new Intent();
            // EXTRA_STATUS tells receivers why nothing loaded, for example STALE, NOT_FOUND or
            // ERROR_LOADING, as set in loadPlaylist.
            notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra(
                    EXTRA_STATUS, status.name());
            notifyIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notifyIntent);
        }
        else if (
                ACTION_EXPAND_PLAYLIST.equals(action))
                {
                    // Builds a new playlist from the current one and the tracks named in four
                    // string-array resources. With no current playlist it skips to
                    // ERROR_EXPANDING, which is broadcast with neither a filename nor an id.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    Playlist oldPlaylist = currentPlaylist;
                    if (oldPlaylist != null)
                    {
                    String playlistId = oldPlaylist.id;
                    // Get array resource ids
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string. A null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before the build starts stops here and is reported
                    // with the old playlist's id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }

                        if (oldPlaylist != null)
                        {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The new playlist keeps the old id and title, and the lines below
                            // copy the old author, image URL, description and link.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null)
                            {
                                // All four ids are required: a missing extra gives 0, and
                                // getStringArray throws Resources.NotFoundException for it.
                                String[] mediaArray = res.getStringArray(filesResId);
                                String[] titleArray =
                                        res.getStringArray(titlesResId);
                                String[] descriptionArray = res.getStringArray(descriptionsResId);
                                String[] trackTypeArray = res.getStringArray(trackTypesResId);
                                expander.author = oldPlaylist.author;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.link = oldPlaylist.link;
                                playlist = expander.addTracks(mediaArray, titleArray, descriptionArray,
                                        trackTypeArray).build();
                            }
                        }
                    }

                    // The builder may have been cancelled from onStartCommand during the build; in
                    // that case any playlist it built is not used.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the old playlist before notifyPlaylistExpanded
                        // replaces currentPlaylist with the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        notifyPlaylistExpanded(playlist);
                        // The save runs after the EXPANDED broadcast, so listeners see the
                        // expansion even if the save then fails.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                }
        else if (ACTION_SAVE_PLAYLIST.equals(action))
        {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds at this moment; a null playlist or filename ends in
        // ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
        }
    }

    /**
     * Replaces currentPlaylist before broadcasting, so a receiver that calls getCurrentPlaylist
     * gets the new playlist.
     */
    private void notifyPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Publishes the loaded playlist as currentPlaylist before sending PLAYLIST_LOADED with both
     * the filename and the id.
     */
    private void notifyPlaylistLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // CANCEL is handled here on the main thread because onHandleIntent would see it only
            // after the current request finished. The intent is still passed to super, which
            // queues it; onHandleIntent then matches no action and ignores it.
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The service is then destroyed, and onDestroy cancels any loader or builder that
                // is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
