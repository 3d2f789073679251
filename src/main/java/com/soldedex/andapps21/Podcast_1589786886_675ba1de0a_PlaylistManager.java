/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus in the status field and also persists it under "STATUS" in
 * private shared preferences, so static readers such as isLoading can check progress without a
 * service instance. LOAD reads the file header and reads the full playlist only if its timestamp
 * is within the max age; on success it stores the result in the static currentPlaylist and reports
 * through LocalBroadcastManager. EXPAND builds a new playlist from the current one's id and title
 * plus four string-array resources, replaces currentPlaylist, and can then save it. SAVE writes
 * currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main thread, and the
 * worker checks the cancel flags after each long step.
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

public class Podcast_1589786886_675ba1de0a_PlaylistManager extends IntentService
{
	/**
	 * Loader for the most recent load or save; volatile because onStartCommand and onDestroy mark
	 * it cancelled from the main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader   playlistLoader;
	/**
	 * Builder for the most recent expand, kept in a field so a CANCEL intent or onDestroy can
	 * cancel it while it runs.
	 */
	private volatile Playlist.PlaylistBuilder  playlistExpander;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so later requests in the same
	 * service instance also see it.
	 */
	private volatile boolean                   cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it for
	 * their STATUS extra, so setStatus must run before them.
	 */
	private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager              broadcastManager;
	/**
	 * Static so it outlives each service instance and can be read through the static getters;
	 * written on LOAD success, on EXPAND success and by setCurrentPlaylist.
	 */
	private static Playlist                    currentPlaylist;

