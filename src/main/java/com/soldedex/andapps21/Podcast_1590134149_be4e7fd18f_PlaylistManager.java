/*
 * Background service that loads, expands and saves a podcast playlist and reports each outcome as
 * a local broadcast. onHandleIntent runs queued intents one at a time on a worker thread: LOAD
 * reads a file into a Playlist, EXPAND rebuilds the current playlist with tracks from four
 * string-array resources and may save it, and SAVE writes the current playlist to a file. The
 * result lives in a static field shared by all instances, and every status change is also written
 * to shared preferences for the static query helpers. CANCEL is acted on in onStartCommand by
 * setting flags the worker checks after its long steps.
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

public class Podcast_1590134149_be4e7fd18f_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for the incoming action strings and for the broadcast actions sent back, such as
	 * PACKAGE_PREFIX + "broadcast.ERROR"; getPackagePrefix exposes it so receivers can build the
	 * same names.
	 */
	private static final String PACKAGE_PREFIX = "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.";
	
	public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.soldedex.andapps21.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extras set on outgoing broadcasts: STATUS holds a PlaylistStatus name, PLAYLIST_ID the
	 * playlist's id.
	 */
	public static final String EXTRA_STATUS = "com.soldedex.andapps21.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Shared-preferences file and key under which setStatus stores the status name, read back by
	 * getStatus.
	 */
	private static final String PREF_GROUP = "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Default maximum playlist age, in milliseconds
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = AlarmManager.INTERVAL_DAY;
	
	/**
	 * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * loader holds the reader during LOAD and the writer during SAVE. These fields are volatile so
     * onStartCommand and onDestroy, on the main thread, see what the worker thread assigned.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by this instance ends
     * as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Playlist last loaded or expanded; static so it outlives a service instance and can be read
     * or replaced by other classes in the package through the static accessors.
     */
    private static Playlist currentPlaylist;

    public Podcast_1590134149_be4e7fd18f_PlaylistManager() {
		super("Podcast_1590134149_be4e7fd18f_PlaylistManager");
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer, so it is left alone and a write in
		// progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; newLoadIntent sends 0, which skips
				// the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a playlist read before CANCEL
					// arrived is discarded and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Playlist loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers can read the new playlist through getCurrentPlaylist.
							Podcast_1590134149_be4e7fd18f_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Playlist not loaded (or stale)
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Kept for the error broadcasts below, which report the id of the playlist
					// being expanded.
					String playlistId = playlist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename passes
					// this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist == null) {
						expandedPlaylist = null;
					} else {
						Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							// Stored in the field before the build so that CANCEL or onDestroy can
							// call cancel on it while tracks are added.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander == null) {
								expandedPlaylist = null;
							} else {
								String [] files = resources.getStringArray(filesResId);
								String [] titles = resources.getStringArray(titlesResId);
								String [] descriptions = resources.getStringArray(descriptionsResId);
								String [] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the current one's id, title, author,
								// category, description and image URL; only its tracks come from
								// the four resource arrays.
								Playlist.PlaylistBuilder builder = expander;
								builder.author = playlist.author;
								builder.category = playlist.category;
								builder.description = playlist.description;
								builder.imageUrl = playlist.imageUrl;
								expandedPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancel during the build wins over any result it produced, so nothing is
					// broadcast or saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Playlist expanded
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast_1590134149_be4e7fd18f_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Finally, save the expanded Playlist
						if (saveAfterExpanding) {
							// Saving runs inside this same intent, so SAVING and then SAVED or
							// ERROR_SAVING replace the EXPANDED status.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = Podcast_1590134149_be4e7fd18f_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, filename);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here on the main thread, ahead of the queue, because
			// onHandleIntent would only reach it after the current job ends. It is still handed to
			// super and queued, where onHandleIntent matches no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @param filename the file to load
	 * @param maxAgeMilliSecs if more than 0, it represents the 
	 * maximum distance in milliseconds between the "Now" time and 
	 * "When" the Playlist was last saved; if the time difference 
	 * between the "Now" and "When" instants is higher than 
	 * <code>maxAgeMillisecs</code>, or if the time difference is 
	 * negative, the status is set to {@link PlaylistStatus#STALE}
	 * and null is returned; if the value is less than 
	 * or equal to 0, the file is loaded
	 * @return the loaded Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns null on cancel, header error, staleness, a missing file or an IOException. Only
		// the header error, stale, not-found and IO cases set a status here.
		Playlist loadedPlaylist = null;
		// Stored in the field so CANCEL and onDestroy can mark it cancelled while it reads.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		
		try {
			// The time is taken before the header is read, so reading time does not count toward
			// the age.
			long nowMilliSecs = System.currentTimeMillis();
			loader.readHeader(this, filename);
			if (loader.isCancelled()) return null;
			if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
			long whenMilliSecs = loader.timestamp;
			long differenceMilliSecs = nowMilliSecs - whenMilliSecs;
			// Example: with maxAge 86,400,000 (one day) and a file saved 90,000,000 ms ago, the
			// difference is over the limit, so STALE; a timestamp in the future gives a negative
			// difference and is also stale. With maxAge 0 the test is skipped.
			if (maxAgeMilliSecs > 0 && (differenceMilliSecs < 0 || differenceMilliSecs > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}
			loadedPlaylist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told only after a full read; the broadcast to receivers is sent by
			// the caller.
			AudioService.onPlaylistLoaded(loadedPlaylist);
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first
			// for a missing file to report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
    }
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for the writer built from the playlist, which is why
		// onDestroy leaves loader alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try { 
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}	}

	/**
	 * Every status change goes through here, so the field and the stored preference hold the same
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_KEY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedBroadcastIntent = new Intent();
		savedBroadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
		savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedBroadcastIntent);
	}
	
	/**
	 * Every error broadcast carries the current status name; filename and playlist id are added
	 * only when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcastIntent);
	}
	
	private void putStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, value.name());
		// commit blocks until the value is written to storage; the callers here run on the worker
		// thread.
		editor.commit();
	}

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Reads the status stored by setStatus, from any context. Returns UNKNOWN when nothing has
	 * been stored yet; valueOf throws if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			String retrievedStatus = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(retrievedStatus);
		}
		return retVal;
	}
	
	/**
	 * Builds a LOAD intent addressed to this service for the given file, with the age check turned
	 * off.
	 */
	static Intent newLoadIntent(Context ctx, String filename) {
		Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, ctx, Podcast_1590134149_be4e7fd18f_PlaylistManager.class);
    	playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
    	playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // never expires
    	return playlistLoadIntent;
	}
	
	/**
	 * These helpers read the stored status, not the field, so they work without a service instance
	 * and report the last status written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		boolean retVal = false;
		PlaylistStatus status = getStatus(ctx);
		retVal = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return retVal;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		boolean retVal = false;
		PlaylistStatus status = getStatus(ctx);
		retVal = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return retVal;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(final Playlist playlist) {
		Podcast_1590134149_be4e7fd18f_PlaylistManager.currentPlaylist = playlist;
	}

}
