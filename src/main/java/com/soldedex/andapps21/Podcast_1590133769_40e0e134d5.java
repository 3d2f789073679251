/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * directly from resource arrays in onCreate or, when those arrays need expanding, loaded or
 * expanded by the playlist manager service, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds both services and registers four local broadcast
 * receivers, and onStop saves, unbinds and unregisters them in turn. Each service connection hands
 * the playlist across and restarts a CacheSyncTask that brings cache entries in line with storage
 * and playback state before the list is redrawn. Row context menus encode the action in the group
 * id and the track index in the item id, and ringtone saves pass through write-settings and
 * storage permission steps held in pendingType and pendingIndex.
 */
package com.soldedex.andapps21;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that is its own click listener for the player buttons, its own episode-click listener
 * and its own row context-menu builder, all passed as the three listener arguments when
 * refreshAdapter creates the PlaylistAdapter.
 */
public class Podcast_1590133769_40e0e134d5 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one value holds for every instance; onCreateContextMenu offers the download and
     * download-and-play rows only while it is true.
     */
    private static boolean downloadEnabled = true;

    /**
     * Stays -1 until onCreate asks AnalyticsUtils for the id; it is then used to name the activity
     * in the fallback share text.
     */
    int activityId = -1;

    /**
     * Ringtone save awaiting permission: 1 is ringtone, 2 notification, 3 alarm, and -1 means
     * nothing pending. The value doubles as the permission request code, so
     * onRequestPermissionsResult can tell the three kinds apart.
     */
    private int pendingType = -1;
    /**
     * Track index for the pending ringtone save; -1 means none. Every dismissal, denial or
     * completion puts both pending fields back to -1 together.
     */
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * True when the track arrays must be expanded by the playlist manager; it decides whether
     * onStop saves the playlist file and whether onRestart reloads or re-expands it. Kept across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service are present;
     * refreshAdapter or the service connection consumes it and puts it back to false.
     */
    private boolean pendingPlayFromStart;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; only expandable playlists keep it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
     * is saved across recreation so the dialog comes back filled.
     */
    boolean showingTrackInfo;
    /**
     * The binding flags are set when bindService is called and cleared in onStop, so onStart does
     * not bind a second time while a connection is still pending.
     */
    private boolean cacheBinding;
    /**
     * Set by the cache connection callback and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    /**
     * Guards the audio bind in onStart and playTrack against doubling up while the connection has
     * not yet arrived.
     */
    private boolean audioBinding = false;
    /**
     * Set by audioConnection on connect and cleared on disconnect or in onStop.
     */
    private boolean audioBound = false;
    /**
     * Vertical scroll of the track info dialog; captured from the live view in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Playlist shown in the list; the same object is handed to the adapter, the audio service and
     * the playlist manager, so changes to its index or modes are seen by all of them.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    private int windowFlags = -536870913;
    private int windowFlagsAlt = -536870913;

    /**
     * Created once and reused, so quick repeated repeat-mode taps replace the text shown instead
     * of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Found in onCreate; its adapter is always cast to PlaylistAdapter wherever the code needs
     * playlist or cache calls.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeCurrentView;

    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Toolbar base colour, kept only when the base class reports a value other than -1.
     */
    private int swatchColor;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean showShareOption = true;

    /**
     * Last status line shown under the player; saved and restored so an error message survives
     * recreation.
     */
    private String statusText;

    /**
     * Flipped on each BlinkTimer tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * At most one sync runs at a time: every start first cancels the previous task, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Built while the activity is constructed on the main thread, so posted runnables run there;
     * showTrackInfo and onPrepareDialog use it to move work back onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Track to start, read from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once, either when the service connects or in refreshAdapter, whichever has both a
     * playlist and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Wraps createPlayIntent in a PendingIntent aimed at the service. Callers pass a fresh
     * IdGenerator id as the request code, so each call yields its own PendingIntent rather than
     * reusing an earlier one with old extras.
     */
    static PendingIntent createPendingPlay(Context context, Playlist playlist, int trackIndex,
                                           String titleHint, int requestCode)
    {
        // Builds the full play intent, including the nested playlist-load PendingIntent.
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, titleHint);
        // Flags are 0, so an existing PendingIntent with the same request code and an equal intent
        // would be returned unchanged.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the AudioService PLAY intent: track index, player type 2, the playlist id when a
     * playlist is given, the playlist manager's action prefix, an optional title, and a
     * PendingIntent asking the manager to load this podcast's saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String titleHint)
    {
        // Explicit intent aimed at AudioService with the PLAY action and no data URI.
        Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context,
                AudioService.class);
        // Track index is sent as given; nothing here checks it against the playlist size.
        playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value this activity writes to audioService.playerType
        // everywhere.
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            // The id goes in only when a playlist is given, so callers passing null send no
            // PLAYLIST_ID extra.
            playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);
        }
        // Passes the manager's action prefix along with the play intent.
        String playlistPrefix = Podcast_1590133769_40e0e134d5_PlaylistManager.getActionPrefix();
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
        // A null or empty title is left out instead of being sent as an empty extra.
        if (titleHint != null && !titleHint.isEmpty())
        {
            playIntent.putExtra("com.soldedex.andapps21.extra.TITLE", titleHint);
        }

        // Load request for the playlist JSON file, the same file name that savePlaylistFile and
        // loadPlaylistFile use.
        Intent loadIntent = Podcast_1590133769_40e0e134d5_PlaylistManager
                .createLoadIntent(context, "Podcast_1590133769_40e0e134d5_playlist.json");
        // A fresh request code keeps this nested PendingIntent from colliding with others built
        // for different tracks.
        PendingIntent playlistIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        // The load request travels inside the play intent as an extra.
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
        return playIntent;
    }

    /**
     * Connection to AudioService. On connect it either hands the service this playlist or adopts
     * the service's copy when both are the same playlist, then restarts cache sync and runs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs on the main thread once binding completes.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder holds a reference to the service; get() can return null, which is why the
            // block below checks audioService.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            // Stores the service for the rest of the activity; onDestroy sets it back to null.
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            // Nothing below runs until a playlist exists; if the playlist arrives later,
            // refreshAdapter does the auto-play step instead.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service playlist is simply replaced with this one and the
                // service is marked active for player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // For the same playlist the service's object is adopted, so the current index
                    // and playback state shown here are the ones the service is using. A different
                    // playlist in the service is left alone.
                    playlist = servicePlaylist;

                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Service state changed, so any running sync is cancelled and a fresh one reads
                // the new state.
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.cancel(true);
                }
                // A fresh task each time; an AsyncTask instance can only be executed once.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }

                // Example: autoPlayTrack 2 with the service stopped plays track 2; with the
                // service paused on another playlist it also plays; with it playing anything,
                // nothing starts. The check reads isStopped() || (isPaused() && !same playlist).
                if (autoPlayTrack >= 0)
                {
                    // The paused branch compares against audioService.getPlaylist(), which may
                    // already have been replaced with this playlist just above.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not it played, so a later rebind does not start the track
                    // again.
                    autoPlayTrack = -1;
                    pendingPlayFromStart = false;
                }
                else if (pendingPlayFromStart)
                {
                    // Plays the first track when a start from the top was requested and no
                    // specific track was.
                    playTrack(0);
                    pendingPlayFromStart = false;
                }
            }
            // Menu is rebuilt so the go-to-current-track item's visibility is worked out again now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Bound cache service; null until cacheConnection connects, and set back to null in onStop.
     */
    private AudioCacheService cacheService;
    /**
     * Connection to AudioCacheService. On connect it points the service at its cache files, gives
     * the adapter the service as its cache source and restarts the sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // Same binder type as the audio service; the reference is read once and stored.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and preloads this podcast's own file; onStart repeats
            // both calls when already bound. A LOADED broadcast for either name later restarts the
            // sync in AudioCacheServiceReceiver.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1590133769_40e0e134d5_cache.dat");

            // If the audio service already holds this playlist it is marked active again.
            if (audioService != null && playlist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentPlaylist))
                {
                    audioService.setActive(true);
                }
            }

            // The adapter reads per-row cache status from the service handed to it here.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot(cacheService);
            }

            // Cancels any earlier sync and starts one against the newly bound cache.
            if (cacheSyncTask != null)
            {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Cache-based UI is cleared so rows stop reading from a service that is gone.
            cacheBound = false;
            // The adapter is also told to drop its cache source below.
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    private AudioService audioService;

    /**
     * Timer callback that alternates the current-time label between visible and invisible on each
     * tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                // The visibility is set from the flag before it flips, so the label alternates on
                // successive ticks.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag only flips while the view exists.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label, then reschedules itself 1000 ms
     * later while the service reports playing. It stops once paused or stopped, or when seekBar or
     * audioService is null, and onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // No service means no position to show and no reschedule.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when no position is known, which takes the else
                    // branch.
                    int seekPosition = audioService.getPosition();
                    // A known position is shown both on the bar and as text through
                    // TimeFormatter.formatMilliseconds.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);

                        // Looked up lazily because the reference may have been cleared or never
                        // found.
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            String timeText = TimeFormatter.formatMilliseconds(seekPosition);
                            timeCurrentView.setText(timeText);
                        }
                    }
                    else
                    {
                        // -1 is passed straight to the bar while the label shows 0:00.
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            // Fixed text shown when the service reports no position.
                            timeCurrentView.setText("0:00");
                        }
                    }

                    // Only a playing service keeps the loop going; posting on the seek bar ties
                    // the callback to that view.
                    if (audioService.isPlaying())
                    {
                        // Re-posts itself once a second while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refresh menu item; held only while needRefreshAction is true, so spinner calls can reach it,
     * otherwise null.
     */
    private MenuItem refreshItem;

    /**
     * Item whose info is being fetched; non-null from the moment dialog 3 is requested until a
     * result or cancel. It is saved across recreation.
     */
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running info fetch; it is cancelled on destroy or when the progress dialog is cancelled, and
     * nulled when a result is shown.
     */
    MetadataTask infoTask;
    /**
     * Declared volatile, so a write on one thread is seen by reads on any other; it is saved and
     * restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * View inflated for dialog 2; onPrepareDialog, updateTrackInfoViews and onSaveInstanceState
     * reach the dialog's text and scroll views through it.
     */
    private View trackInfoView;

    /**
     * Analytics type label, fixed for this activity.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1590133769_40e0e134d5_activity_title);
    }

    /**
     * Delegates to the shared static checker with the name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * One checker shared by every instance through the static field.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the list, restores saved UI state, reads the auto-play extra, then either builds the
     * playlist from resources, starts loading the saved playlist, or defers to a load or expansion
     * the manager already has running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class is called first; setContentView is overridden below to give it
        // audio_main, so the views looked up next exist.
        super.onCreate(savedInstanceState);

        // Same manager later used to register and unregister the four receivers in onStart and
        // onStop.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1590133769_40e0e134d5_activity_title);
        // The list view from the audio_main layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not resize the RecyclerView itself, letting it skip relayout of its own size
        // when content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only looked up while still at its initial -1.
        if (activityId == -1)
        {
            activityId = AnalyticsUtils.getActivityId(this);
        }

        // True when a track info fetch was in progress at save time; together with
        // showingTrackInfo it forces a fresh playlist load below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restores the dialog state and the text fields that onSaveInstanceState wrote.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key name matches the one onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the scroll is saved only while the dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored status text is pushed to the title view straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setStatusText(statusText);
            }

            // Refresh spinner state; onCreateOptionsMenu acts on these once the menu exists.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch intent may ask for a track to start automatically.
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A start-from-top is never carried over from a previous instance.
        pendingPlayFromStart = false;

        // When the manager is idle this instance decides how to get a playlist; when it is busy,
        // the result arrives by broadcast instead.
        if (!Podcast_1590133769_40e0e134d5_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decides from the track type and file arrays whether the playlist needs expanding.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1590133769_40e0e134d5_track_types,
                    R.array.Podcast_1590133769_40e0e134d5_track_files);
            // Expandable playlists come from the saved JSON file or a fresh expansion, so the
            // refresh action is offered.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. Passing 0 while track info is
                // showing or being fetched asks for a load regardless of the file's age.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylistFile(maxAge);
            }
            else
            {
                // Non-expandable playlists are built here directly from the resource arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id as expandPlaylist uses, so playlists built either way carry one id.
                builder.id = "Podcast_1590133769_40e0e134d5/podcast_playlist_8";

                // Tracks are taken from the four parallel resource arrays: files, titles,
                // descriptions and types.
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Podcast_1590133769_40e0e134d5_track_files,
                        R.array.Podcast_1590133769_40e0e134d5_track_titles,
                        R.array.Podcast_1590133769_40e0e134d5_track_descriptions,
                        R.array.Podcast_1590133769_40e0e134d5_track_types);
                // Every playlist built here starts manual, with repeat off.
                tracksBuilder.playlistType = Playlist.PlaylistType.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5_Episode";
                // The built playlist becomes the one shared with the adapter and, later, the
                // service.
                playlist = tracksBuilder.build();

                // Creates the adapter and runs any auto-play the service already permits.
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start the flags are set from the resource arrays; after recreation the
            // restored values are kept.
            if (savedInstanceState == null)
            {
                // playlistExpandable and needRefreshAction are both set to the same result.
                playlistExpandable = needRefreshAction =
                                             Playlist.isExpandable(this, R.array.Podcast_1590133769_40e0e134d5_track_types,
                                                     R.array.Podcast_1590133769_40e0e134d5_track_files);
            }
            // A running expansion shows the refresh spinner, which may be deferred until the menu
            // exists.
            if (Podcast_1590133769_40e0e134d5_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad slot from the layout is filled here and again in onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // Reads the current display rotation once.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            // Left at -1 if no display is returned.
            rotation = display.getRotation();
        }
    }

    /**
     * Loads the content ad again when the base class triggers its delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * Builds the share text. Example: title T with artist R only gives "T (R) " followed by the
     * item URI. With no title only the URI is used, and with neither the result is empty.
     */
    private String describeItem(AudioItem item)
    {
        // Stays empty when the item is null or has neither a title nor a URI.
        String current = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {

                String album = item.album;
                String artist = item.artist;
                String date = item.date;

                current = title;
                boolean mustCloseParen = false;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isYear = date != null && date.length() > 0;
                // Example: album A, artist R and a date give "T (A, R, formatted date)"; the
                // separators change with which parts are present.
                if (isAlbum || isArtist || isYear)
                {
                    current += " (";
                    mustCloseParen = true;
                    if (isAlbum)
                    {
                        current += album;
                        if (isArtist)
                        {
                            current += ", " + artist;
                        }
                        if (isYear)
                        {
                            // The date string is parsed, then formatted as an abbreviated date for
                            // the device locale.
                            Date parsed = DateParser.parse(date);
                            current += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (isArtist)
                    {
                        current += artist;
                        if (isYear)
                        {
                            Date parsed = DateParser.parse(date);
                            current += ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (isYear)
                    {
                        Date parsed = DateParser.parse(date);
                        current += DateUtils.formatDateTime(this, parsed.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                }

                if (mustCloseParen)
                {
                    current += ")";
                }

                // A space goes between the text and the URI.
                if (current.length() > 0)
                {
                    current += " ";
                }
                current += item.uri;
            }
            else
            {
                // Without a title the text is just the URI, when it is non-empty.
                String name = item.uri;
                if (name != null && name.length() > 0)
                {
                    current = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; an empty result stays empty so
        // callers can substitute their own fallback.
        return current.length() > 0 ? getString(R.string.listening_to, current) : current;
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * Without it, it shows a rationale dialog or requests directly, and the rest happens in
     * onRequestPermissionsResult.
     */
    private void saveWithPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        // Already granted: the action runs now and the pending values are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial the system reports that a rationale should be shown, so the
            // explanation dialog comes first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is the request code, so the result callback
                                // knows which sound kind to set.
                                ActivityCompat.requestPermissions(Podcast_1590133769_40e0e134d5.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative or any other button abandons the pending save.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                // Back or an outside tap abandons the save the same way.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else
            {
                // No rationale needed, so the permission is requested at once with the type as the
                // request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Maps the type codes to RingtoneManager types; any other value does nothing.
            switch (type)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the action, so a later permission result does not run it again.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Shared Yes/No dialog; the one click listener takes both buttons and switches on which one
     * was pressed.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is built and shown in one chain; the cancel listener covers back presses and
        // outside taps.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True for a non-null URI that differs from lastBadUrl. Only then is a live stream's info
     * fetched again.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Called when an info fetch finishes. It clears the task and item, then, on the UI thread,
     * removes the progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {
        // Clearing these first means onSaveInstanceState no longer records a fetch in progress.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            // Posted so a result delivered off the UI thread still touches dialogs and views on
            // the main thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not dismissed, so onCreateDialog builds a
                    // new one for the next request.
                    removeDialog(3);

                    String detailText = "";
                    // result is compared by identity with StreamMetadata.empty(). Only a real
                    // result adds the stream title and the listener and bitrate lines.
                    if (result != null && result != StreamMetadata.empty())
                    {
                        // Platform line separator joins the sections of the text.
                        String ls = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                        {
                            // Example: item title "Show" with stream song "Song" gives "Show", two
                            // line breaks, then "Song".
                            trackInfoTitle = item.title + ls + ls + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero streamStatus selects the online text; the listener counts and
                        // bitrate follow, one per line.
                        detailText += getString(result.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        detailText += ls + getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners);
                        detailText += ls + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        detailText += ls + getString(R.string.metadata_max_listeners, result.maxListeners);
                        detailText += ls + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    // An empty detail string later hides that section in onPrepareDialog.
                    trackInfoShoutcast = detailText;

                    // Artist, album and year are blanked so their sections are hidden for stream
                    // results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, so onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track info and the dialog's scroll position before they are filled for another
     * item.
     */
    void resetTrackInfo()
    {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Has the options menu prepared again once new track info is held.
     */
    void refreshTrackInfoMenu()
    {
        supportInvalidateOptionsMenu();
    }

    /**
     * Shows the held title in the track info dialog's view while the dialog is showing. The other
     * sections are laid out when the dialog is prepared.
     */
    void updateTrackInfoViews()
    {
        if (!showingTrackInfo || trackInfoView == null)
        {
            return;
        }
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null)
        {
            titleTextView.setText(trackInfoTitle);
        }
    }

    /**
     * Stores the text so it survives recreation, then shows it in the title view when one is
     * found.
     */
    private void setStatusText(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Makes a track current, gives the service this playlist and starts it with a PLAY intent,
     * adding a resume position from the cache when one is stored. Without an adapter item or a
     * service only the playlist index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The index is set even when nothing else below can run.
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter's rows at the same index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            // The service is handed this playlist and marked active before the play request.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The action and class come from the service object itself.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", index);
            int seekTo;
            if (cacheService != null)
            {
                // Stored value for the URI; it is sent as SEEK_TO only when it is zero or more.
                seekTo = cacheService.getCacheIndex(item.uri);
                if (seekTo >= 0)
                {
                    intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
                }
            }
            // startService delivers the play request even while the bind below is still pending.
            startService(intent);

            // Cleared so the next status update looks the title view up again.
            titleView = null;

            // Binds with the same intent when not yet bound; audioBinding keeps onStart from
            // binding a second time.
            if (!audioBound)
            {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // True when the cache service knows a local file for the path and that file exists.
    private boolean isCachedFileAvailable(AudioCacheService service, String path)
    {
        return service != null && path != null && path.length() > 0
                && new File(service.getLocalPath(path)).exists();
    }

    /**
     * Background pass that brings cache entries in line with storage and playback. Retained
     * entries whose file is gone lose the retained flag; downloaded entries become retained if
     * their file exists, otherwise NONE; queued downloads restart when storage is writable; stale
     * PLAYING or STREAMING marks become STOPPED; the current track mirrors the service state. It
     * returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask() {}

        /**
         * Runs on a worker thread and reads the activity's fields directly.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // A local copy keeps the loop on one service object even if onStop clears the field
            // mid-run.
            AudioCacheService cacheService = Podcast_1590133769_40e0e134d5.this.cacheService;
            boolean changed = false;

            // Needs both a playlist and a cache; otherwise it reports no change.
            if (playlist != null && cacheService != null)
            {
                // Storage state is read once per pass, not per item.
                boolean mounted = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isStorageWritable();
                if (audioService != null)
                {
                    // Playback-dependent rules apply only when the service holds this same
                    // playlist.
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When not active, activeItem comes from AudioItem.empty(), and isCurrent is
                    // further gated by active below.
                    AudioItem activeItem = active ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // isCancelled is checked on every item, so cancel(true) from a newer sync or
                    // onStop ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrent = item.isSameItem(activeItem);
                            // Only entries the cache already knows are reconciled; the
                            // current-track step below runs either way.
                            if (cacheService.containsItem(key))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                // Retained entries need their file on mounted storage; otherwise
                                // they lose the flag.
                                if (cacheItem.retained)
                                {
                                    // Unmounted storage counts as a missing file even when the
                                    // record names one.
                                    boolean hasExternal = mounted && isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (!hasExternal)
                                    {
                                        cacheService.setItemRetained(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // Downloaded but not yet retained: an existing file makes it
                                    // retained, a missing one resets it to NONE. Both count as a
                                    // change.
                                    boolean hasExternal = mounted && isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (hasExternal)
                                    {
                                        cacheService.setItemRetained(key, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    // Set in both branches because either update alters the row.
                                    changed = true;
                                }

                                // Status is read from the cacheItem fetched above, before this
                                // pass's updates.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are resumed only when storage is writable, and
                                // only for remote tracks that are not live streams.
                                if (storageWritable && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    // Live streams are never downloaded.
                                    if (item.isRemote() && !item.trackType.isLiveStream())
                                    {
                                        cacheService.downloadAudio(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // Example: track 3 marked PLAYING while the service has moved
                                    // to track 5, or plays another playlist, becomes STOPPED.
                                    if (!active || !isCurrent)
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }

                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (active && isCurrent)
                            {
                                // A stopped service leaves the entry as it is.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the storage rules run; playback marks are left as
                    // they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String key = item.uri;
                            if (cacheService.containsItem(key))
                            {
                                CacheItem cacheItem = cacheService.getCacheItem(key);
                                if (cacheItem.retained)
                                {
                                    boolean hasExternal = mounted && isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (!hasExternal)
                                    {
                                        cacheService.setItemRetained(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean hasExternal = mounted && isCachedFileAvailable(cacheService, cacheItem.fileName);
                                    if (hasExternal)
                                    {
                                        cacheService.setItemRetained(key, true);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        /**
         * Nothing to do on cancel; the adapter is left as it is.
         */
        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread after the pass; the list is redrawn only when the pass changed
         * something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // Unboxes the flag returned by doInBackground.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the current playlist to the list, creating the adapter the first time, then restores
     * the scroll position and runs a pending auto-play or start-from-top if the service is
     * connected.
     */
    private void refreshAdapter()
    {
        // Nothing to do before the list view exists.
        if (recyclerView == null) return;
        // First call creates the adapter with this activity as all three listeners; cacheService
        // may still be null here and is supplied later by the cache connection.
        if (recyclerView.getAdapter() == null)
        {
            // The adapter gets the playlist, the cache service and the podcast row layout.
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, cacheService,
                            R.layout.podcast_list_row_podcast_1590133769_40e0e134d5);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        // Scroll is restored on every refresh from the value saveListPosition stored.
        restoreListPosition();

        // Auto-play waits until both the playlist and the service exist; the service connection
        // runs the same logic in the other order.
        if (playlist != null && audioService != null)
        {
            // Same rule as on service connect: play only when the service is stopped, or paused on
            // a different playlist, then clear the request either way.
            if (autoPlayTrack >= 0)
            {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                // The parentheses make the paused case require a different playlist.
                if (audioService.isStopped() ||
                            (audioService.isPaused() && !active))
                {
                    playTrack(autoPlayTrack);
                }
                // Both requests are dropped once handled, even if nothing played.
                autoPlayTrack = -1;
                pendingPlayFromStart = false;
            }
            else if (pendingPlayFromStart)
            {
                // Start from track 0 under the same service-state rule.
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                            (audioService.isPaused() && !active))
                {
                    playTrack(0);
                }
                pendingPlayFromStart = false;
            }
        }
    }

    /**
     * Get the shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode currentMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                currentMode = audioService.getShuffleMode();
            }
            else
            {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    /**
     * Scrolls to the index saved in this activity's private preferences, defaulting to 0.
     */
    private void restoreListPosition()
    {
        // getPreferences gives the preferences file private to this activity.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Missing key gives 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current track, in
     * this activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // First row fully on screen, not merely partly visible.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as 0.
            if (index == RecyclerView.NO_POSITION) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // Playback state is stored by enum name, with the current index alongside.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously; onPause and the refresh action both call this.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean serviceHoldsThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * a shared preferences file, and shows the change text as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String change)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Named preferences file, separate from this activity's own getPreferences file.
        SharedPreferences sharedPreferencesForModes =
                getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferencesForModes != null)
        {
            SharedPreferences.Editor editor = sharedPreferencesForModes.edit();
            if (editor != null)
            {
                // Stored by enum name.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null here, so only the repeat button shows a toast.
        if (change != null && change.length() > 0)
        {

            if (change != null && change.length() > 0)
            {
                // The toast is created lazily and then reused.
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null)
                {
                    toast.setText(change);
                    toast.show();
                }
            }
        }
    }

    /**
     * Write-settings access is checked only from API 23 (M); older versions always report true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Settings.System.canWrite exists only from M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending save and asks the user to allow system-settings writes; the positive
     * button opens the system screen, whose result returns to onActivityResult under request code
     * 50.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        // Explanation text shown before sending the user to system settings.
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // System screen where the user grants this app write-settings access.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // package: URI naming this app, so the screen opens on its entry.
                        intent.setData(Uri.parse("package:com.soldedex.andapps21"));
                        // Request code 50 is the one onActivityResult checks.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        // Cancelling the dialog drops the pending save.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * True unless a telephony manager exists and reports no phone radio; setRingtone refuses
     * ringtones when this is false.
     */
    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager is treated as having a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Human name for a sound type, used in toasts.
     */
    private String ringtoneTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // Any other type throws; the callers here only pass the three RingtoneManager types.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * True only for the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks storage, playlist, index, live-stream status and phone support, then starts
     * SetRingtoneService with the item, the playlist folder and the sound type; each failed check
     * shows a toast instead.
     */
    private void setRingtone(int index, int type)
    {
        // External storage must be mounted before anything else is checked.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // Out-of-range indices leave item null, which gives the could-not-get-item toast.
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    // Live streams have no file to save as a sound.
                    if (item.trackType.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Ringtones are refused on devices with no phone radio; notification and
                        // alarm sounds still go through.
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // The work is handed to SetRingtoneService with three extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns "podcast_event": the lower-cased join of "Podcast" and "_event".
     */
    private static String eventName()
    {
        // The empty-string prefix makes the whole expression a string join.
        return ("" + "Podcast" + "_event").toLowerCase();
    }

    /**
     * Publishes the playlist through the manager's static setter, then starts its SAVE action for
     * this podcast's JSON file; the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent(
                "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.action.SAVE",
                null, this, Podcast_1590133769_40e0e134d5_PlaylistManager.class);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1590133769_40e0e134d5_playlist.json");
        // Set before the service starts, so the manager has the playlist when it handles SAVE.
        Podcast_1590133769_40e0e134d5_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to LOAD the saved file if it is no older than maxAge milliseconds; the
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent(
                "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.action.LOAD",
                null, this, Podcast_1590133769_40e0e134d5_PlaylistManager.class);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1590133769_40e0e134d5_playlist.json");
        // 0 asks for a load whatever the file's age; onCreate and onRestart pass one day
        // otherwise.
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with the usual id and modes plus the resource array ids,
     * asks it to EXPAND and then save, and starts the refresh spinner; the filled playlist arrives
     * as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // Built on the application context.
        Intent intent = new Intent(
                "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1590133769_40e0e134d5_PlaylistManager.class);

        // Same id and modes as the playlist onCreate builds directly, but with no tracks yet.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1590133769_40e0e134d5/podcast_playlist_8";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5_Episode";
        Playlist newPlaylist = builder.build();
        // Published before the intent is sent, so the manager expands this playlist object.
        Podcast_1590133769_40e0e134d5_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1590133769_40e0e134d5_track_files);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1590133769_40e0e134d5_track_titles);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1590133769_40e0e134d5_track_descriptions);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1590133769_40e0e134d5_track_types);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1590133769_40e0e134d5_playlist.json");
        // Tells the manager to save the file once expansion finishes.
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * so onCreateOptionsMenu can start it.
     */
    private void startRefreshProgress()
    {
        boolean defer = false;
        // refreshItem is null until the menu is created, and whenever the refresh action is
        // removed.
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            defer = true;
        }
        // True only when the spinner could not start yet.
        progressWhenReady = defer;
    }

    /**
     * Collapses the refresh action view if present and drops any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Keeps the toolbar base colour the base class worked out.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int textColor)
    {
        // -1 leaves the previous value.
        if (baseColor != -1)
        {
            swatchColor = baseColor;
        }
    }

    /**
     * Gives the base class the audio_main layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Player buttons: play, pause and stop go to the service as intents; previous and next go to
     * the service only when it holds this playlist, otherwise they move the local cursor and
     * redraw; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Buttons are told apart by view id.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the service this playlist and starts at its current index, or 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Index 0 when there is no playlist.
                    intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause, and stop below, need a bound service and do nothing otherwise.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // With another playlist in the service, previous only moves this playlist's
                // cursor, so the other playlist keeps playing.
                if (serviceHoldsThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Local step back; the adapter is redrawn to show the new current row.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged(); // playlist has changed
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next)
            {
                if (serviceHoldsThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Local manual advance, used when the service plays something else.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;

                String message = "";
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF.
                Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Example: ONE_TRACK moves to ALL_TRACKS and shows the repeating-all message.
                switch (currentMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Cancels a running info fetch and drops service and item references before the base class
     * tears down.
     */
    @Override
    public void onDestroy()
    {
        // cancel(true) also interrupts the fetch's worker thread.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        // Later callbacks see no service after destruction.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the track info dialog state and text, the refresh flags and the status text; onCreate
     * reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read from the live dialog view only while it is showing; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Text fields are saved even when empty or null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service (START action) and the cache service if not already bound or
     * binding, otherwise re-points the bound cache at its files, then registers the four local
     * broadcast receivers that onStop removes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Play mode is read again each time the activity becomes visible.
        playMode = PodcastPreferences.getPlayMode(this);

        // Both flags are checked, so a connection still pending from an earlier call is not bound
        // twice.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;

            // START action intent for AudioService, player type 2.
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Same guard for the cache service.
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding keeps it running after onStop unbinds.
            startService(intent);
            // BIND_IMPORTANT raises the bound service's priority to match this client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            // Already bound across a stop and start: file selection and preload are run again.
            if (cacheService != null)
            {
                cacheService.switchCurrentFile("audio_cache.dat");
                cacheService.preloadCache("Podcast_1590133769_40e0e134d5_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null; onStop nulls the fields after
        // unregistering.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            // Default category on every filter, matching the category-free broadcasts the local
            // manager delivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                // Cache status changes, downloads, deletions, loads, cancels and errors.
                localBroadcast.registerReceiver(cacheReceiver, filter);
            }
        }

        // Playback state, position, now-playing text, track and error broadcasts.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        // Results from SetRingtoneService.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist if the manager is idle, cancels the sync, unbinds both
     * services, asks the cache to save, unregisters every receiver, drops cached views and stops
     * the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Podcast_1590133769_40e0e134d5_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        // Stopped before unbinding, so the task does not keep working against services being
        // released.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when the connection is still pending.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // The adapter stops reading from the cache service before it is released.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSnapshot(null);
        }

        // Save request goes out while cacheService still holds its reference; it may be null if
        // the bind never connected.
        AudioCacheService.requestSave(this, cacheService);

        // The reference is dropped after unbinding, so later code sees no cache service until the
        // next connect.
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Receivers are unregistered and nulled, so onStart registers fresh ones.
        if (cacheReceiver != null)
        {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared views end the progress loop and force fresh lookups on return.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears any deferred start.
        stopRefreshProgress();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Runs after the base pause, while the layout manager still holds the list.
        saveListPosition();

        // Reset each pause; onRetainCustomNonConfigurationInstance sets it.
        retainingConfig = false;
    }

    /**
     * Inflates the options menu, pins the share item as an action when sharing is on, and keeps
     * the refresh item only when needRefreshAction is true, starting a deferred spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is shown as an always-visible action with a black share icon.
        if (showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so spinner calls can reach it.
        if (needRefreshAction)
        {
            // Captured before the deferred spinner check below.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            // Without a refresh action the item is removed and the reference dropped, so spinner
            // calls do nothing.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Ends in the base class's three-argument menu method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Builds the long-press menu for a row. Group ids carry the action (11 download and play, 12
     * download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4
     * share) and every item id is the track index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Invalid indices or no playlist give an empty menu.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // Header shows the track title, or a generic title when the item is missing.
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every action except share needs the cache service.
            if (cacheService != null)
            {
                // Remote tracks with no local copy get the download and stream actions; every
                // other case gets the play-control actions.
                if (item != null && item.isRemote() && (!item.isLocalFile()) &&
                            (!cacheService.hasLocalFile(item.uri)))
                {
                    // Download rows are offered only while the static flag allows it.
                    if (downloadEnabled)
                    {
                        String key = item.uri;

                        boolean canDownload = false;
                        if (cacheService != null)
                        {
                            CacheItem.CacheStatus status = cacheService.getItemStatus(key);
                            // Download is offered unless the entry is QUEUED, DOWNLOADING,
                            // DOWNLOADED or PLAYING; for example NONE or STOPPED allows it.
                            canDownload = status != CacheItem.CacheStatus.QUEUED &&
                                                  status != CacheItem.CacheStatus.DOWNLOADING &&
                                                  status != CacheItem.CacheStatus.DOWNLOADED &&
                                                  status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload)
                        {
                            // Download-and-play is hidden while the track is streaming; a plain
                            // download is still offered.
                            if (cacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11, index, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            // Plain download, group 12.
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String key = item.uri;

                    // Cancel is offered only during an active download.
                    boolean isDownloading = false;

                    if (cacheService != null)
                    {
                        CacheItem.CacheStatus status = cacheService.getItemStatus(key);
                        isDownloading = status == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (isDownloading)
                    {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    key = item.uri;

                    // Stream is offered unless the entry is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream = false;
                    if (cacheService != null)
                    {
                        CacheItem.CacheStatus status = cacheService.getItemStatus(key);
                        // Same shape as the download check, with STREAMING in place of QUEUED.
                        canStream = status != CacheItem.CacheStatus.STREAMING &&
                                            status != CacheItem.CacheStatus.DOWNLOADING &&
                                            status != CacheItem.CacheStatus.DOWNLOADED &&
                                            status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream)
                    {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // Play controls apply only to the service's current track within this same
                    // playlist.
                    boolean isCurrentPlaylist =
                            audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    // True only when the service holds this playlist and this row is its current
                    // index.
                    boolean hasPlaylistIndex = (isCurrentPlaylist && playlist.isCurrentIndex(index));
                    if (hasPlaylistIndex && audioService.isPlaying())
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the service playing or paused; rewind also needs a position past
                    // 0.
                    if (hasPlaylistIndex &&
                                (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // Other rows offer rewind when the cache holds a stored value above 0 for
                        // the track.
                        int lastPosition = cacheService.getCacheIndex(item.uri);
                        if (lastPosition > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    // Local or cached tracks: controls follow the playlist's recorded playback
                    // state.
                    boolean isCurrentPlaylist =
                            audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean hasPlaylistIndex = (isCurrentPlaylist && playlist.isCurrentIndex(index));
                    // State comes from the playlist object, not from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is current and Playing.
                    if (!hasPlaylistIndex || (state != AudioService.PlaybackState.Playing))
                    {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    // Pause while the current row is Playing or Preparing.
                    if (hasPlaylistIndex &&
                                (state == AudioService.PlaybackState.Playing ||
                                         state == AudioService.PlaybackState.Preparing))
                    {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop whenever the current row is not Stopped.
                    if (hasPlaylistIndex &&
                                state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    }
                    // Rewind follows the same two sources as in the remote branch.
                    if (hasPlaylistIndex)
                    {
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // Stored value above 0 enables rewind for rows that are not current.
                        int lastPosition = cacheService.getCacheIndex(item.uri);
                        if (lastPosition > 0)
                        {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when a local file exists for the track.
                    if (item != null && cacheService.hasLocalFile(item.uri))
                    {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added last, whatever the cache state.
            if (shareContextEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action by group id with the track index as item id. Groups 1 to 3 go
     * through the write-settings and storage permission steps, 6 opens the progress dialog that
     * starts an info fetch, and the rest sit in the nested switch; unknown groups or id -1 go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int groupId = item.getGroupId();
        int id = item.getItemId();
        Intent intent;
        // -1 means the item carries no track index.
        if (id != -1)
        {
            // Sound-setting groups and the info action are handled first; the rest fall to the
            // nested switch.
            switch (groupId)
            {
                case 1:
                    // Each sound kind runs only when its flag is set.
                    if (ringtoneEnabled)
                    {
                        // Write-settings access is needed first; once granted, saveWithPermission
                        // checks storage permission.
                        if (canWriteSettings())
                        {
                            saveWithPermission(1, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(2, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            saveWithPermission(3, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                // Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog
                // starts the fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem browseItem = playlist.getItem(id);
                        if (browseItem != null)
                        {
                            // Set before showDialog because onPrepareDialog reads it.
                            trackInfoItem = browseItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    // Remaining groups; any unknown one returns the base class result.
                    switch (groupId)
                    {
                        case 4:
                            if (shareContextEnabled)
                            {
                                intent = null;
                                if (playlist != null)
                                {
                                    AudioItem shareItem = playlist.getItem(id);
                                    if (shareItem != null)
                                    {
                                        String text = describeItem(shareItem);
                                        // Empty share text falls back to listening-to with the
                                        // activity name.
                                        if (text.length() == 0)
                                        {
                                            text = getString(R.string.listening_to,
                                                    AnalyticsUtils.getActivityName(this, activityId));
                                        }

                                        // Plain-text send intent handed to the system chooser.
                                        intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, text);
                                    }
                                    else
                                    {
                                        Toast toast = Toast.makeText(this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                                else
                                {
                                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                    toast.show();
                                }

                                if (intent != null)
                                {
                                    startActivity(intent);
                                }
                            }
                            break;
                        // Stream and play both start the track through playTrack.
                        case 14:
                        case 15:
                            playTrack(id);

                            eventName();

                            getActivityTitleForAnalytics();
                            break;
                        // Download without auto-play, only for remote tracks that are not live
                        // streams.
                        case 12:
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(id);
                                // Local files and live streams are never downloaded.
                                if (audioItem != null && audioItem.isRemote() && (!audioItem.trackType.isLiveStream()))
                                {
                                    // The bound service is called directly; otherwise a DOWNLOAD
                                    // intent starts it with AUTOPLAY false.
                                    if (cacheService != null)
                                    {
                                        cacheService.downloadAudio(audioItem.uri, false);
                                    }
                                    else
                                    {
                                        // Fallback DOWNLOAD intent with the URI and AUTOPLAY
                                        // false.
                                        intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        // Download and play: the cache service is given a PendingIntent that
                        // starts playback of this track.
                        case 11:
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null && audioItem.isRemote() && (!audioItem.trackType.isLiveStream()))
                                {
                                    // Unique request code so the PendingIntent is not shared with
                                    // other tracks.
                                    int requestCode = IdGenerator.nextId();
                                    // Carries the track index and title for the later play
                                    // request.
                                    PendingIntent autoPlay = createPendingPlay(this, playlist, id, audioItem.title, requestCode);
                                    if (autoPlay != null)
                                    {
                                        if (cacheService != null)
                                        {
                                            // The direct call passes the same PendingIntent the
                                            // intent fallback below sends as AUTOPLAY_INTENT.
                                            cacheService.startDownload(audioItem.uri, false, true, autoPlay);
                                        }
                                        else
                                        {
                                            // Fallback intent sets AUTOPLAY true and carries the
                                            // PendingIntent.
                                            intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", autoPlay);
                                            startService(intent);
                                        }

                                        eventName();
                                        getActivityTitleForAnalytics();
                                    }
                                    else
                                    {
                                        Toast toast = Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }
                            break;
                        // Cancel needs a bound cache service; without one nothing happens.
                        case 13:
                            if (playlist != null)
                            {
                                if (cacheService != null)
                                {
                                    AudioItem audioItem = playlist.getItem(id);
                                    if (audioItem != null)
                                    {
                                        // Cancels the download keyed by the track URI.
                                        cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        // Delete goes direct when bound, otherwise through a DELETE intent.
                        case 19:
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null)
                                {
                                    // The file is deleted by URI key.
                                    if (cacheService != null)
                                    {
                                        cacheService.deleteItem(audioItem.uri);
                                    }
                                    else
                                    {
                                        intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                    }
                                }
                            }
                            break;
                        // Pause applies only to the service's current track in this playlist.
                        case 16:
                            if (audioService != null && playlist != null)
                            {
                                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                                // Rows that are not current are ignored, even though the menu
                                // could be stale.
                                if (active && playlist.isCurrentIndex(id))
                                {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);

                                    intent =
                                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        // Stop under the same current-track rule.
                        case 17:
                            if (audioService != null && playlist != null)
                            {
                                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                                if (active && playlist.isCurrentIndex(id))
                                {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);

                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                            break;
                        // Rewind: the current track is sought to 0 and its cache value reset; any
                        // other track only has its cache value reset. The list is redrawn when
                        // either happens.
                        case 18:
                            if (audioService != null && playlist != null)
                            {
                                boolean restarted = false;
                                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                                // Only the current track is sought.
                                if (active && playlist.isCurrentIndex(id))
                                {
                                    audioService.playerType = 2;
                                    audioService.setActive(true);

                                    // Moves playback to the start of the track.
                                    audioService.seekTo(0);
                                    if (cacheService != null)
                                    {
                                        cacheService.setItemPriority(playlist.getUri(id), 0);
                                    }
                                    restarted = true;
                                }
                                else if (cacheService != null)
                                {
                                    // Without seeking, the stored value is reset to 0.
                                    cacheService.setItemPriority(playlist.getUri(id), 0);
                                    restarted = true;
                                }

                                // Redraws only when one of the branches ran.
                                if (restarted)
                                {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null)
                                    {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        }
        else
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Opens the episode screen for the tapped row once any interstitial ad finishes; negative
     * indices are ignored.
     */
    @Override
    public void onEpisodeClick(int index)
    {
        // Negative indices mean no row.
        if (index < 0) return;

        Intent intent = new Intent(this, Podcast_1590133769_40e0e134d5_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the stack instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen gets the playlist through the manager's static setter, not through
        // the intent.
        Podcast_1590133769_40e0e134d5_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch is wrapped so it runs after the interstitial.
        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Shows the go-to-current-track item only when the service holds this playlist and it has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null)
        {
            // Hidden whenever there is no playlist or no service.
            boolean canGoToCurrent = false;
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isCurrentPlaylist && index != -1)
                {
                    canGoToCurrent = true;
                }
            }

            // Visibility is recomputed on every menu invalidation.
            gotoCurrentTrack.setVisible(canGoToCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles option items; unhandled ones fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId)
        {
            // Opens the episode screen at the current track, or toasts that there is none.
            case R.id.goto_current_track:
                boolean found = false;
                if (playlist != null && audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && index != -1)
                    {
                        Intent intent = new Intent(this, Podcast_1590133769_40e0e134d5_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1590133769_40e0e134d5_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);

                        found = true;
                    }
                }
                if (!found)
                {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;

            // Refresh saves the scroll, then asks for a fresh expansion.
            case R.id.refresh:
                // refreshAdapter restores this position when the expanded playlist arrives.
                saveListPosition();
                // Also starts the spinner.
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Menu repeat choices apply silently, passing null so no toast is shown.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            // Opens the preferences screen; play mode is read again in onStart.
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // Stop is sent to the service, and the item is handled even without one.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Builds share text from, in order: the service's now-playing text plus current URI,
            // the playlist's current item, or the activity name.
            case R.id.share:
                String text = "";
                // The service is used only while active.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    // Now-playing text equal to the no-track string is skipped.
                    if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        // Example: now playing "X" with URI U gives listening_to("X"), a space,
                        // then U.
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without an active service the playlist's current item is described instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeItem(currentItem);
                }

                // Final fallback names the activity.
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Creates dialog 2, the track info dialog, and dialog 3, the indeterminate progress dialog for
     * a fetch; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Track info dialog built around an inflated view; OK and cancel both clear
            // showingTrackInfo.
            case 2:
            {
                LayoutInflater infoInflater = LayoutInflater.from(this);
                // Inflated once per dialog instance and kept for onPrepareDialog and state saving.
                trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK closes the dialog and marks it not showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            // Progress dialog shown while track info is fetched.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the dialog stops the fetch and clears its item.
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // Removed, not dismissed, so the next request builds a new dialog.
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(listener);

                break;
            }
            // Unknown ids are left to the base class.
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;

    }

    /**
     * For dialog 2, fills each section of the info view and hides empty ones. For dialog 3, starts
     * the right fetch: a stream task for live streams, an asset task for bundled files, an HTTP
     * task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // The info view is filled only while showingTrackInfo is true.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // Empty title falls back to the no-title string.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                              trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section has a heading, a rule line and a text view; all three are shown or
                // hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView captionView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist section is shown only for a non-empty value.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (captionView != null)
                    {
                        captionView.setText(trackInfoArtist);
                        captionView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (captionView != null)
                    {
                        captionView.setVisibility(View.GONE);
                    }
                }

                // Album section, same rule.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                captionView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (captionView != null)
                    {
                        captionView.setText(trackInfoAlbum);
                        captionView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (captionView != null)
                    {
                        captionView.setVisibility(View.GONE);
                    }
                }

                // Year section, same rule.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                captionView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (captionView != null)
                    {
                        captionView.setText(trackInfoYear);
                        captionView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (captionView != null)
                    {
                        captionView.setVisibility(View.GONE);
                    }
                }

                // Stream details section from showTrackInfo, same rule.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                captionView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (captionView != null)
                    {
                        captionView.setText(trackInfoShoutcast);
                        captionView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (captionView != null)
                    {
                        captionView.setVisibility(View.GONE);
                    }
                }

                // Description section; it also restores the saved scroll position.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                captionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (captionView != null)
                    {
                        captionView.setText(trackInfoDescription);
                        captionView.setVisibility(View.VISIBLE);

                        // Scroll view inside the dialog layout.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (captionView != null)
                    {
                        captionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Snapshot of the item being fetched; null leads to the error runnable below.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams are fetched only when their URI differs from lastBadUrl; otherwise
                // empty metadata is shown at once.
                if (item.trackType.isLiveStream())
                {
                    // A null URI also skips the fetch.
                    if (isNewUrl(item.uri))
                    {
                        trackInfoItem = item;
                        // Stream metadata task; the listener hands results back to this activity.
                        StreamInfoTask streamTask = new StreamInfoTask(new Podcast_1590133769_40e0e134d5_StreamInfoDownloadListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        // Shows the dialog without stream details.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    // Other tracks use the track-info listener with an asset or an HTTP task.
                    trackInfoItem = item;
                    InfoListener listener = new Podcast_1590133769_40e0e134d5_TrackInfoLoadListener(this, item);
                    // Bundled assets are opened through the AssetManager.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            // Asset path is the URI, prefixed by the playlist folder when set.
                            String source = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and URI "ep.mp3" give "audio/ep.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                source = folder + "/" + source;
                            }
                            // openFd throws IOException when the asset is missing, or is stored
                            // compressed so it cannot be opened as a file descriptor.
                            AssetFileDescriptor afd = getAssets().openFd(source);
                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e)
                        {
                            // On failure the fetch state is cleared and the error runnable is
                            // posted.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Podcast_1590133769_40e0e134d5_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Remote tracks are read over HTTP from their URI.
                        HttpInfoTask httpTask = new HttpInfoTask(listener);
                        infoTask = httpTask;
                        httpTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no item to describe, the progress dialog is removed on the next loop pass
                // instead of during its own prepare, and a toast says so.
                if (handler != null)
                {
                    handler.post(new Podcast_1590133769_40e0e134d5_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track position.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Skips the service's current-track handling when there is no service or no new playlist.
        if (audioService != null && newPlaylist != null)
        {
            // With no playlist in the service, the new one is simply set.
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();
                // When the service holds an object other than this activity's playlist field, the
                // new playlist is only taken if it is the same playlist; otherwise the method
                // returns and the service keeps its own.
                if (!current.isIdentical(playlist))
                {
                    // A different playlist in the service is left untouched.
                    if (!current.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Starts from the service playlist's current index.
                    int index = current.getCurrentIndex();
                    // If that index is -1 or no longer points at the item the service is playing,
                    // the item is searched for in the new playlist.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Searches by item first, then by URI.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                // A URI match covers items rebuilt as new objects.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A valid index becomes the new playlist's current track; -1 leaves it
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied from the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up with the new playlist, unless the early return above ran.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles playlist manager results: loaded or expanded playlists replace the current one and
     * are passed to the service and adapter, a failed load starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast action selects the branch.
            String action = intent.getAction();
            boolean playNow = false;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist currentPlaylist;
            if ("com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one.
                playNow = audioService != null && (audioService.getPlaylist() == null ||
                                                           audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static holder.
                currentPlaylist = Podcast_1590133769_40e0e134d5_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Service first, then adapter, so the adapter sees the adjusted current index.
                    updateServicePlaylist(playlist);
                    refreshAdapter();

                    // A loaded playlist is saved again straight away.
                    savePlaylistFile();

                    // Sets the playlist on the service again with player type 2.
                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as the loaded case, without the save, since expansion already saves.
                playNow = audioService != null && (audioService.getPlaylist() == null ||
                                                           audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                currentPlaylist = Podcast_1590133769_40e0e134d5_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();

                    if (playNow)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Spinner stops after an expansion result, even when no playlist was returned.
                stopRefreshProgress();
            }
            else if ("com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {

            }
            else if ("com.soldedex.andapps21.Podcast_1590133769_40e0e134d5.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // Status name sent with the error.
                String statusText = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws IllegalArgumentException for a name not in PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this playlist: redraws on state
     * change, updates the seek bar and time on position change, and shows error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about other playlists are ignored.
            if (serviceHoldsThisPlaylist())
            {

                if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                    intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                    // State changes redraw every row's indicators.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates need the seek bar, which is null after onStop.
                    if (seekBar != null)
                    {
                        // Position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (timeCurrentView == null)
                        {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null)
                        {
                            timeCurrentView.setText(TimeFormatter.formatMilliseconds(position));
                        }
                    }
                }
                else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {

                }
                else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action))
                {
                    // Error text replaces the status line.
                    String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: redraws on status change, toasts deletions of tracks in this
     * playlist, restarts the sync when either cache file loads, and toasts error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Status changes redraw the list.
            if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                             "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String key = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                            playlist != null)
                {
                    playlist.indexOfUri(key);
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
            {
                // A deleted URI is toasted only when it is in this playlist.
                String key = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                            playlist != null)
                {
                    // -1 means the URI is not in this playlist.
                    int index = playlist.indexOfUri(key);
                    if (index != -1)
                    {
                        Toast toast = Toast.makeText(Podcast_1590133769_40e0e134d5.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
            {
                // Name of the cache file that finished loading.
                String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                if (filename != null)
                {
                    // Only the shared cache file and this podcast's own file matter here.
                    if (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1590133769_40e0e134d5_cache.dat"))
                    {
                        // A fresh sync replaces any running one.
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                        {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
            {
                // Only non-empty messages are shown.
                String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast toast = Toast.makeText(Podcast_1590133769_40e0e134d5.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * For expandable playlists, reloads according to the manager's saved status when the activity
     * restarts after a stop.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Fixed playlists need nothing here.
        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();
            // EXPANDED leads to a fresh expansion; SAVED loads the file if it is under one day
            // old.
            PlaylistStatus status = Podcast_1590133769_40e0e134d5_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 86400000 ms is one day, the same limit onCreate uses.
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * Handles the return from the write-settings screen, request code 50, before passing every
     * result to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code requestWriteSettingsPermission uses.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // When access was granted and a save is pending, the storage permission step runs
                // next.
                if (pendingType != -1 && pendingIndex != -1)
                {
                    saveWithPermission(pendingType, pendingIndex);
                }
            }
            else
            {
                // Still no access: the pending save is dropped.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a pending sound save after the storage permission prompt; request codes 1 to 3 are
     * the sound kinds that saveWithPermission used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult)
    {
        // Request code equals the pending type.
        switch (requestCode)
        {
            case 1:
                // Runs only when the first result is a grant; an empty array counts as a denial.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other request codes go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResult);
                break;
        }

        // Pending state is cleared after every result, including codes handled by the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Marks that state is being retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before the base class returns its retained object.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
