/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. setStatus writes
 * every status change both to the volatile status field and to private shared preferences under
 * the key "STATUS", so other components can poll it through the static readStatus-based helpers
 * without holding the service. A successful load becomes the process-wide current playlist. An
 * expand rebuilds that playlist with tracks read from string-array resources and can save it
 * afterwards. Cancel intents are acted on in onStartCommand on the main thread as they arrive,
 * flagging the loader and builder that the worker thread is using.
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

public class Podcast_1589786514_8519d54384_PlaylistManager extends IntentService {

	// STATUS
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a cancel intent sets this, and nothing shown clears it, so every later load or expand
	 * handled by this service instance ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Loader and builder of the request in progress; volatile because onStartCommand and onDestroy
	 * touch them from the main thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives each service instance and stays reachable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;

	// PREFERENCES
	private static final String PREFS_NAME = "com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager";

	// INTENT ACTIONS
	private static final String ACTION_PREFIX = "com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// INTENT EXTRAS
	private static final String EXTRA_PREFIX = "com.soldedex.andapps21.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// INTENT EXTRAS FOR EXPANSION
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// BROADCAST ACTIONS
	private static final String BROADCAST_PREFIX = "com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";



	public Podcast_1589786514_8519d54384_PlaylistManager() {
		super("Podcast_1589786514_8519d54384_PlaylistManager");
	}

	// INTENT CREATION
	static Intent createLoadIntent(Context startingActivity, String filename) {
		// Explicit intent addressed to this service class, so only this service receives the load
		// request.
		Intent loadIntent = new Intent(ACTION_LOAD, null, startingActivity, Podcast_1589786514_8519d54384_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);

		// a max age of 0 disables the age check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns null unless the file loads and is young enough. Status becomes FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled load writes no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxExpirationPeriodMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the header is read, so time spent reading does not
				// count towards the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					// With a 24 h limit of 86,400,000 ms, a header timestamp 1,000 ms old gives an
					// age of 1,000 and loads as FRESH. A timestamp in the future gives a negative
					// age and is STALE. A limit of 0 or less skips the check.
					if ((maxExpirationPeriodMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxExpirationPeriodMillisecs))) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the new playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than a live field, so it works from any component without
	 * a service reference. Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Any failure, whether a null or empty argument or an IOException from write, falls through to
	 * ERROR_SAVING plus an error broadcast. Success sends the saved broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			// The status must be set before broadcastError, because the error intent reads
			// this.status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first for broadcasts in this instance, then persisted for readers in
	 * other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {

		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the worker thread
				// goes on to its next step.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the final status before calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Reflects the last stored status, which can still be set after the service itself has
		// stopped.
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager; the framework calls onCreate before any intent
		// reaches onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing a save is left alone so the file write is not interrupted. A
		// builder is cancelled whenever it is pending or running.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistBuilder != null)
				&& (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			// Runs on the worker thread. Intents are handled one after another, so a load, an
			// expand and a save never overlap.
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24 h default applies only when the extra is missing; createLoadIntent always
				// supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // defaults to a 24 h expiry

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back.
				if ((cancelRequested) || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist already see the new one.
						Podcast_1589786514_8519d54384_PlaylistManager.setCurrentPlaylist(playlist);

						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(loadedIntent);

					}
					return;

				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;

				if (currentPlaylist != null) {

					playlistId = currentPlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;

					} else if (currentPlaylist != null) {

						Resources res = getResources();
						if (res != null) {

							// The builder reuses the current playlist's id and title, so the
							// expanded playlist keeps the same id as the one it replaces.
							playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

							if (playlistBuilder != null) {

								// read the string arrays from the resources
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// carry over the original playlist's properties
								playlistBuilder.author = currentPlaylist.author;
								playlistBuilder.imageUrl = currentPlaylist.imageUrl;
								playlistBuilder.description = currentPlaylist.description;

								playlistBuilder.link = currentPlaylist.link;

								// Four parallel arrays supply the file, title, description and
								// track type of each new track.
								playlist = playlistBuilder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is passed the playlist as it was before expansion, since
						// the current playlist is only replaced a few lines below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Podcast_1589786514_8519d54384_PlaylistManager.setCurrentPlaylist(playlist);

							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(expandedIntent);

						}

						// The save runs on this same worker thread after the expanded broadcast,
						// moving the status on to SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

				} else {
					// Expansion needs a playlist loaded earlier in this process; without one the
					// error broadcast carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; if none has been loaded or set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// This runs on the main thread even while the worker is busy, so the request in
			// progress is cancelled at once instead of after it finishes. stopSelf then leads to
			// onDestroy, which also cancels any pending loader or builder.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null) playlistBuilder.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, but its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
