/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: load reads a
 * file through PlaylistLoader, expand builds a new playlist with PlaylistBuilder from four
 * string-array resources, and save writes the static current playlist. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can query it through readStatus and the is* helpers. Cancel requests are acted on in
 * onStartCommand, which flags the loader or builder that onHandleIntent checks once its work
 * returns.
 */
package com.soldedex.andapps21;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.soldedex.andapps21.Playlist.PlaylistBuilder;
import com.soldedex.andapps21.Playlist.PlaylistLoader;
import com.soldedex.andapps21.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1590133972_56d731435b_PlaylistManager extends IntentService {
	private static final String TAG = "Podcast_1590133972_56d731435b_PlaylistManager";
	private static final String ACTION_LOAD = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.action.CANCEL";

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 * It is never reset, so once set, later load and expand requests handled by this service
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * The last status passed to setStatus; broadcastError and broadcastNotLoaded send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The most recent loader and builder are kept in fields so onStartCommand and onDestroy can
	 * cancel them from another thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives service instances. broadcastLoaded and broadcastExpanded replace it,
	 * expand uses it as the base playlist, and save writes it.
	 */
	private static Playlist currentPlaylist;

	public Podcast_1590133972_56d731435b_PlaylistManager() {
		super(TAG);
	}
	
	/**
	 * A max age of 0L makes loadPlaylist skip the freshness check, whereas an intent without this
	 * extra gets the one-day default.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1590133972_56d731435b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String EXTRA_FILES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.soldedex.andapps21.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.soldedex.andapps21.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_ERROR = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which is used only when a load intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

	private static final String PREFS_NAME = "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	public static String getPrefix() {
		return "com.soldedex.andapps21.Podcast_1590133972_56d731435b.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. storeStatus writes status.name(), which
	 * valueOf maps back to the enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		return status;
	}

	/**
	 * These static helpers read the persisted status rather than the field, so callers outside the
	 * service instance can use them.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without writing. Otherwise the loader field is replaced by one built for writing. A
	 * successful write gives SAVED and a saved broadcast, and an IOException gives ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String savePlaylistFileName) {
		if (playlist == null || savePlaylistFileName == null || "".equals(savePlaylistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, savePlaylistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(savePlaylistFileName);
				} catch (IOException e) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savePlaylistFileName, null);
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone so a loader used for writing is not flagged as
		// cancelled. The builder is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}

		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins even if a playlist was read, in which case no loaded
					// broadcast is sent and currentPlaylist is not replaced. The builder checked
					// here may be left over from an earlier expand in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// The status is FRESH at this point, set by loadPlaylist. broadcastLoaded
						// also makes this playlist current.
						broadcastLoaded(filename, loadedPlaylist);
					} else {
						// This covers STALE, NOT_FOUND and ERROR_LOADING. Receivers tell these
						// apart by EXTRA_STATUS.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// A null base playlist ends in ERROR_EXPANDING with an error broadcast that
				// carries neither a filename nor an id.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					// The caller must supply all four string-array resource ids, because each one
					// is passed to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename. A missing filename passes
					// this test because "".equals(null) is false, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = !"".equals(savePlaylistFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before building returns early without creating a
					// builder.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before tracks are added, so a
							// cancel that arrives mid-build can reach it.
							builder = new PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = builder.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// The cancelled state of the builder is checked before the result, so a build
					// interrupted by cancel reports CANCELLED_EXPANDING rather than success or
					// error.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						// AudioService is given the base playlist, while the broadcast makes the
						// expanded playlist current. The optional save then changes the status to
						// SAVING and then to SAVED or ERROR_SAVING, and sends its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(basePlaylist);
						broadcastExpanded(expandedPlaylist);

						if (savePlaylistAfterExpanding)
							savePlaylist(expandedPlaylist, savePlaylistFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here covers only the time
				// spent reading the extra.
				setStatus(PlaylistStatus.SAVING);

				String savePlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), savePlaylistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls this on the main thread for each start request before queuing it, so
		// a cancel takes effect at once instead of waiting behind queued work. The cancel intent
		// is still passed to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status name is always attached, while the filename and id are attached only when
	 * non-null. Load errors pass the filename and expand errors pass the base playlist id.
	 */
	private void broadcastError(String fileName, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The current playlist is set before sending, so receivers get only the id and must read the
	 * playlist through getCurrentPlaylist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status is kept both in memory for broadcasts and in preferences for the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before setStatus returns.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The header is read first so its timestamp can be checked before the body is read. The method
	 * returns null for stale, failed, cancelled, missing or unreadable files, leaving the reason
	 * in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				final long nowMillis = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = nowMillis - loader.timestamp;
					// With the default max age of 86,400,000 ms, a header written two hours ago
					// has an age of 7,200,000 and loads as FRESH. A timestamp in the future gives
					// a negative age and the file counts as STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) { // file is recent enough
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}
}
