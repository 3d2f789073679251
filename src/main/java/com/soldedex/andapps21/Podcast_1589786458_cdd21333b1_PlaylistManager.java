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
 * All interactions with playlists, such as loading, saving and expanding it by joining it with
 * text arrays into a more complete {@link Playlist} object is managed by this class. They are
 * performed asynchronously, on the worker thread of this {@link IntentService}. This imposes the
 * need to send {@link Intent}s to this {@link IntentService} and to listen to those sent as a
 * reply through a {@link LocalBroadcastManager}.
 *
 * Intent commands are sent through calls to {@code context.startService(intent)} which boils down
 * to calling {@link #onHandleIntent(Intent)} to carry out the operation specified by
 * {@link Intent#getAction()} and its accompanying {@link Intent#getExtras()}.
 *
 * The results of those operations can then be caught when processing one of the broadcast messages
 * sent by this service. They are:
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}: sent as response of loading a playlist by the
 * {@link #ACTION_LOAD} action.
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}: sent as response of failing to load a playlist by the
 * {@link #ACTION_LOAD} action.
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}: sent as response of a successful expansion by the
 * {@link #ACTION_EXPAND} action.
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}: sent as response of a successful save by the
 * {@link #ACTION_SAVE} action.
 * <li>{@link #BROADCAST_ERROR}: sent in response of failure by any action.
 * </ul>
 *
 * The extra parameters for those results can be retrieved from the received {@link Intent} as
 * {@link Intent#getExtras()} using the following extras' keys:
 * <ul>
 * <li>{@link #EXTRA_STATUS}: the final state of the operation.
 * <li>{@link #EXTRA_PLAYLIST_ID}: the ID of the playlist in question.
 * <li>{@link #EXTRA_FILENAME}: the file name of the playlist in question.
 * </ul>
 *
 * Additional extras can be passed in to the corresponding intent:
 * <ul>
 * <li>{@link #EXTRA_FILENAME}: the file name of the playlist in question.
 * <li>{@link #EXTRA_MAX_AGE_MILLISECS}: the number of milliseconds a given saved playlist should be
 * considered as valid. If it falls out of this boundary it will be considered stale and ignored.
 * <li>{@link #EXTRA_FILES_RES_ID}: the resource id for the list of files that should be combined to
 * produce playlist items.
 * <li>{@link #EXTRA_TITLES_RES_ID}: the resource id for the list of titles that should be combined
 * to produce playlist items.
 * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}: the resource id for the list of descriptions that should
 * be combined to produce playlist items.
 * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}: the resource id for the list of track types that should be
 * combined to produce playlist items.
 * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING}: if the playlist should be saved immediately after
 * expanding it, after broadcasting a {@link #BROADCAST_PLAYLIST_EXPANDED}.
 * </ul>
 *
 * The supported actions are:
 * <ul>
 * <li>{@link #ACTION_LOAD}: {@link #createLoadIntent(Context, String)} helper.
 * <li>{@link #ACTION_EXPAND}
 * <li>{@link #ACTION_SAVE}
 * <li>{@link #ACTION_CANCEL}
 * </ul>
 */
public class Podcast_1589786458_cdd21333b1_PlaylistManager extends IntentService{
	
	/**
	 * Returns the namespace that every action and broadcast name of this class starts with; extra
	 * keys use the separate EXTRA_PREFIX.
	 */
	@SuppressWarnings("hiding")
	static public String getPrefix(){
		return PREFIX;
	}
	
	/**
	 * Static, so it is shared by every instance of the service. LOAD and EXPAND replace it, and
	 * SAVE and EXPAND read it.
	 */
	static private Playlist currentPlaylist; 
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Replaces the playlist that the next SAVE or EXPAND works on. With null, EXPAND ends in
	 * ERROR_EXPANDING and SAVE ends in ERROR_SAVING.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * Namespace for this class' actions and broadcasts.
	 */
	private static final String PREFIX =
		"com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.";

	/** Namespace for the keys of this class' extras. */
	private static final String EXTRA_PREFIX = "com.soldedex.andapps21.PlaylistManager.extra.";

	/** Tag for command to load a playlist -- stands for "load playlist". */
	static public final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * Stands for "expand playlist", which means producing a playlist from arrays of files
	 * titles, descriptions and types.
	 */
	static public final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/** Tag for command to save a playlist -- stands for "save playlist". */
	static public final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * Command to cancel the running operation and stop the service.
	 */
	static public final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/** Message broadcast by this service when a playlist file has been successfully loaded. */
	static public final String BROADCAST_PLAYLIST_LOADED =
		PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Message broadcast by this service upon an unsuccessful playlist load operation. */
	static public final String BROADCAST_PLAYLIST_NOT_LOADED =
		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Message broadcast by this service when a playlist has been successfully expanded.
	 */
	static public final String BROADCAST_PLAYLIST_EXPANDED =
		PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Message broadcast by this service when a playlist has been successfully saved. */
	static public final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Message broadcast by this service when an error occurs. */
	static public final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Integer resource ID of an array of titles to include in the output playlist.
	 */
	static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/** Integer resource ID of an array of paths to load into a playlist (see also titles). */
	static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * Integer resource ID of an array of types associated with the files in the file list.
	 */
	static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Integer resource ID of an array of descriptions to include in the output playlist.
	 */
	static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * If a playlist was produced and this flag was set to {@code true}, then the new playlist will
	 * be saved after expanding takes place.
	 */
	static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Filename argument for initializing a playlist or saving it into a file. */
	static public final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Status code of an operation, included in the response broadcasts of this service whenever
	 * relevant.
	 */
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/** Identifier of a playlist object. */
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/** Maximum age of a cached playlist, if the current cache's age is larger, it is discarded. */
	static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Shared preferences tag used to keep track of status across instances of this class. */
	static protected final String PLAYLIST_STATUS_TAG = "STATUS";

	/**
	 * Creation intent for a call to {@link #onHandleIntent(Intent)} that loads a playlist.
	 * 
	 * @param context -- context to refer a reference to this {@link IntentService}.
	 * @param filename -- the filename of the playlist to load.
	 * 
	 * @return the properly configured {@link Intent} of the
	 * {@link Podcast_1589786458_cdd21333b1_PlaylistManager#ACTION_LOAD} type to be sent using
	 * {@code context.startService()}.
	 */
	static Intent createLoadIntent(Context context, String filename){
		// Explicit intent: the component class routes it to this service whatever the action
		// string is.
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Podcast_1589786458_cdd21333b1_PlaylistManager.class);
	
		intent.putExtra(EXTRA_FILENAME, filename);
	
		//a maximum age of 0 millisecs disables the age check of the saved playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/** The manager instance used to send broadcast messages. */
	private LocalBroadcastManager broadcastManager;
	/** The property currently tracking the status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Loader in use, kept as a field so it can be cancelled. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/** Used for producing an expanded playlist. */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/** Used to signal when the task should be interrupted. */
	private volatile boolean cancelled;

	/** Creates the instance, naming its worker thread after this class. */
	public Podcast_1589786458_cdd21333b1_PlaylistManager(){
		// Intents are handled one at a time, in arrival order, on the single worker thread of this
		// IntentService.
		super(Podcast_1589786458_cdd21333b1_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Runs on the worker thread. Each branch sets a status, which is persisted to shared
	 * preferences, before doing any work. CANCEL gets no work here because onStartCommand already
	 * acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent){
		if(intent != null){
			if(Podcast_1589786458_cdd21333b1_PlaylistManager.ACTION_LOAD.equals(intent.getAction())){
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_FILENAME);
				//one day when no maximum age is given
				long maxAgeMillisec = intent.getLongExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if(filename != null && !("".equals(filename))){
					boolean okToSend = false;
					// Cancellation is checked only after the read returns. The service flag and
					// both helpers are checked, because a CANCEL can arrive while the read is
					// still running.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
					//do not send the broadcast message if the task was interrupted before finishing
					if(okToSend = (!this.cancelled
							&& !((this.playlistLoader != null) && this.playlistLoader.isCancelled())
							&& !((this.playlistExpander != null) && this.playlistExpander.isCancelled()))){
						if(playlist != null){
							// Stored before the broadcast so a receiver calling
							// getCurrentPlaylist() already sees it.
							Podcast_1589786458_cdd21333b1_PlaylistManager.currentPlaylist = playlist;
							if(playlist != null){
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(Podcast_1589786458_cdd21333b1_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedIntent.putExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_FILENAME,
									filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								Podcast_1589786458_cdd21333b1_PlaylistManager.this.broadcastManager.sendBroadcast(loadedIntent);
							}
						}else{
							// Null result: the status left by loadPlaylist tells receivers why. It
							// is NOT_FOUND, STALE or ERROR_LOADING.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Podcast_1589786458_cdd21333b1_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_STATUS,
								Podcast_1589786458_cdd21333b1_PlaylistManager.this.status.name());
							notLoadedIntent.putExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_FILENAME,
								filename);
							Podcast_1589786458_cdd21333b1_PlaylistManager.this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
					// This replaces whatever status loadPlaylist set, so receivers get
					// CANCELLED_LOADING even if the file was read.
					if(!okToSend){
						//the task was interrupted: set error status and broadcast it
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}else{
					//bad filename: error
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}else if(Podcast_1589786458_cdd21333b1_PlaylistManager.ACTION_EXPAND.equals(intent.getAction())){
				// Expands the shared current playlist and never reads a file, so a successful LOAD
				// or setCurrentPlaylist must come first.
				Podcast_1589786458_cdd21333b1_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist sourcePlaylist = Podcast_1589786458_cdd21333b1_PlaylistManager.currentPlaylist;
				if(sourcePlaylist != null){
					// Kept so that error broadcasts carry the id of the playlist that failed to
					// expand.
					final String originalId = sourcePlaylist.id; 
					
					// All four ids must be given. The 0 default is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing (null) filename leaves it on,
					// and savePlaylist then reports ERROR_SAVING.
					boolean mustSave = !"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					
					// The builder is created only if no cancel has arrived yet; otherwise
					// newPlaylist stays null.
					if(!(cancelled)){
						if(sourcePlaylist != null){
							Resources res = this.getResources();
							if(res != null){
								//create a playlist builder
								playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
									sourcePlaylist.title);
								if(playlistExpander != null){
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									//copy settings from the original playlist into the builder (the cursor starts anew on the new items)
									playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
									playlistExpander.repeatMode = sourcePlaylist.repeatMode;
									//ask for expanding the source playlist with the new items
									//and produce the new resulting expanded playlist
									newPlaylist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}else{
						//cancelled before expanding started
						Podcast_1589786458_cdd21333b1_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						Podcast_1589786458_cdd21333b1_PlaylistManager.this.broadcastError(null, sourcePlaylist.id);
						return;
					}
					// A cancel that reached the builder while adding or building overrides any
					// result it produced.
					if(!(playlistExpander != null && playlistExpander.isCancelled())){
						if(newPlaylist != null){
							Podcast_1589786458_cdd21333b1_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDED);
							// Called with the source playlist, not the expanded one, and before
							// currentPlaylist is replaced below.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if(newPlaylist != null){
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(Podcast_1589786458_cdd21333b1_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers read the expanded
								// playlist through getCurrentPlaylist().
								Podcast_1589786458_cdd21333b1_PlaylistManager.currentPlaylist = newPlaylist;
								expandedIntent.putExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_PLAYLIST_ID,
									newPlaylist.id);
								Podcast_1589786458_cdd21333b1_PlaylistManager.this.broadcastManager.sendBroadcast(expandedIntent);
							}
							// The save runs after EXPANDED is broadcast, so SAVED or an error
							// follows as a separate broadcast.
							if(mustSave){
								this.savePlaylist(newPlaylist, saveFilename);
							}
						}else{
							Podcast_1589786458_cdd21333b1_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							Podcast_1589786458_cdd21333b1_PlaylistManager.this.broadcastError(null, originalId);
						}
					}else{
						Podcast_1589786458_cdd21333b1_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						Podcast_1589786458_cdd21333b1_PlaylistManager.this.broadcastError(null, originalId);
					}
				}else{
					// There is no current playlist, so there is nothing to expand and no id to
					// report.
					Podcast_1589786458_cdd21333b1_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					Podcast_1589786458_cdd21333b1_PlaylistManager.this.broadcastError(null, null);
				}
			}else if(Podcast_1589786458_cdd21333b1_PlaylistManager.ACTION_SAVE.equals(intent.getAction())){
				Podcast_1589786458_cdd21333b1_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment. savePlaylist ends in either
				// SAVED or ERROR_SAVING.
				this.savePlaylist(Podcast_1589786458_cdd21333b1_PlaylistManager.currentPlaylist, filename);
			}else if(!(Podcast_1589786458_cdd21333b1_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))){
				//unsupported or unknown/null action
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, whereas onHandleIntent waits in the
	 * queue. That is why cancellation is flagged here: it can reach a load or expand already
	 * running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		//cancellation is handled here, before the intent is queued for onHandleIntent()
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			//signal that the service should be interrupted
			cancelled = true;
			
			// onHandleIntent checks isCancelled() on this loader once the read returns.
			if(playlistLoader != null){
				//signal cancel loading
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(playlistExpander != null){
				//signal cancel expanding
				playlistExpander.cancel();
			}

			//stop the service
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it. cancelled is never
		// cleared once set, so every later intent handled by this instance sees it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Fetched here because the service context is only usable from onCreate on.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		//fetch an instance to send broadcast messages from
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		//signal that the service should be interrupted
		if(status != PlaylistStatus.SAVING){
			// While a save is running, the loader is left alone so the file write can finish.
			if(playlistLoader != null){
				if(playlistLoader.isPending() || playlistLoader.isRunning()){
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// The builder is cancelled only while it is still adding or building.
		if(playlistExpander != null){
			if(playlistExpander.isPending() || playlistExpander.isRunning()){
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	/** Loads (and returns) a playlist, if possible. */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec){
		Playlist playlist = null;
		
		// Stored in the field before reading so that onStartCommand and onDestroy can cancel this
		// read.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if(playlistLoader != null){
			try{
				// The time is taken before the read, so reading time does not count toward the
				// age.
				long currentTime = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);
				// A cancelled read returns null without changing the status here.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
					// Example: with maxAge 86400000, a timestamp 90000000 ms old is STALE. A
					// timestamp in the future gives a negative age and is STALE too.
					long playlistAge = currentTime - playlistLoader.timestamp;
					//calculate playlist age -- 0 is always accepted, out of bounds is not
					if(maxAgeMillisec > 0 && (playlistAge < 0  || playlistAge > maxAgeMillisec)){
						//the cache is too old to be used
						setStatus(PlaylistStatus.STALE);
					}else{
						//attempt to parse the loaded stream into a full playlist
						playlist = playlistLoader.readPlaylist(this);
						//report success
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh, accepted playlist reaches AudioService; stale or failed
						// loads do not.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch(FileNotFoundException fnf){
				// Caught before the IOException handler, since FileNotFoundException is a subclass
				// of IOException, so it is reported as NOT_FOUND and not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Sets the {@link #status} and updates shared prefs to keep track of this setting. */
	private void setStatus(PlaylistStatus status){
		// Every status change is written to shared preferences, so getStatus() can read it from
		// any component.
		this.status = status;
		persistStatus(PLAYLIST_STATUS_TAG, status);
	}

	/** Persists the given {@link #status} into shared preferences. */
	private void persistStatus(String key, PlaylistStatus status){
		// Must match the preferences name read in getStatus().
		SharedPreferences prefs = getSharedPreferences("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(key, status.name());
				// commit() blocks until the value is written. Every setStatus call is reached from
				// onHandleIntent, on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the current status of the playlist manager from the shared preferences of
	 * a {@link ContextWrapper}.
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		// UNKNOWN when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			context.getSharedPreferences("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PLAYLIST_STATUS_TAG)){
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_TAG,
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/** Whether the playlist manager is expanding a playlist, using a {@link ContextWrapper}. */
	static boolean isExpanding(ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Whether the playlist manager is loading a playlist, using a {@link ContextWrapper}. */
	static boolean isLoading(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving().
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Whether the playlist manager is saving a playlist, using a {@link ContextWrapper}. */
	static boolean isSaving(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING.
		if(playlist != null && filename != null && !("".equals(filename))){
			//update state
			Podcast_1589786458_cdd21333b1_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);

			//create loader
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null){
				try{
					playlistLoader.write(this, filename);
					//playlist has been saved, lets tell everyone!
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning skips the error reporting below, which every other path reaches.
					return;
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		//set error statuses and return
		Podcast_1589786458_cdd21333b1_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_SAVING);
		Podcast_1589786458_cdd21333b1_PlaylistManager.this.broadcastError(filename, null);
	}

	/**
	 * The filename and id are attached only when non-null. EXTRA_STATUS always carries the current
	 * status name, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent errorIntent = new Intent();
		errorIntent.setAction(Podcast_1589786458_cdd21333b1_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null){
			errorIntent.putExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			errorIntent.putExtra(Podcast_1589786458_cdd21333b1_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		Podcast_1589786458_cdd21333b1_PlaylistManager.this.broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename){
		Intent savedIntent = new Intent();
		savedIntent.setAction(Podcast_1589786458_cdd21333b1_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}
}
