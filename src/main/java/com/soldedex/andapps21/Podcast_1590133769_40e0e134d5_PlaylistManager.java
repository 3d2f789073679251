package com.soldedex.andapps21;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>Service for loading playlists from files and optionally expanding the file paths
 * and/or other attributes using resource string arrays. Playlists can also be saved when
 * expanded. Loading, expanding and saving operations are done asynchronously i.e. by starting
 * the service using an intent and using broadcast receivers to be notified about any
 * subsequent intents posted to signal successful operations or errors.</p>
 * <p>Helper methods are provided for creating an intent to load a playlist, query the service
 * status etc.</p>
 * @see Playlist
 */
public class Podcast_1590133769_40e0e134d5_PlaylistManager extends IntentService {
  
  /** The action used for an intent to load a playlist. */
  private static final String ACTION_LOAD =
      "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.action.LOAD";
  /** The action used for an intent to expand a playlist. */
  private static final String ACTION_EXPAND =
      "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.action.EXPAND";
  /** The action used for an intent to save a playlist. */
  private static final String ACTION_SAVE =
      "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.action.SAVE";
  /** The action used to cancel an ongoing request to load, expand or save a playlist. */
  private static final String ACTION_CANCEL =
      "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.action.CANCEL";
  
  /** The broadcast action posted when a playlist has been successfully loaded. */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  /** The broadcast action posted when a playlist could not be loaded. */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
          "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  /** The broadcast action posted when a playlist has been successfully expanded. */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  /** The broadcast action posted when a playlist has been successfully saved. */
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_SAVED";
  
  /** The broadcast action posted when an error occurs during load, expand etc. */
  private static final String BROADCAST_ERROR =
      "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.ERROR";
  
  /** The filename of the playlist file to load or save. */
  private static final String EXTRA_FILENAME =
      "com.soldedex.andapps21.PlaylistManager.extra.FILENAME";
  
  /** The maximum age (in milliseconds) of a cached playlist. */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /** The resource id of a string array containing the filenames of tracks. */
  private static final String EXTRA_FILES_RES_ID =
      "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID";
  
  /** The resource id of a string array containing the titles of tracks. */
  private static final String EXTRA_TITLES_RES_ID =
      "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID";
  
  /** The resource id of a string array containing the descriptions of tracks. */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  /** The resource id of a string array containing the type IDs of tracks. */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  /** The playlist ID of the playlist for which a broadcast is posted. */
  private static final String EXTRA_PLAYLIST_ID =
      "com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID";
  
  /** The status of the playlist manager. */
  private static final String EXTRA_STATUS =
      "com.soldedex.andapps21.PlaylistManager.extra.STATUS";
  
  /** Whether to save a playlist after it has been expanded. */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /** The last loaded playlist. */
  private static Playlist currentPlaylist;
  
  /** The obect used for load and save operations. */
  private volatile Playlist.PlaylistLoader playlistStore;
  
  /** The object used for expanding the loaded playlist. */
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  
  /** The broadcast manager. */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  /** The current status of the service. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /** Whether cancellation of load, expand etc. has been requested. */
  private volatile boolean cancelled;
  
  /**
   * Create an intent used for loading a playlist.
   * @param context the current Context
   * @param filepath the path to a playlist file.
   * @return the intent 
   */
  static Intent createLoadIntent(
      final Context context,
      final String filepath) {
    /** Create the intent. */
    final Intent intent = new Intent(ACTION_LOAD, null, context,
        Podcast_1590133769_40e0e134d5_PlaylistManager.class);
    /** Set the path to the playlist file. */
    intent.putExtra(EXTRA_FILENAME, filepath);
    /** Set the maximum age of the cached playlist file to allow it to be loaded. */
    intent.putExtra(
        EXTRA_MAX_AGE_MILLISECS,
        0L);
    // A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
    // onHandleIntent applies only when this extra is absent.
    return intent;
  }
  
  /**
   * Create the playlist manager instance.
   */
  public Podcast_1590133769_40e0e134d5_PlaylistManager() {
    // IntentService uses this name for its worker thread, and onHandleIntent runs there one intent
    // at a time.
    super(Podcast_1590133769_40e0e134d5_PlaylistManager.class.getSimpleName());
  }
  