	public Podcast_1589786886_675ba1de0a_PlaylistManager()
	{
		// This name is given to the IntentService worker thread.
		super("Podcast_1589786886_675ba1de0a_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit. A LOAD
	 * intent without this extra falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The intent names this class explicitly, so onHandleIntent receives it and matches the
		// LOAD action string.
		Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.action.LOAD", null, context, Podcast_1589786886_675ba1de0a_PlaylistManager.class);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
                intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Load the specified playlist as a Playlist object.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Stays null unless the header is fresh and the full read completes, and callers treat
		// null as not loaded.
		Playlist playlist = null;

		// load or reload the playlist

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return playlist;
         }

		try
		{
			// Taken before the header is read, so age is measured from the start of this load.
			long timestamp = System.currentTimeMillis();
			playlistLoader.readHeader(this, filename);

			// only read the playlist if we loaded it without errors

			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed() )
			{
				// Age of the saved playlist, for example a current time of 100000 and a header
				// timestamp of 40000 give 60000 ms.
				long age = timestamp - playlistLoader.timestamp;

				// A maxAge of 0 or less skips the check; otherwise the age must lie in 0..maxAge,
				// so a header timestamp in the future counts as stale, and with one day (86400000
				// ms) an age of 90000000 gives STALE and null.
				if ((maxAge <= 0L) || (age >= 0L && age <= maxAge))
				{
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent stores currentPlaylist and sends
					// the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (playlistLoader.hasFailed()) {
				// If readHeader was cancelled without failing, no status is set here and LOADING
				// stays until onHandleIntent reports the cancel.
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // not finished
		}
		catch (FileNotFoundException e) {
			// A missing file gets its own status, which reaches receivers as the STATUS extra of
			// the not-loaded broadcast.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

    /**
     * Return the current playlist load status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Returned when the preference file has no STATUS entry yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same file name and key as writeStatus, so any component with a ContextWrapper sees the
        // value the service last wrote.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text must be a PlaylistStatus constant name, as writeStatus stores via
            // name(); any other text makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	/**
	 * @return The prefix of this service's actions.
	 */
	public static String getPrefix()
	{
		// The action and broadcast strings in this class start with this prefix; the extra keys do
		// not.
		return "com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.";
	}

    /**
     * Set the current playlist.
     */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code replace the playlist that EXPAND and SAVE act on without going through
		// LOAD.
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to the specified file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// writing, which is where SAVE ends when there is no current playlist.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// While the status is SAVING, onDestroy leaves the loader running so the write is not
			// cut short.
			setStatus(PlaylistStatus.SAVING);

			// save the playlist

			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if ( playlistLoader == null ) {
				return;
			}

			try
			{
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// The SAVED status is persisted before receivers hear of the save.
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Set the status of the load/save operation.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is set first so broadcasts from this instance carry the new status; the
		// preference copy serves the static readers.
		this.status = status;
		writeStatus("STATUS", status);
	}

	/**
	 * Persist the status of a load/save operation with the specified key name.
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		// Must match the file name in readStatus or the static readers never see the status.
		SharedPreferences prefs = getSharedPreferences("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit blocks until the value is written to storage; setStatus is called only
				// from the onHandleIntent worker thread.
				editor.commit();
			}
		} // got shared preferences
	}

	/**
	 * @return True if the current playlist is being expanded, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the persisted status, so it works from any context even when the service is not
		// running.
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the current playlist is being loaded, otherwise false.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// An expand counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * @return True if the current playlist is being saved, otherwise false.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// An expand also counts as saving, so isLoading and isSaving are both true while
		// EXPANDING.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Send broadcast that the playlist was saved successfully.
	 */
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
		// Local broadcasts reach only receivers in this app; broadcastManager is set in onCreate.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast that a playlist operation failed or was aborted.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING.
		broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS", status.name());
		// Absent values are left out rather than put in as null extras.
		if ( filename != null ) broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
		if ( playlistId != null ) broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// onCreate runs before any intent is delivered, so every broadcast path has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is writing (status SAVING) is left alone; a pending or running load is
		// marked cancelled so the checks in loadPlaylist and onHandleIntent see it.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
        }

		super.onDestroy();
	}

	/**
	 * Load, expand, or save playlist and then stop the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored and no status is written.
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is persisted before the filename is checked, so even a request with no
				// filename passes through LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME");
				// A request without this extra gets one day (86400000 ms); createLoadIntent passes
				// 0 for no limit.
				long maxAge = intent.getLongExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // This check runs after loadPlaylist returns, so a cancel flag, or a cancelled
                    // loader or expander, turns the result into CANCELLED_LOADING instead of a
                    // loaded broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else  {
                        // A null result covers stale, not-found, failed and cancelled-header
                        // cases; the STATUS extra tells them apart, for example STALE.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied to a local so the whole expand works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist current = currentPlaylist;
                String playlistId = null;

                if ( current != null )
                {
                    playlistId = current.id;

                    // Each id defaults to 0 when its extra is missing; 0 is not a valid resource
                    // id, so getStringArray then throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME");
                    // Needs the boolean extra and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before the build makes the expand return early without
                    // building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if ( current != null )
                    {
                        Resources resources = getResources();

                        if ( resources != null )
                        {
                            // Stored in the field before addTracks runs so a CANCEL or onDestroy
                            // can cancel it during the build.
                            playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);

                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // The id and title come from the current playlist. Only the
                                // entries come from the resource arrays.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            } // check playlist expander
                        } // check resources
                    }

                    // A cancelled expander is reported as cancelled, not as expanded.
                    if ((playlistExpander != null && playlistExpander.isCancelled()) )
                    {
                        // The cancel check comes before the null check, so a cancelled build is
                        // never reported as an expand error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if ( playlist != null )
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives current, the playlist before expansion, and is
                            // called before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(current);
                            if ( playlist != null )
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers that read
                                // getCurrentPlaylist get the expanded playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving follows the EXPANDED broadcast, so the status moves EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            if ( saveAfter )
                            {
                                // save the expanded playlist to the file
                                savePlaylist(playlist, filename);
                            }
                        } // got a valid expanded playlist
                        else
                        {
                            // Reached when getResources returned null and no build took place.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } // got a valid current playlist
            }
            else if ("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.action.SAVE".equals(action))
            {
                // With no current playlist, savePlaylist moves this straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was sent.
                savePlaylist(currentPlaylist, filename );
            }
            else if ("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        } // got intent
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as the intent is sent, before it is
		// queued, so a cancel takes effect while another request is still being handled.
		if (intent != null && "com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			if (playlistLoader != null) {
				// Sets the state directly, which the loader's isCancelled checks then report.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

			if (playlistExpander != null) {
				playlistExpander.cancel();
            }

			// Stopping the service lets IntentService discard the intents still queued behind the
			// running one.
			stopSelf();
		}

		// The CANCEL intent is still queued like any other; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
