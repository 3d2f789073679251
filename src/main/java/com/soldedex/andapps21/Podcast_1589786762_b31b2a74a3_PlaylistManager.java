/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and records each phase
 * as a PlaylistStatus. The status is kept in a field and in private SharedPreferences, so other
 * components can poll it through the static helpers. The playlist currently in use sits in a
 * static field that SAVE and EXPAND work from. LOAD and EXPAND replace that field on success, and
 * every outcome goes out as a local broadcast. A CANCEL intent is caught in onStartCommand on the
 * main thread, which marks the running loader or builder so the worker can stop and report a
 * cancelled status.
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

public class Podcast_1589786762_b31b2a74a3_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread and read by onDestroy on the main thread; broadcastError and the
   * not-loaded broadcast send its name as the STATUS extra.
   */
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;
  /**
   * Process-wide playlist; set only after a successful load or expand, and read by SAVE and
   * EXPAND.
   */
  private static Playlist currentPlaylist;
  /**
   * A new loader is created for each load or save; onStartCommand and onDestroy may set its state
   * to CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Set by a CANCEL intent and never cleared in this class, so it also affects any later intents
   * this instance handles.
   */
  private volatile boolean cancelled;

  /**
   * The string passed to super names the worker thread; status stays UNKNOWN in memory until the
   * first setStatus persists a value.
   */
  public Podcast_1589786762_b31b2a74a3_PlaylistManager() {
    super("Podcast_1589786762_b31b2a74a3_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Without the max-age extra, onHandleIntent defaults to one day.
   */
  static final Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent;
    intent = new Intent("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.action.LOAD", null, context, Podcast_1589786762_b31b2a74a3_PlaylistManager.class);
    intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
    // a max age of 0 disables the staleness check
    intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist only when the header was read, the read was not cancelled or failed, and
   * the file is fresh enough; otherwise returns null with status STALE, NOT_FOUND or
   * ERROR_LOADING.
   */
  private final Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist loaded = null;
    if ((this.loader = new Playlist.PlaylistLoader()) != null) {
      try {
        // The age is measured from the time taken before the header is read.
        final long currentTimeMillis = System.currentTimeMillis();
        this.loader.readHeader(this, filename);
        // A cancelled open returns null and leaves the status unchanged.
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          final long age = currentTimeMillis - this.loader.timestamp;
          // Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms old give age >
          // maxAge, so STALE; a timestamp in the future gives a negative age and is also STALE.
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            this.setStatus(PlaylistStatus.STALE);
          }
          else {
            // The body is read only after the freshness check passes, and AudioService is told
            // before onHandleIntent broadcasts the result.
            loaded = this.loader.readPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(loaded);
          }
        } else if (this.loader.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex) {
        this.setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex) {
        ex.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loaded;
  }

  /**
   * Reads the persisted status, so any component can check it without binding to the service;
   * returns UNKNOWN when no status has been stored yet.
   */
  static final PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // valueOf throws IllegalArgumentException if the stored string is not a constant name;
    // storeStatus only writes name().
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  public static final String getActionPrefix() {
    return "com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.";
  }

  static final void setPlaylist(final Playlist playlist) {
    Podcast_1589786762_b31b2a74a3_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
   * error broadcast, the same as an IOException; success returns early so that status is not set.
   */
  private final void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      // SAVING is set here as well because the expand path calls this directly, and onDestroy
      // checks it so that it leaves this write running.
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.write(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastSaved(filename);
        return;
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(filename, null);
  }

  /**
   * Keeps the in-memory field and the persisted value in step, so getStatus from other components
   * matches what this service reports.
   */
  private final void setStatus(final PlaylistStatus status) {
    this.status = status;
    this.storeStatus("STATUS", status);
  }

  private final void broadcastSaved(final String filename) {
    final Intent intent;
    intent = new Intent();
    intent.setAction("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private final void storeStatus(final String key, final PlaylistStatus playlistStatus) {
    final SharedPreferences sharedPreferences;
    final SharedPreferences.Editor edit;
    if ((sharedPreferences = this.getSharedPreferences("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager", Context.MODE_PRIVATE)) != null && (edit = sharedPreferences.edit()) != null) {
      edit.putString(key, playlistStatus.name());
      // commit writes synchronously, so the new status is stored before any broadcast that follows
      // and a receiver calling getStatus sees it.
      edit.commit();
    }
  }

  /**
   * The STATUS extra is the current status, so callers set the specific error or cancel status
   * before calling this; the filename and playlist id extras are added only when non-null.
   */
  private final void broadcastError(final String filename, final String playlistId) {
    final Intent intent;
    intent = new Intent();
    intent.setAction("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }

  static final Playlist getPlaylist() {
    return Podcast_1589786762_b31b2a74a3_PlaylistManager.currentPlaylist;
  }

  static final boolean isExpanding(final ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static final boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus playlistStatus;
    return (playlistStatus = getStatus(contextWrapper)) == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  static final boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    final PlaylistStatus playlistStatus;
    return (playlistStatus = getStatus(contextWrapper)) == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    // onCreate runs before any onStartCommand or onHandleIntent, so broadcastManager is set before
    // any broadcast is sent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public final void onDestroy() {
    // The loader is not cancelled while status is SAVING, so a write in progress is left to finish
    // when the service is destroyed.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
      this.builder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected final void onHandleIntent(final Intent intent) {
    if (intent != null && "com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.action.LOAD".equals(intent.getAction())) {
      // LOADING is stored before the read starts, so isLoadingOrExpanding is true for the whole
      // load.
      this.setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME");
      final long maxAge = intent.getLongExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if (filename != null && !"".equals(filename)) {
        final Playlist loaded = this.loadPlaylist(filename, maxAge);
        // Cancellation is checked after loadPlaylist returns, so a playlist that did load is
        // dropped and any STALE or FRESH status is replaced by CANCELLED_LOADING.
        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(filename, null);
          return;
        }
        if (loaded != null) {
          if (loaded != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The static playlist is replaced before the broadcast, so receivers calling
            // getPlaylist get the new one.
            setPlaylist(loaded);
            loadedIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // STATUS holds whatever loadPlaylist left, for example STALE or NOT_FOUND, so receivers
        // can tell why nothing was loaded.
        notLoadedIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      else {
        // A missing or empty filename never reaches the loader.
        this.setStatus(PlaylistStatus.ERROR_LOADING);
        this.broadcastError(filename, null);
        return;
      }
    }
    // Any action other than LOAD, EXPAND or SAVE ends here without changing status.
    if (intent == null || !"com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.action.EXPAND".equals(intent.getAction())) {
      if (intent == null || !"com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.action.SAVE".equals(intent.getAction())) {
        if (intent != null) {
          // cancelling is handled in onStartCommand
          "com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.action.CANCEL".equals(intent.getAction());
        }
        return;
      }
      this.setStatus(PlaylistStatus.SAVING);
      // Writes the shared currentPlaylist; if nothing has been loaded or set, it is null and
      // savePlaylist reports ERROR_SAVING.
      this.savePlaylist(Podcast_1589786762_b31b2a74a3_PlaylistManager.currentPlaylist, intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME"));
      return;
    } else {
      this.setStatus(PlaylistStatus.EXPANDING);
      final Playlist current = Podcast_1589786762_b31b2a74a3_PlaylistManager.currentPlaylist;
      // Expanding needs an existing playlist to take its id, title and metadata from.
      if (current == null) {
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, null);
        return;
      }
      final String playlistId = current.id;
      // Each of the four resource ids defaults to 0 when its extra is absent.
      final int filesResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titlesResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptionsResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypesResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String filename = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME");
      // A null filename passes the empty-string test, but savePlaylist then rejects it with
      // ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist expanded;
      // A cancel that arrived before the build started stops here without touching resources.
      if (this.cancelled) {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, current.id);
        expanded = null;
        return;
      }
      else if (current != null) {
        final Resources resources = this.getResources();
        if (resources != null) {
          // The new builder keeps the current playlist's id and title; the four fields below copy
          // the rest of its metadata.
          this.builder = new Playlist.PlaylistBuilder(current.id, current.title);
          if (this.builder == null) {
            expanded = null;
          }
          else {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            final Playlist.PlaylistBuilder builder = this.builder;
            builder.author = current.author;
            builder.imageUrl = current.imageUrl;
            builder.description = current.description;
            builder.category = current.category;
            // The four arrays are passed to addTracks in this order: files, titles, descriptions,
            // track types.
            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
        else {
          expanded = null;
        }
      }
      else {
        expanded = null;
      }
      // Checked after the build whatever it produced, so a cancel that arrived during the build
      // wins over an expanded result.
      if (this.builder != null && this.builder.isCancelled()) {
        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        this.broadcastError(null, playlistId);
        return;
      }
      if (expanded != null) {
        this.setStatus(PlaylistStatus.EXPANDED);
        // AudioService receives the playlist as it was before expansion; the expanded one replaces
        // currentPlaylist just below.
        AudioService.onPlaylistExpanded(current);
        if (expanded != null) {
          final Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          setPlaylist(expanded);
          expandedIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding) {
          // Status then moves on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED is not the
          // last stored status when saving follows.
          this.savePlaylist(expanded, filename);
        }
      }
      else {
        // Reached when resources were null or the build produced no playlist.
        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
        this.broadcastError(null, playlistId);
      }
    }
  }

  @Override
  public final int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null && "com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.builder != null) {
        this.builder.cancel();
      }
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
