/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from four string-array resources on top of the current one,
 * and SAVE writes the current playlist to a file. Results go out as local broadcasts carrying the
 * status, filename or playlist id. Every step goes through setStatus, which keeps the status in a
 * field and in SharedPreferences, so the static readStatus helpers can read it from other
 * components. CANCEL is acted on in onStartCommand on the main thread rather than in the worker
 * queue.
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

public class Podcast_1590134063_0e0a4c27cb_PlaylistManager extends IntentService {

	
	
	/**
	 * Process-wide playlist shared by every instance: LOAD and EXPAND set it, EXPAND uses it as
	 * its base, and SAVE writes it; the static getter and setter let other classes read or swap
	 * it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and must see the
	 * builder that onHandleIntent creates on the worker thread, so they can cancel it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Holds the reader during LOAD and the writer during SAVE, replaced on each call to
	 * loadPlaylist or savePlaylist, which is why onDestroy checks the status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Copy of the status last stored by setStatus; the broadcast methods read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Podcast_1590134063_0e0a4c27cb_PlaylistManager() {
		super("Podcast_1590134063_0e0a4c27cb_PlaylistManager");
		
	}
	
	
	/**
	 * Passes a max age of 0, which loadPlaylist takes as no age limit; an intent built without
	 * this extra gets DEFAULT_MAX_AGE instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Podcast_1590134063_0e0a4c27cb_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	

	
	
	/**
	 * Returns null when the file is missing, stale or unreadable, or when the loader is cancelled
	 * or failed in prepare. A failure sets ERROR_LOADING; a cancel leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		long now;
		long age = 0L;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			
			try {
				
				// The clock is read before the header, so the time spent reading does not count
				// toward the age.
				now = System.currentTimeMillis();
				this.loader.readHeader(this, filename);
				
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				
					// With maxAge 86400000 and a file modified 25 hours earlier, age is 90000000
					// and the playlist is STALE. A timestamp in the future gives a negative
					// age, which is also treated as stale.
					age = (now - this.loader.timestamp);
					
					// a non-positive maxAge accepts a playlist of any age
					if (maxAge > 0 && (age < 0L || age > maxAge)) {
						
						setStatus(PlaylistStatus.STALE);
					}
					else {
					
						playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told of the new playlist here, before currentPlaylist is
						// set and before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	

	
	
	
	// prefix of the action and broadcast names
	
	public static String getPrefix() {
		
		// Actions and broadcasts share this prefix, while the extras below use a shorter prefix of
		// their own.
		return "com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.";
	}
	
	
	// actions
	
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	
	// loader broadcasts
	
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	// expander broadcasts
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	// saver broadcasts
	
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	
	// extras
	
	public static final String EXTRA_STATUS = "com.soldedex.andapps21.PlaylistManager.extra.STATUS";            // Statuses
	public static final String EXTRA_FILENAME = "com.soldedex.andapps21.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final long DEFAULT_MAX_AGE = 86400000L; // one day in milliseconds
	
	
	
	
	/**
	 * Reads what setStatus stored; the preferences file name and the "STATUS" key must match
	 * putStatus. Returns UNKNOWN until a status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
		
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	
	
	static boolean isExpanding(ContextWrapper ctx) {
		
		final PlaylistStatus status = readStatus(ctx);
		
		if (status == PlaylistStatus.EXPANDING) {
			
			return true;
		}
		
		return false;
	}
	
	
	
	
	
	
	/**
	 * These checks read the stored status rather than the running service, so they give the same
	 * answer after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		
		final PlaylistStatus status = readStatus(ctx);
		
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			
			return true;
		}
		
		return false;		
	}
	
	
	
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		
		final PlaylistStatus status = readStatus(ctx);
		
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			
			return true;
		}
		
		return false;		
	}
	
	
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}

	
	
	
	
	
	
	
	/**
	 * commit writes synchronously, so the stored value is in place before any broadcast that
	 * follows it.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		
		final SharedPreferences prefs = getSharedPreferences("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every sender below uses it and onHandleIntent only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	
	
	@Override
	public void onDestroy() {
		
		// A running save is left to finish, because the loader field then holds the writer; only a
		// load is marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			
			if (this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
				
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
		
			this.expander.cancel();
		}
		
		
		super.onDestroy();
	}
	
	
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@SuppressWarnings("ucd")
	@Override
	protected void onHandleIntent(Intent intent) {
		
		boolean doSave;
		String action;
		String playlistId;
		String filename;
		
		Playlist loadedPlaylist;
		Intent broadcastIntent;
		Intent notLoadedIntent;
		
		if (intent != null) { 
			
			action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is stored first so that isLoadingOrExpanding reports it while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				
				// An empty or missing filename ends the load with ERROR_LOADING and an error
				// broadcast.
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				// A cancel outranks any result: even a loaded playlist is dropped and
				// currentPlaylist stays as it was. The expander test also catches a CANCEL left on
				// the builder from an earlier EXPAND.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				// Only a successful load replaces currentPlaylist.
				if (loadedPlaylist != null) {
					
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = loadedPlaylist;
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
										
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					
					// The reason comes from loadPlaylist, for example STALE, NOT_FOUND or
					// ERROR_LOADING; a cancelled load never reaches here because the check above
					// returns first.
					notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {				
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, so every read below uses the same base even if another thread calls
				// setCurrentPlaylist.
				final Playlist existingPlaylist = currentPlaylist;
				
				if (existingPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				
				playlistId = existingPlaylist.id;
				
				
				
				int filesXmlId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesXmlId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsXmlId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesXmlId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a missing one still lets doSave be true, and
				// savePlaylist then reports ERROR_SAVING.
				doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				
				Playlist expandedPlaylist = null;
				
				if (this.cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, existingPlaylist.id);
					return;
				}
				else {
							
					Resources res = getResources();
					
					if (res != null) {
						
						this.expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.title);
						
						if (this.expander != null) {
							
							String[] files = res.getStringArray(filesXmlId);
							String[] titles = res.getStringArray(titlesXmlId);
							String[] descriptions = res.getStringArray(descriptionsXmlId);
							String[] trackTypes = res.getStringArray(trackTypesXmlId);
							
							// the expanded playlist keeps the header of the current one
							final Playlist.PlaylistBuilder builder = this.expander;
							builder.link = existingPlaylist.link;
							builder.author = existingPlaylist.author;
							builder.imageUrl = existingPlaylist.imageUrl;
							builder.description = existingPlaylist.description;
							
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}						
					}
				}
				
				// A CANCEL during building is checked before the result is used, so a playlist
				// built after a cancel never replaces currentPlaylist.
				if (this.expander != null && this.expander.isCancelled()) {
						
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				
				
				
				if (expandedPlaylist == null) {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
				else {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService gets the playlist as it was before expansion, and is told
					// before currentPlaylist is replaced below.
					AudioService.onPlaylistExpanded(existingPlaylist);
				}
				
				
				if (expandedPlaylist != null) {
					
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving runs on the same worker thread after the expanded broadcast, so listeners
				// see EXPANDED before SAVING.
				if (doSave) {
					
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
			
				setStatus(PlaylistStatus.SAVING);
				
				// Writes whatever currentPlaylist holds at this moment; a null playlist or
				// filename gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				
				// cancellation is handled in onStartCommand
				;
			}
		}
	}

	
		
	
	/**
	 * Writes through a loader wrapped around the playlist. Success sets SAVED and sends the saved
	 * broadcast; a bad argument or an IOException sets ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);
		
		if (this.loader != null) {
			
			try {

				this.loader.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e) {
				
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Both copies change together: the field feeds this service's broadcasts and the preferences
	 * feed readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		putStatus("STATUS", status);
	}
	
	
	
	
	private void sendSavedBroadcast(String filename) {
		
		Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	

	
	
	
	
	
	
	
	
	/**
	 * Reads the status field, so callers set the status first. A null filename or id leaves that
	 * extra out of the intent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	
	
	/**
	 * Runs on the main thread as each intent arrives, ahead of the worker queue, so CANCEL reaches
	 * work that onHandleIntent is already doing. The super call still queues the CANCEL intent,
	 * and its branch in onHandleIntent does nothing.
	 */
	@SuppressWarnings("ucd")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				this.cancelled = true;
				
				if (this.loader != null) {
					
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null) {
					
					this.expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels once more under its own rule for
				// saving.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	
	
}
