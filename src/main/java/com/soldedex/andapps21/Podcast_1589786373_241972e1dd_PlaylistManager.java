/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and takes
 * cancel requests on the main thread. Each step records its progress with setStatus, which keeps
 * it in a field for broadcasts and commits it to shared preferences so the static readStatus
 * helpers can answer without a service instance. The static currentPlaylist ties the requests
 * together: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. Outcomes go out as
 * local broadcasts, so onCreate must have set the broadcaster before any request is handled.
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

public class Podcast_1589786373_241972e1dd_PlaylistManager extends IntentService {

    /**
     * Private request actions matched in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.action.CANCEL";

    // A local broadcast telling that a playlist was loaded. The filename and the playlist id are available as extras.
    static final String ACTION_PLAYLIST_LOADED = "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // A local broadcast telling that a playlist was not loaded. The status explaining why the playlist was not loaded can be found in an extra.
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // A local broadcast telling that a playlist was expanded. The id of the expanded playlist is available as an extra.
    static final String ACTION_PLAYLIST_EXPANDED = "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // A local broadcast telling that a playlist was saved. The saved file is available as an extra.
    static final String ACTION_PLAYLIST_SAVED = "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // A local broadcast telling that there was an error. The status is available as an extra. This can happen
    // when loading, expanding or saving a playlist
    static final String ACTION_ERROR = "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.broadcast.ERROR";

    /**
     * Request extras read by onHandleIntent; the four *_RES_ID extras name string-array resources
     * that EXPAND turns into tracks.
     */
    private static final String EXTRA_FILENAME = "com.soldedex.andapps21.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The status sent with ACTION_PLAYLIST_NOT_LOADED and ACTION_ERROR. Will be the name of one of the values of
    // PlaylistStatus.
    static final String EXTRA_STATUS = "com.soldedex.andapps21.PlaylistManager.extra.STATUS";

    // The id of the loaded or expanded playlist, or of the playlist an error refers to.
    static final String EXTRA_PLAYLIST_ID = "com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * When absent, a LOAD falls back to DEFAULT_MAX_AGE_MILLISECS; a value of 0 or less turns the
     * age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Aliases used as the readStatus default and as the onDestroy guard that spares a running
     * save.
     */
    static final PlaylistStatus STATUS_UNKNOWN = PlaylistStatus.UNKNOWN;
    static final PlaylistStatus STATUS_SAVING = PlaylistStatus.SAVING;

    /**
     * Written on the worker thread through setStatus and read on the main thread in onDestroy,
     * hence volatile; broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Set on the main thread by onStartCommand and polled by the worker between steps of LOAD and
     * EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the loader or expander that the
     * worker is running; the loader also does the writing for saves.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static so the playlist outlives one service instance and is shared by LOAD, EXPAND, SAVE and
     * the static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast_1589786373_241972e1dd_PlaylistManager() {
        super("Podcast_1589786373_241972e1dd_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so the loaded playlist is accepted however old its header timestamp
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1589786373_241972e1dd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // No limit to the maximum age of the playlist is imposed
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The header is read first so the playlist's age can be checked before the whole file is read.
     * Returns null when the playlist is stale, not found, unreadable, or the header read was
     * cancelled or failed. A failed header read sets ERROR_LOADING; a cancel leaves the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before reading so a cancel arriving on the main thread can mark this
        // loader cancelled mid-read.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null)
            return playlist;

        try {
            // The clock is read before the header. For example, with now at 100,000,000, a header
            // timestamp of 10,000,000 and the one-day default, age is 90,000,000, which exceeds
            // 86,400,000, so the playlist is STALE.
            long timeStamp = System.currentTimeMillis();
            playlistLoader.readHeader(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long age = timeStamp - playlistLoader.timestamp;

                // A negative age, meaning a header timestamp later than now, also counts as stale
                // when a limit is set.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent decides
                    // whether to broadcast it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.hasFailed()) {
                // A cancelled read reaches neither branch, so the status stays LOADING and
                // onHandleIntent reports the cancel.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status that writeStatus committed under "STATUS", giving UNKNOWN when the key has
     * never been written. valueOf throws if the stored string is not a PlaylistStatus constant
     * name; writeStatus only stores name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = STATUS_UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String status = preferences.getString("STATUS", /*default*/PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    public static String getPreferencesName() {
        return "com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that the next EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast. On success the status becomes SAVED and the filename is broadcast; an
     * IOException also falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Because the status is SAVING at this point, onDestroy leaves this loader alone and
            // the write is not cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
                return;

            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preference in step; broadcasts read the field, and the static
     * helpers read the preference.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is current before the caller goes on to
     * broadcast.
     */
    private void writeStatus(String preference, PlaylistStatus _status) {
        SharedPreferences preferences = getSharedPreferences("com.soldedex.andapps21.Podcast_1589786373_241972e1dd.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preference, _status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the name of the current status field, so callers set the error status first; a null
     * filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three isX helpers compare the persisted status, so any component holding a
     * ContextWrapper can ask without binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this instance, so it must be set before onHandleIntent runs.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader's state is not changed, so an ongoing write is allowed to run
        // on; a pending or running load is cancelled. The expander is cancelled whatever the
        // status.
        if (status != STATUS_SAVING && this.playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers one intent at a time on the worker, so only one load, expand or save
     * runs at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename is rejected before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A load request may be interrupted via a cancel intent (onStartCommand) or because the loader
                // or the expander was cancelled
                boolean interrupted = cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled());

                // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
                // or ERROR_LOADING.
                if (!interrupted && playlist == null) {
                    // Sent when loading produced nothing and nobody cancelled.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                }
                // A cancel wins even if a playlist was read: CANCELLED_LOADING is reported and
                // currentPlaylist is not replaced, although AudioService may already have been
                // told about the playlist.
                if (interrupted) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the playlist whose id it was sent.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                // Set first so that isExpanding and isSavingOrExpanding report true throughout the
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion works on one playlist even if the
                // static field is reassigned meanwhile.
                Playlist inputPlaylist = currentPlaylist;

                if (inputPlaylist != null) {
                    String playlistId = inputPlaylist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The extra defaults to false. A null filename passes the empty-string test,
                    // and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that came before expansion starts is reported against the input
                    // playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder starts from the input playlist's id and title, so the
                            // expanded playlist keeps the id that receivers already hold.
                            this.playlistExpander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);

                            if (playlistExpander != null) {
                                // The four arrays are read from the resource ids in the request
                                // and passed together to addTracks.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the playlist's own properties over to the expanded playlist
                                Playlist.PlaylistBuilder builder = this.playlistExpander;
                                builder.author = inputPlaylist.author;
                                builder.imageUrl = inputPlaylist.imageUrl;
                                builder.description = inputPlaylist.description;
                                builder.link = inputPlaylist.link;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during building discards the result and reports
                    // CANCELLED_EXPANDING, even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // Order matters: AudioService is told first, then currentPlaylist is
                        // replaced and EXPANDED is broadcast, and only then is the optional save
                        // run. Receivers therefore see EXPANDED before either SAVED or ERROR.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(inputPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                    // The builder or resources gave no playlist, so the error carries the input
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // There was no current playlist to expand, so the error carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and a null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the worker's loader
     * or expander while the worker is still busy. It sets the shared flag, marks both objects
     * cancelled and asks the service to stop, which leads to onDestroy. The cancel intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