  /**
   * Load the playlist from the specified filepath.
   * @param filepath the path of the playlist file
   * @param maxAgeMillisecs the maximum age (milliseconds) of a cached playlist file
   * @return the loaded playlist, or null if it could not be loaded
   */
  private Playlist loadPlaylist(
      final String filepath,
      final long maxAgeMillisecs) {
    /** Create the resource loader. */
    playlistStore = new Playlist.PlaylistLoader();
    if (playlistStore == null) {
      return null;
    }
    Playlist playlist = null;
    try {
      // The time is taken before loading, so age is measured from when the request started rather
      // than from when the load finished.
      final long nowMillisecs = System.currentTimeMillis();
      /** Attempt to load the playlist. */
      playlistStore.readHeader(this, filepath);
      // Returns null, recording a failed load as ERROR_LOADING. onHandleIntent then checks the
      // store's cancelled state to tell a cancelled load from a failed one.
      if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
        if (!playlistStore.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      /** Get the last modified time of the playlist. */
      final long lastModifiedTime = playlistStore.timestamp;
      /** Determine if the playlist is stale. */
      final long millisecSinceLoad = nowMillisecs - lastModifiedTime;
      // A max age of zero or less skips this check. Example: with a max age of 86,400,000 ms, a
      // file modified 90,000,000 ms ago is STALE. A modification time in the future gives a
      // negative age, which is also STALE.
      if (maxAgeMillisecs > 0L) {
        if ((millisecSinceLoad < 0) || (millisecSinceLoad > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
      }
      /** Parse the contents of the playlist file. */
      playlist = playlistStore.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      /** Hand the loaded playlist to the audio service. */
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so this catch must come before the
      // IOException one or it would be unreachable.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    // Null after any caught exception, a stale file, or a cancelled or failed load.
    return playlist;
  }
  
  /**
   * @param contextWrapper the ContextWrapper used to get the SharedPreferences object
   * @return the saved status that was recorded in a SharedPreferences object
   */
  static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    // UNKNOWN is returned when nothing has been stored yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Get an object that provides access to a file storing the status. */
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(
        "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager",
        Context.MODE_PRIVATE);
    // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    // constant, for example after a constant is renamed.
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      /** Get the name of the saved status. */
      final String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      /** Convert the name back to the corresponding object. */
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }
  
  /**
   * @return the prefix of actions used by the playlist manager
   */
  public static String getActionPrefix() {
    // This prefix starts every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use a
    // shorter package path.
    return "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.";
  }
  
  /**
   * Set the current playlist.
   * @param playlist the new playlist
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    // The field is static, so the playlist is shared by every service instance and caller. A
    // successful load or expand in onHandleIntent replaces it.
    currentPlaylist = playlist;
  }
  
  /**
   * Save the specified playlist to the specified file path. This method must be called from
   * a non-UI thread.
   * @param playlist the playlist to save
   * @param filepath the file path
   */
  private void savePlaylist(final Playlist playlist, final String filepath) {
    /** Check arguments. */
    if ((playlist == null) || (filepath == null) || ("".equals(filepath))) {
      // filepath may be null here; broadcastError then leaves out the filename extra.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filepath, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    /** Create the object used for saving the playlist. */
    playlistStore = new Playlist.PlaylistLoader(playlist);
    if (playlistStore == null) {
      return;
    }
    try {
      /** Attempt to save the playlist object to file. */
      playlistStore.write(this, filepath);
      /** Update the application status. */
      setStatus(PlaylistStatus.SAVED);
      /** Broadcast the event. */
      broadcastPlaylistSaved(filepath);
    } catch (IOException e) {
      e.printStackTrace();
      /** Update the application status. */
      setStatus(PlaylistStatus.ERROR_SAVING);
      /** Broadcast the error. */
      broadcastError(filepath, null);
    }
  }
  
  /**
   * Update the application status and save to persistent storage.
   * @param status the new application status
   */
  private void setStatus(final PlaylistStatus status) {
    // The field is set before the write, so a later broadcastError reports this status. The stored
    // copy lets the static is... and readStatus queries see the status without a service instance.
    this.status = status;
    /** Save to persistent storage */
    writePreference("STATUS", status);
  }
  
  /**
   * Post a broadcast when a playlist has been saved.
   * @param filepath the filepath of the saved playlist file
   */
  private void broadcastPlaylistSaved(final String filepath) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filepath);
    /** Post the broadcast within the application. */
    broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Write the specified preference status to persistent storage.
   * @param preferenceKey the key to store the preference under
   * @param preferenceValue the preference to store
   */
  private void writePreference(final String preferenceKey,
      final PlaylistStatus preferenceValue) {
    /** Get an object that provides access to a file storing the status. */
    final SharedPreferences preferences = getSharedPreferences(
        "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager",
        Context.MODE_PRIVATE);
    if (preferences != null) {
      /** Get an object that provides access to write to the file. */
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        /** Write the value to the file. */
        editor.putString(preferenceKey, preferenceValue.name());
        // commit writes synchronously on the calling thread. Every status change is written before
        // the step that follows it.
        editor.commit();
      }
    }
  }

  /**
   * Post a broadcast when an error has occurred.
   * @param filename the filename of the playlist for which an error occurred
   * @param playlistId the playlist ID
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field at broadcast time, so callers must call setStatus before
    // broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    /** Post the broadcast within the application. */
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * @return the last loaded playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * @param contextWrapper the ContextWrapper used to get the SharedPreferences object
   * @return whether the service is currently expanding a playlist
   */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * @param contextWrapper the ContextWrapper used to get the SharedPreferences object
   * @return whether the service is currently loading or expanding a playlist
   */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }
  
  /**
   * @param contextWrapper the ContextWrapper used to get the SharedPreferences object
   * @return whether the service is currently saving or expanding a playlist
   */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    /** Create the broadcast manager. */
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    /** Cancel any ongoing operation. */
    if (status != PlaylistStatus.SAVING) {
      if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((playlistBuilder != null) && ((playlistBuilder.isRunning()) || (playlistBuilder.isPending()))) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      /** Get the action of the intent. */
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set first, so isLoadingOrExpanding reports true for the whole load, including the
        // path-check failure below.
        setStatus(PlaylistStatus.LOADING);
        /** Get the filename of the playlist file. */
        final String filepath = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day). Intents from
        // createLoadIntent always carry 0 instead.
        final long maxAgeMillisecs = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
        if ((filepath != null) && (!"".equals(filepath))) {
          /** Load the playlist. */
          final Playlist playlist = loadPlaylist(filepath, maxAgeMillisecs);
          /** Bail if a cancellation operation has been requested. */
          boolean loadCancelled = cancelled || ((playlistStore != null) && playlistStore.isCancelled());
          boolean expandCancelled = (playlistBuilder != null) && (playlistBuilder.isCancelled());
          // Cancellation takes precedence over the result. A playlist that finished loading before
          // the cancel is dropped, and currentPlaylist stays as it was.
          if (loadCancelled || expandCancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filepath, null);
          } else if (playlist == null) {
            /** Report that the playlist could not be loaded. */
            final Intent broadcastIntent = new Intent();
            // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            /** Broadcast the loaded playlist. */
            if (playlist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before the broadcast, so receivers calling getCurrentPlaylist get this
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlist.id);
              /** Post the broadcast within the application. */
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          // A null or empty filename is reported as a load error without touching the store.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filepath, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expanding works on the last loaded playlist, so a LOAD must have succeeded first.
        setStatus(PlaylistStatus.EXPANDING);
        /** Get the currently loaded playlist. */
        final Playlist currentPlaylist = getCurrentPlaylist();
        if (currentPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String currentPlaylistId = currentPlaylist.id;
        Playlist playlist = null;
        /** Get the resource IDs of the resource arrays used in the expansion. */
        final int filesResId = intent.getIntExtra(
            EXTRA_FILES_RES_ID, 0);
        // All four resource ids are needed. A missing extra gives 0, and getStringArray throws
        // Resources.NotFoundException for it.
        final int titlesResId = intent.getIntExtra(
            EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filepath = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename still gives save = true when the flag is set, because only the empty
        // string is excluded. savePlaylist then rejects it with ERROR_SAVING.
        final boolean save = (!"".equals(filepath))
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        /** Bail if a cancellation operation has been requested. */
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        } else {
          Resources resources = getResources();
          if (resources != null) {
            /** Create the object used to expand the playlist. */
            playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
            if (playlistBuilder != null) {
              /** Get the resource arrays. */
              final String[] filesArray = resources.getStringArray(filesResId);
              final String[] titlesArray = resources.getStringArray(titlesResId);
              final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
              final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
              /** Carry over certain fields from the loaded playlist. */
              playlistBuilder.description = currentPlaylist.description;
              playlistBuilder.imageUrl = currentPlaylist.imageUrl;
              playlistBuilder.author = currentPlaylist.author;
              playlistBuilder.category = currentPlaylist.category;
              /** Expand the playlist. */
              playlist = playlistBuilder.addTracks(
                  filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
            }
          }
        }
        /** Bail if a cancellation operation has been requested. */
        boolean expandCancelled = (playlistBuilder != null) && (playlistBuilder.isCancelled());
        // Checked again because a CANCEL from onStartCommand can arrive on another thread while
        // the tracks are being added or built.
        if (expandCancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylistId);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          /** Hand the previously loaded playlist to the audio service. */
          AudioService.onPlaylistExpanded(currentPlaylist);
          /** Broadcast the expanded playlist. */
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // This replaces the shared playlist, so a later SAVE intent writes the expanded
            // playlist.
            Podcast_1590133769_40e0e134d5_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                playlist.id);
            /** Post the broadcast within the application. */
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // Saving comes after the EXPANDED broadcast. Receivers get EXPANDED first, and the
          // status then moves to SAVING and SAVED, or to ERROR_SAVING.
          if (save) {
            savePlaylist(playlist, filepath);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever getCurrentPlaylist holds. If nothing has been loaded, savePlaylist
        // reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        /** Get the currently loaded playlist. */
        final Playlist currentPlaylist = getCurrentPlaylist();
        /** Get the filename of the playlist file. */
        final String filepath = intent.getStringExtra(EXTRA_FILENAME);
        /** Save the current playlist. */
        savePlaylist(currentPlaylist, filepath);
      }
    }
  }
  
  /**
   * This runs on the main thread as each intent arrives, so a cancel takes effect while
   * onHandleIntent is still busy with an earlier intent.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    /** Check if the specified intent requests a cancellation. */
    if (intent != null) {
      final String action = intent.getAction();
      boolean cancelAll = false;
      if (ACTION_CANCEL.equals(action)) {
        cancelAll = true;
      }
      if (cancelAll) {
        // The flags are volatile so the worker thread sees them. The CANCEL intent is still passed
        // to super and queued, and onHandleIntent ignores it because no action branch matches.
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
