/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist file, EXPAND rebuilds the loaded playlist with tracks from string-array
 * resources, and SAVE writes it back out. Results go out as local broadcasts. Each status change
 * is kept in a volatile field and also in shared preferences, so the static getStatus and is...
 * helpers can answer callers outside the service. The playlist lives in a static field that LOAD
 * fills, EXPAND reads and replaces, and SAVE writes, so EXPAND and a bare SAVE need an earlier
 * LOAD or setLoadedPlaylist to have filled it. CANCEL skips the queue through onStartCommand and
 * flags the running loader or builder.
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

public class Podcast_1590134246_510ca6d2fc_PlaylistManager extends IntentService
{
  /**
   * Static so it outlives each service instance; getLoadedPlaylist and setLoadedPlaylist let other
   * classes read or replace it.
   */
  private static Playlist loadedPlaylist;

  /**
   * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the reader made in loadPlaylist or the writer made in savePlaylist, whichever ran last,
   * so CANCEL and onDestroy can reach it from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the
   * PLAYLIST_NOT_LOADED extra send its name.
   */
  private volatile PlaylistStatus status = (PlaylistStatus.UNKNOWN);

  /**
   * Prefix shared by the action and broadcast strings below; the extra keys use a different prefix
   * without the class part.
   */
  public static String getActionPrefix()
  {
    return "com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running or pending loader is marked cancelled unless the status is SAVING, so a write in
    // progress is left to finish while a read is stopped.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  public Podcast_1590134246_510ca6d2fc_PlaylistManager()
  {
    // The name is given to the IntentService worker thread.
    super("Podcast_1590134246_510ca6d2fc_PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread; intents are handled one after another in arrival order.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME");
        // The default is one day. Zero or a negative value turns the age check off.
        long maxAgeMillis = intent.getLongExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
        // A null or empty filename fails before any file access, with ERROR_LOADING as the
        // broadcast status.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation wins over a result: even a loaded playlist is discarded, loadedPlaylist
        // keeps its old value and an ERROR with CANCELLED_LOADING goes out.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Status is already FRESH here, set by loadPlaylist.
        if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before sendBroadcast so any receiver calling getLoadedPlaylist gets this
          // playlist.
          loadedPlaylist = playlist;
          broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
          broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING set by loadPlaylist.
        broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      if ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so a later change to the static field does not affect this
        // expansion.
        Playlist playlist = loadedPlaylist;
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;
        // Each of the four IDs must name a string-array resource; the default 0 is not a valid
        // resource ID.
        int filesResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME");
        // "".equals(null) is false, so a null filename with SAVE_AFTER_EXPANDING true still asks
        // to save, and savePlaylist then ends in ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        // A CANCEL taken by onStartCommand before this intent started stops expansion before any
        // resource is read.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder takes the loaded playlist's id and title and is kept in the field so
            // onStartCommand and onDestroy can cancel it.
            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = this.expander;
              // Carry the loaded playlist's own properties over into the expanded one
              builder.description = playlist.description;
              builder.link = playlist.link;
              builder.author = playlist.author;
              builder.language = playlist.language;
              expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after build: a cancel that arrived while tracks were being added throws away the
        // finished playlist and reports CANCELLED_EXPANDING.
        Playlist.PlaylistBuilder builder = this.expander;
        if ((builder != null) && (builder.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Replaces the loaded playlist before broadcasting, as LOAD does.
          loadedPlaylist = expandedPlaylist;
          broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          // Saving comes after the EXPANDED broadcast, so status moves EXPANDED, SAVING, then
          // SAVED or ERROR_SAVING, and PLAYLIST_SAVED reaches receivers after PLAYLIST_EXPANDED.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME");
        // Writes whatever the static field holds; a null playlist or a null or empty filename ends
        // as ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);
        return;
      }
      // Cancel requests are handled in onStartCommand
      if ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, while onHandleIntent may be busy on the
   * worker thread, so CANCEL takes effect without waiting in the queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel right away instead of queueing behind the running work
    if ((intent != null) && ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf asks the service to stop; when onDestroy runs it checks the loader and builder
      // again.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the playlist only when the header reads, passes the age check and the body reads;
   * every other path returns null with the reason left in status. Example: with the one-day
   * default, maxAgeMillis is 86,400,000; a header stamped two days ago gives ageMillis
   * 172,800,000, so status becomes STALE and the body is never read.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader == null)
      return playlist;
    try
    {
      // Taken before readHeader so the time spent reading does not count toward the age.
      long nowMillis = System.currentTimeMillis();
      this.loader.readHeader(this, filename);
      // A cancelled loader gives null and leaves the status unchanged.
      if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
      {
        // A positive max age rejects playlists older than it or dated in the future
        long ageMillis = nowMillis - this.loader.timestamp;
        if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        // An IOException here, after a good header, ends in ERROR_LOADING through the catch below.
        playlist = this.loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so its catch must come first for
      // NOT_FOUND to be reported.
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
   * Any failure, whether a null playlist, a null or empty filename or a write IOException, falls
   * through to ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The writer goes into the same loader field, so onStartCommand can mark it cancelled, while
      // onDestroy spares it during SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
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

  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * STATUS always carries the current status, so receivers learn which step failed; FILENAME and
   * PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Keeps the in-memory field and the stored copy in step; every status change in this class goes
   * through here.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call right after this returns the new value.
        editor.commit();
      }
    }
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent loadIntent = new Intent("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.action.LOAD", null, context, Podcast_1590134246_510ca6d2fc_PlaylistManager.class);
    loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns the age check off, so intents made here load the file however old it
    // is.
    loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Reads the status stored by setStatus, so it works without a running service; with no stored
   * value it returns UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus storedStatus = null;
    if (prefs != null)
    {
      boolean hasStatus = prefs.contains("STATUS");
      storedStatus = null;
      if (hasStatus)
        storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    if (storedStatus == null)
      storedStatus = defaultStatus;
    return storedStatus;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
}
