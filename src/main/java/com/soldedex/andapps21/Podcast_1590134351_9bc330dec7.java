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

/**
 * The activity is its own click listener, episode-click listener and context-menu listener, which
 * is why setupAdapter passes this three times when it creates the PlaylistAdapter.
 */
public class Podcast_1590134351_9bc330dec7
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.EpisodeClickListener,
               PlaylistAdapter.ContextMenuListener {

    // Player type passed to the audio service for podcast playback
    private static final int PODCAST_PLAYER_TYPE = 2;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while metadata is fetched; its onPrepareDialog starts the lookup for
     * pendingTrackInfoItem, and showTrackInfo or a cancel removes it again.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids
    private static final int RES_SET_RINGTONE = 1;
    /**
     * These values serve as menu group ids while the item id carries the track position, so
     * onContextItemSelected switches on getGroupId and reads the track from getItemId.
     */
    private static final int RES_SET_NOTIFICATION = 2;
    private static final int RES_SET_ALARM = 3;
    private static final int RES_SHARE = 4;
    private static final int RES_SHOW_TRACK_INFO = 6;
    /**
     * Download and then play: the cache service gets a PendingIntent built by
     * createServicePendingIntent to fire once the download is done.
     */
    private static final int RES_DOWNLOAD_N_PLAY = 11;
    private static final int RES_DOWNLOAD = 12;
    private static final int RES_CANCEL_DOWNLOAD = 13;
    private static final int RES_STREAM = 14;
    private static final int RES_PLAY = 15;
    private static final int RES_PAUSE = 16;
    private static final int RES_STOP = 17;
    private static final int RES_REWIND = 18;
    /**
     * Deletes the local copy; onCreateContextMenu adds it only when the cache service reports a
     * local file for the item's URI.
     */
    private static final int RES_REMOVE = 19;

    // Permission request codes
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Request codes 1 to 3 double as the ringtone kind: both checkRingtonePermission and
     * onRequestPermissionsResult map each one to the matching RINGTONE_TYPE_ value.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen rather than with
     * requestPermissions; onActivityResult resumes the stored ringtone request when that screen
     * returns.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Ringtone types understood by SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * ringtoneTypeName throws IllegalArgumentException for any type other than these three values.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Static flag read by onCreateContextMenu; the download and download-and-play entries are
     * added only while it is true.
     */
    private static boolean showDownloadOptions = true;

    /**
     * True when the resource track list must be expanded by the playlist manager; it chooses
     * between the load/expand path and a fixed playlist, decides whether onStop saves, and is kept
     * in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both the playlist and the audio service are present, in
     * setupAdapter or onServiceConnected, after which the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Refresh menu item, null while the options menu is not built or the refresh action was
     * removed; startRefreshProgress and stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh began before refreshItem existed, so onCreateOptionsMenu starts the
     * progress once the menu is inflated; saved across recreation.
     */
    private boolean refreshProgressPending;

    /**
     * Shared by all instances of the activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Each receiver field is null while unregistered: onStart registers a receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null, so repeated starts
     * never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all four receivers are registered through it, so only broadcasts sent
     * through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Rotation of the default display read at the end of onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; reset to -1
     * once playback has been tried so it fires at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means no ringtone request is waiting; this code and pendingTrackIndex are always set
     * together and reset together.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index for the waiting ringtone request, read back when the permission or settings
     * result arrives asynchronously.
     */
    private int pendingTrackIndex = -1;

    /**
     * Playlist shown in the list; it may be swapped for the service's own instance in
     * onServiceConnected or for the manager's in PlaylistManagerReceiver, and stays null until a
     * load or expansion finishes on the expandable path.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * Cache service taken from the binder; null until connected and again after onStop.
     */
    private AudioCacheService audioCacheService;
    /**
     * Bound is set by the connection callback, Started when the bind is requested; checking both
     * keeps onStart from binding again while a connection is still pending.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    /**
     * At most one sync task is kept here; every place that starts one cancels the previous run
     * first.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Audio service taken from the binder; null until connected and after onDestroy, so most
     * callers check it before use.
     */
    private AudioService audioService;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayMode preferredPlayMode = PlayMode.STREAM;
    /**
     * A single Toast reused by setRepeatMode, so a new repeat message replaces the text of the one
     * on screen instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Same pair of flags as for the cache service: Started marks a requested bind, Bound a
     * completed one; onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * Each flag gates its ringtone action in onContextItemSelected; while a flag is false,
     * choosing that action does nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates both the per-track share entry in the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true it is shown as an action
     * with a share icon if there is room.
     */
    private boolean showShareAction = true;
    /**
     * -1 until looked up in onCreate; also passed to AnalyticsUtils.getActivityName for the
     * fallback share text.
     */
    int analyticsId = -1;
    /**
     * Last swatch color reported by onToolbarSwatchReady; a value of -1 is not stored.
     */
    private int toolbarSwatch;

    /**
     * True while the track-info dialog is meant to be visible; saved and restored across
     * recreation and cleared by the dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;

	// For track and shoutcast info retrieval
    private AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    private MetadataTask trackInfoTask;
    /**
     * Live-stream URI that isNewUrl compares against; when it matches, the stream fetch is
     * skipped. Declared volatile so a write made on another thread becomes visible to readers on
     * the main thread.
     */
    volatile String lastBadUrl;
    /**
     * Inflated content of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * These strings fill the rows of the info dialog in onPrepareDialog; a null or empty value
     * hides that row's heading, separator line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, saved while the dialog shows and reapplied after
     * layout in onPrepareDialog.
     */
    private int trackInfoScrollY;

    /**
     * Looked up lazily by setStatusText; set to null in onStop and playTrack so the next call
     * looks the view up again.
     */
    private TextView titleView;
    /**
     * Last status or error text; saved in the instance state and shown again in onCreate.
     */
    private String statusText;
    /**
     * Looked up lazily by setTimeText and also toggled by the blink timer.
     */
    private TextView currentTimeView;
    /**
     * Position updates from POSITION_CHANGED broadcasts and progressRunnable touch it only while
     * it is non-null; onStop sets it to null.
     */
    private SeekBar seekBar;
    /**
     * Flipped on every BlinkTimer run so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo and onPrepareDialog use it to touch dialogs from task callbacks.
     */
    private final Handler mainHandler = new Handler();

    private int unsetPositionA = -536870913;
    private int unsetPositionB = -536870913;

    //////////////////////////////////////////////////////////////////////////////////
    //  Initialization
    //////////////////////////////////////////////////////////////////////////////////

    static PendingIntent createServicePendingIntent(
            Context context, Playlist playlist, int trackIndex, String title, int requestCode ) {

        // The intent comes from createPlayIntent, so the PendingIntent carries the track index,
        // player type, playlist id, title and a nested playlist-load PendingIntent.
        Intent intent = createPlayIntent( context, playlist, trackIndex, title );
        // With flags 0, an existing PendingIntent whose request code and intent match is returned
        // with its old extras, because extras are not part of the match. Callers pass a fresh
        // IdGenerator.nextId() code so that each track index keeps its own PendingIntent.
        return PendingIntent.getService( context, requestCode, intent, 0 );
    }

    /**
     * Builds an explicit PLAY intent for AudioService. The playlist id is added only for a
     * non-null playlist and the title only when non-empty, while the track index, player type and
     * manager prefix are always added.
     */
    private static Intent createPlayIntent( Context context, Playlist playlist, int trackIndex, String title ) {

        Intent intent = new Intent( "com.soldedex.andapps21.audio.action.PLAY", null,
                context, AudioService.class );

        intent.putExtra( "com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex );
        intent.putExtra( "com.soldedex.andapps21.extra.PLAYER_TYPE", PODCAST_PLAYER_TYPE );

        if (playlist != null) {
            intent.putExtra( "com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id );
        }

        intent.putExtra( "com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1590134351_9bc330dec7_PlaylistManager.getPrefix() );
        if (title != null && ! title.isEmpty() ) {
            intent.putExtra( "com.soldedex.andapps21.extra.TITLE", title );
        }

        // A LOAD intent for the same json file is wrapped in its own PendingIntent under a fresh
        // IdGenerator id, so each play intent carries a separate load PendingIntent rather than
        // one shared and overwritten match.
        Intent loadIntent = Podcast_1590134351_9bc330dec7_PlaylistManager.createLoadIntent(context,
                "Podcast_1590134351_9bc330dec7_playlist.json");
        PendingIntent loadPendingIntent =
                PendingIntent.getService( context, IdGenerator.nextId(), loadIntent, 0 );

        intent.putExtra( "com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent );

        return intent;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Activity
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Base setup runs first; everything after it looks up views and services on the fully
        // created activity.
        super.onCreate(savedInstanceState);

        // Taken before any receiver registration, which happens later in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Podcast_1590134351_9bc330dec7_activity_title );

        // Set up layout
        recyclerView =
                findViewById(R.id.recycler);

        // The list's size does not depend on item contents, so RecyclerView can skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 means the analytics id has not been looked up yet.
        if (analyticsId == -1) {
            analyticsId = AnalyticsUtils.getActivityId(this);
        }

        // restoringTrackInfo joins the saved "ShowingTrackInfo" flag with a restored pending
        // fetch, and only the field keeps the plain saved flag.
        boolean restoringTrackInfo;

        // Restores the track-info, status and refresh state that onSaveInstanceState wrote under
        // the same keys.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            // Read with the same key onSaveInstanceState writes; null when nothing was saved.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a lookup was running at save time; restoringTrackInfo then
            // becomes true even if the dialog itself was not showing.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // The saved status is written back to the title view right away when one exists.
            statusText = savedInstanceState.getString( "StatusText" );
            if (statusText != null) {
                setStatusText( statusText );
            }

            // Restored here, but playlistExpandable and needRefreshAction may be overwritten below
            // when the manager is idle.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only the AutoPlayTrack extra affects later behaviour; -1 means no track should start.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra( "fromNotification", false );
        }

        // A fresh activity never starts with a pending track-0 request.
        autoPlayPending = false;

        // Load the array of audio tracks to be used by the PlaylistAdapter.
        if (! Podcast_1590134351_9bc330dec7_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle, so the resource track types and files decide whether the list
            // needs expanding; an expandable list is loaded from its saved json, otherwise a fixed
            // list is built and shown at once.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast_1590134351_9bc330dec7_track_types,
                    R.array.Podcast_1590134351_9bc330dec7_track_files);

            if (playlistExpandable) {
                // The refresh action appears only for expandable lists.
                needRefreshAction = true;
                // The max age is one day. It is 0 instead when the saved state shows the track
                // info dialog was open or a track info fetch was pending. The local flag also
                // turns true for a pending fetch, while the field only holds the saved dialog flag.
                loadPlaylist( !this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
            } else {
                // Fixed path: the playlist comes straight from the four resource arrays and the
                // adapter is set up immediately, with no manager round trip or broadcast.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                // Same id refreshPlaylist gives its template, so both builds of this list carry
                // one identity.
                builder.id = "Podcast_1590134351_9bc330dec7/podcast_playlist_15";

                builder = builder.addTracks( this, R.array.Podcast_1590134351_9bc330dec7_track_files,
                        R.array.Podcast_1590134351_9bc330dec7_track_titles, R.array.Podcast_1590134351_9bc330dec7_track_descriptions,
                        R.array.Podcast_1590134351_9bc330dec7_track_types );

                builder.playlistType = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7_Episode";

                // setupAdapter runs only after the playlist is assigned, because it hands the
                // playlist to the adapter and may start auto-play.
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // The manager is already busy, so no new load is sent; on a fresh start the expandable
            // flag is computed here, while after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                // Already getting a playlist
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Podcast_1590134351_9bc330dec7_track_types,
                                R.array.Podcast_1590134351_9bc330dec7_track_files
                        );
                needRefreshAction = playlistExpandable;
            }

            // An expansion in flight shows the refresh progress, which waits for the menu if
            // refreshItem is still null.
            if (Podcast_1590134351_9bc330dec7_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                findViewById( R.id.contentAdLayout );
        AdLoader.loadContentAd( this, contentAdLayout );

        // The rotation is read from the default display; a null display leaves displayRotation at
        // -1.
        WindowManager windowManager = (WindowManager) getSystemService( WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }


    /**
     * Both buttons share one listener that tells them apart by its which argument, while a back
     * press or outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create();

        dialog.show();
    }

    @Override
    public void onStart() {
        // onStart reads preferences, binds the services and registers receivers; each step is
        // guarded so running it after onRestart does not duplicate bindings or registrations.
        super.onStart();

        // Refreshed here so a change made on the preferences screen applies when the user returns.
        preferredPlayMode =
                PodcastPreferences.getPlayMode(this);

        // Both flags are checked so a bind still pending from an earlier onStart or from playTrack
        // is not requested again.
        if (! audioServiceBound && ! audioServiceStarted) {
            audioServiceStarted = true;

            Intent intent =
                    new Intent(
                            "com.soldedex.andapps21.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );

            intent.putExtra(
                    "com.soldedex.andapps21.extra.PLAYER_TYPE",
                    PODCAST_PLAYER_TYPE
            );

            // The audio service is only bound here, not started; with BIND_AUTO_CREATE it is
            // created for the binding, and the START action reaches it through the bind intent.
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Same guard for the cache service; when it is already bound, the else branch only resets
        // its cache files.
        if (!audioCacheBound && ! audioCacheStarted) {
            audioCacheStarted = true;

            Intent intent = new Intent(
                    "com.soldedex.andapps21.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService( intent );
            bindService( intent, audioCacheConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT );
        } else if (audioCacheBound && audioCacheService != null) {
            // Already connected: switch back to the shared audio_cache.dat and preload this
            // podcast's cache file, as the connection callback does on first connect.
            audioCacheService.switchCurrentFile( "audio_cache.dat" );
            audioCacheService.preloadCache("Podcast_1590134351_9bc330dec7_cache.dat");
        }

        // Receivers are created and registered only when their field is null, the mirror image of
        // the unregister-and-null in onStop.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction( "com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE" );
            audioCacheFilter.addAction( "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE" );
            audioCacheFilter.addAction( "com.soldedex.andapps21.AudioCache.broadcast.DELETED" );
            audioCacheFilter.addAction( "com.soldedex.andapps21.AudioCache.broadcast.LOADED" );
            audioCacheFilter.addAction( "com.soldedex.andapps21.AudioCache.broadcast.CANCELLED" );
            audioCacheFilter.addAction( "com.soldedex.andapps21.AudioCache.broadcast.ERROR" );
            // Lets broadcasts that carry the DEFAULT category match; broadcasts without any
            // category match anyway.
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if( audioCacheReceiver != null ) {
                localBroadcastManager.registerReceiver( audioCacheReceiver, audioCacheFilter );
            }
        }

        // Audio service broadcasts: state, now-playing text, position, track and error, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction( "com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioServiceFilter.addAction( "com.soldedex.andapps21.broadcast.POSITION_CHANGED" );
            audioServiceFilter.addAction( "com.soldedex.andapps21.broadcast.TRACK_CHANGED" );
            audioServiceFilter.addAction( "com.soldedex.andapps21.broadcast.ERROR" );
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registers the AudioServiceReceiver and its intent filters
                localBroadcastManager.registerReceiver( audioServiceReceiver, audioServiceFilter );
            }
        }

        // Results from SetRingtoneService, which setRingtone starts.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction( "com.soldedex.andapps21.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
            }
        }

        // Results of the manager's load, save and expand work, handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction(
                    "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }
    }

    /**
     * pendingTrackIndex holds the track index that checkRingtonePermission and
     * requestWriteSettings store. The request code chooses the ringtone type, and setRingtone
     * takes (trackIndex, type).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each grant uses pendingTrackIndex, so the stored index must still be set; a denial, or
        // an empty result array from an interrupted request, applies nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Grant results for the requested permission is found at index 0
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Grant results for the requested permission is found at index 0
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Grant results for the requested permission is found at index 0
                    setRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            // Request codes this activity did not issue go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every outcome, including codes handled by super, so a stale track index
        // cannot leak into a later request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * requestCode chooses the ringtone type (RINGTONE_, NOTIFICATION_ or
     * ALARM_PERMISSION_REQUEST), and trackIndex is the track index from the context menu. Both
     * are stored first so that the asynchronous permission result or the rationale dialog can pick
     * up the request again.
     */
    private void checkRingtonePermission( int requestCode, int trackIndex ) {

        // Stored before any branch because the rationale dialog's positive button reads
        // pendingRequestCode later, after this method has returned.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Storage access is checked only after write-settings access was confirmed by
        // onContextItemSelected or onActivityResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the request is made once the user accepts.

                DialogInterface.OnClickListener buttonListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode rather than the parameter
                                        // because the listener runs after the method has returned;
                                        // the answer arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions( Podcast_1590134351_9bc330dec7.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // A negative or any other button drops the stored request, so
                                    // a later result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                // Dismissing the rationale without a button also drops the request.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                // The permission request is made only if the user accepts this explanation.
                showConfirmDialog(getString( R.string.file_save_permission_request ), buttonListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission already held: the ringtone is applied immediately with the matching type;
            // an unknown request code applies nothing, yet the pending values are still cleared.
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case NOTIFICATION_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case ALARM_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user first, then opens the system write-settings screen for this package; the
     * request waits in pendingRequestCode and pendingTrackIndex until onActivityResult, and
     * declining or cancelling clears it.
     */
    private void requestWriteSettings( int requestCode, int trackIndex ) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener buttonListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens the screen for this app, and its result
                                // returns to onActivityResult under
                                // WRITE_SETTINGS_PERMISSION_REQUEST.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.soldedex.andapps21" ) );
                                startActivityForResult( intent, WRITE_SETTINGS_PERMISSION_REQUEST );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString( R.string.write_settings_permission_request ), buttonListener, cancelListener);
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {

        // Only the write-settings return is handled here; every request code still reaches super
        // afterwards.
        switch (requestCode) {
            // The result code is not used, so canWriteSettings is asked again. On success the
            // stored request continues into the storage check, which needs both pending values
            // set; otherwise the request is dropped.
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if( canWriteSettings() ) {
                    if( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                        checkRingtonePermission( pendingRequestCode, pendingTrackIndex );
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Asks the manager to load the saved json; maxAge travels as MAX_AGE_MILLISECS. The answer
     * returns to PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * falls back to refreshPlaylist.
     */
    private void loadPlaylist( long maxAge ) {

        final Intent loadIntent = new Intent(
                "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.action.LOAD",
                null, this, Podcast_1590134351_9bc330dec7_PlaylistManager.class );
        loadIntent.putExtra( "com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1590134351_9bc330dec7_playlist.json" );
        loadIntent.putExtra(
                "com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( loadIntent );
    }

    /**
     * Starts an expansion: a template playlist with id, type, modes and item class but no tracks
     * becomes the manager's current playlist, then EXPAND is sent with the four resource array ids
     * and a save-after flag; PLAYLIST_EXPANDED or ERROR ends the progress shown here.
     */
    private void refreshPlaylist() {

        final Intent expandIntent = new Intent(
                "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1590134351_9bc330dec7_PlaylistManager.class );

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder( this );

        builder.id = "Podcast_1590134351_9bc330dec7/podcast_playlist_15";

        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7_Episode";

        // Set before startService so the manager already has the template when it handles the
        // EXPAND intent.
        Podcast_1590134351_9bc330dec7_PlaylistManager.setCurrentPlaylist( builder.build() );

        expandIntent.putExtra( "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1590134351_9bc330dec7_track_files );
        expandIntent.putExtra( "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1590134351_9bc330dec7_track_titles );
        expandIntent.putExtra( "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1590134351_9bc330dec7_track_descriptions );
        expandIntent.putExtra( "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1590134351_9bc330dec7_track_types );

        expandIntent.putExtra(
                "com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1590134351_9bc330dec7_playlist.json" );

        // The manager writes the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        expandIntent.putExtra( "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( expandIntent );
        // Progress starts now, or waits in refreshProgressPending if the menu is not built yet.
        startRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through its static current-playlist slot, then
     * asks it to write the json file; the slot must be filled before the SAVE intent is sent.
     */
    private void savePlaylist() {

        final Intent saveIntent = new Intent(
                "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.action.SAVE",
                null, this, Podcast_1590134351_9bc330dec7_PlaylistManager.class );
        saveIntent.putExtra(
                "com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1590134351_9bc330dec7_playlist.json" );
        Podcast_1590134351_9bc330dec7_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /**
     * Opens the episode screen for a tapped row; negative positions such as
     * RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onEpisodeClick( int position ) {
        if( position < 0 ) {
            return;
        }

        // CLEAR_TOP brings an episode activity already in the task to the front instead of
        // stacking a second copy.
        Intent intent = new Intent(this, Podcast_1590134351_9bc330dec7_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // The playlist is published in the manager's static slot before launch, as
        // goto_current_track also does.
        Podcast_1590134351_9bc330dec7_PlaylistManager.setCurrentPlaylist( playlist );
        // The launch is handed to AdLoader.runAfterInterstitial wrapped in an ActivityLauncher
        // rather than started directly.
        AdLoader.runAfterInterstitial( this, new ActivityLauncher(this, intent) );
    }

    /**
     * Entries use the action constant as group id and the position as item id. Remote items not
     * yet on the device get download, cancel and stream entries by cache status; local or
     * downloaded items get play, pause, stop, rewind and delete by playback state. Share is added
     * in both cases when enabled.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, int position ) {
        // With no playlist or an invalid position the menu gets neither a header nor entries.
        if( playlist == null || ! playlist.isValidIndex(position) ) {
            return;
        }

        AudioItem audioItem = playlist.getItem( position );

        if (audioItem != null) {
            menu.setHeaderTitle( audioItem.title );
        } else {
            menu.setHeaderTitle( R.string.audio_context_menu_title );
        }

        // Strategy:
        // If the item is not DownloadedStream: Offer to download (and play if currently selected)
        // Offer to cancel when downloading
        // Offer to stream if the item is not streaming, downloading, downloaded or playing
        // Offer to pause if currently playing
        // Offer to stop if currently selected and playing or paused
        // Offer to move back to 0:00 if currently selected and past the start
        // Offer to move back to 0:00 if not currently selected but a position is cached
        // Offer to delete if the file is on the phone

        if(audioCacheService != null) {
            boolean currentSelection;

            // Remote branch: the item is remote, is not a local file, and the cache reports no
            // local copy of its URI.
            if (audioItem != null && audioItem.isRemote()
                    && ! audioItem.isLocalFile() && ! audioCacheService.hasLocalFile( audioItem.uri )) {
                if( showDownloadOptions ) {
                    CacheItem.CacheStatus status;
                    // canDownload example: a status of NONE or STOPPED passes, while QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING block it; download-and-play is
                    // additionally left out while STREAMING.
                    boolean canDownload = audioCacheService != null
                            && (status = audioCacheService.getItemStatus( audioItem.uri )) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if( canDownload ) {
                        if( audioCacheService.getItemStatus( audioItem.uri )
                                != CacheItem.CacheStatus.STREAMING ) {
                            menu.add(
                                    RES_DOWNLOAD_N_PLAY,
                                    position,
                                    Menu.NONE,
                                    R.string.audio_context_menu_download_and_play
                            );
                        }
                        menu.add(
                                RES_DOWNLOAD,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_download
                        );
                    }
                }
                // Cancel is offered only while the cache reports DOWNLOADING for this URI.
                if( audioCacheService != null
                        && audioCacheService.getItemStatus( audioItem.uri ) == CacheItem.CacheStatus.DOWNLOADING ) {
                    menu.add(
                            RES_CANCEL_DOWNLOAD,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_cancel_download
                    );
                }
                CacheItem.CacheStatus streamStatus;
                // Stream is left out while STREAMING, DOWNLOADING, DOWNLOADED or PLAYING, so a
                // QUEUED item can still be streamed.
                boolean canStream = audioCacheService != null
                        && (streamStatus = audioCacheService.getItemStatus( audioItem.uri )) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if( canStream ) {
                    menu.add(
                            RES_STREAM,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stream
                    );
                }
                // Current when the service holds this same playlist and this position is its
                // current index; the service's live state then decides pause, stop and rewind.
                currentSelection =
                        (audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() )
                                && playlist.isCurrentIndex( position ));
                if( currentSelection && audioService.isPlaying() ) {
                    menu.add(
                            RES_PAUSE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_pause
                    );
                }
                // Stop for a playing or paused current track, and rewind only when the service
                // position is past 0.
                if (currentSelection && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(
                            RES_STOP,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_stop
                    );
                    if( audioService != null && (audioService.getPosition() > 0) ) {
                        menu.add(
                                RES_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind
                        );
                    }
                } else if (audioCacheService.getCacheIndex( audioItem.uri ) > 0) {
                    // Not the current track: a cache index above 0 is a saved position, which
                    // playTrack sends as SEEK_TO, so rewinding is still offered.
                    menu.add(
                            RES_REWIND,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_rewind
                    );
                }
            } else {
                // Local branch: the playback state comes from playlist.playbackState, which
                // syncServicePlaylist copies from the service, rather than from the service
                // directly.
                currentSelection = (audioService != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( position ));

                AudioService.PlaybackState playState = playlist.playbackState;

                // Play is offered unless this is the current track and already Playing.
                if ((!currentSelection) || (playState != AudioService.PlaybackState.Playing)) {
                    menu.add(
                            RES_PLAY,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_play
                    );
                }

                if (currentSelection) {
                    // Pause also covers Preparing, so a track that is still loading can be paused.
                    if (playState == AudioService.PlaybackState.Playing
                            || playState == AudioService.PlaybackState.Preparing) {
                        menu.add(
                                RES_PAUSE,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_pause
                        );
                    }

                    // Stop for any current-track state other than Stopped.
                    if (playState != AudioService.PlaybackState.Stopped) {
                        menu.add(
                                RES_STOP,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_stop
                        );
                    }

                    if (audioService != null && (audioService.getPosition() > 0)) {
                        menu.add(
                                RES_REWIND,
                                position,
                                Menu.NONE,
                                R.string.audio_context_menu_rewind
                        );
                    }
                } else if (audioCacheService.getCacheIndex( audioItem.uri ) > 0) {
                    menu.add(
                            RES_REWIND,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_rewind
                    );
                }

                // Delete appears only when the cache reports a local file for the URI.
                if (audioItem != null && audioCacheService.hasLocalFile( audioItem.uri )) {
                    menu.add(
                            RES_REMOVE,
                            position,
                            Menu.NONE,
                            R.string.audio_context_menu_delete
                    );
                }
            }
        }

        // Share does not depend on the cache service, so it appears even when the remote and local
        // branches were skipped.
        if (shareEnabled) {
            menu.add(
                    RES_SHARE,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share
            );
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Podcast_1590134351_9bc330dec7_activity_title );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Playback management
    //////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName component, IBinder binder ) {

            // The binder exposes the service through its serviceReference; the value is checked
            // for null below before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist; a service already on the same playlist is
                // adopted instead, so the activity and service share one Playlist object and its
                // current index; a service on a different playlist is left alone.
                if( currentServicePlaylist == null || currentServicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(currentServicePlaylist)) {
                    // From here the adapter must show the service's instance, so it is swapped in
                    // below.
                    playlist = currentServicePlaylist;
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setActive(true);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentServicePlaylist);
                    }
                }

                // The sync restarts now that the service state is known, cancelling any earlier
                // run first.
                if (Podcast_1590134351_9bc330dec7.this.cacheSyncTask != null) {
                    Podcast_1590134351_9bc330dec7.this.cacheSyncTask.cancel(true);
                }
                Podcast_1590134351_9bc330dec7.this.cacheSyncTask =
                        Podcast_1590134351_9bc330dec7.this.new CacheSyncTask();
                if (Podcast_1590134351_9bc330dec7.this.cacheSyncTask != null) {
                    Podcast_1590134351_9bc330dec7.this.cacheSyncTask.execute();
                }

                // Auto-play: && binds tighter than ||, so a stopped service always plays the
                // requested track and a paused one plays it only when it holds another playlist;
                // autoPlayTrack is cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() )) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so the goto_current_track visibility reflects the
            // now-known service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected( ComponentName component ) {
            // Only the bound flag is reset here.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName component, IBinder binder ) {

            // Called on the main thread once the cache binding completes, after which the list can
            // show cache status.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // Switches to the shared audio_cache.dat and preloads this podcast's own cache file;
            // the LOADED broadcast for either file name restarts CacheSyncTask in
            // AudioCacheServiceReceiver.
            audioCacheService.switchCurrentFile( "audio_cache.dat" );
            audioCacheService.preloadCache("Podcast_1590134351_9bc330dec7_cache.dat");

            // Marks the audio service active again if it is on this playlist.
            if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) ) {
                audioService.setActive(true);
            }

            // The adapter reads cache status from the service itself, passed in as its snapshot.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setCacheSnapshot( audioCacheService );
            }

            // A sync runs now that cache data is reachable, replacing any run still going.
            if (Podcast_1590134351_9bc330dec7.this.cacheSyncTask != null) {
                Podcast_1590134351_9bc330dec7.this.cacheSyncTask.cancel(true);
            }
            Podcast_1590134351_9bc330dec7.this.cacheSyncTask =
                    Podcast_1590134351_9bc330dec7.this.new CacheSyncTask();
            if (Podcast_1590134351_9bc330dec7.this.cacheSyncTask != null) {
                Podcast_1590134351_9bc330dec7.this.cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component ) {
            // Without the service the adapter must stop reading cache status, so its snapshot is
            // cleared too.
            audioCacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Writes the keys onCreate reads back. The pending item is saved only while a lookup runs, so
     * its presence alone tells onCreate that a fetch was interrupted.
     */
    @Override
    public void onSaveInstanceState( Bundle state ) {
        super.onSaveInstanceState( state );

        if (pendingTrackInfoItem != null) {
            state.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }

        state.putString( "LastBad7Html", lastBadUrl );
        state.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live dialog only while it shows; otherwise
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById( R.id.scrollview );
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        state.putString( "TrackInfoTitle", trackInfoTitle );
        state.putString( "TrackInfoAlbum", trackInfoAlbum );
        state.putString( "TrackInfoArtist", trackInfoArtist );
        state.putString( "TrackInfoYear", trackInfoYear );
        state.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        state.putString( "TrackInfoDescription", trackInfoDescription );

        // The refresh flags travel with the state so a recreated menu can resume progress that was
        // already showing.
        state.putBoolean( "StartProgressWhenActionReady", refreshProgressPending );
        state.putBoolean( "NeedRefreshAction", needRefreshAction );
        state.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        state.putString( "StatusText", statusText );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState( Bundle state ) {
        super.onRestoreInstanceState( state );
    }

    /**
     * Every time the activity leaves the front, savePlaybackState persists the first fully visible
     * row, the playback state and the current index.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running metadata task and drops the pending item, so nothing of the lookup is
     * kept once the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dropping the reference here means later callbacks treat the service as absent.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the sync, unbinds the audio service, requests a cache save,
     * unbinds the cache service, unregisters all receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding, since its own result will
        // replace the current list.
        if (playlistExpandable && !Podcast_1590134351_9bc330dec7_PlaylistManager.isSavingOrExpanding( this )) {
            savePlaylist();
        }

        // Cancelled before unbinding so the background loop stops checking items against services
        // that are going away.
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending (started), because a bind was
        // requested in either case.
        if (audioServiceBound || audioServiceStarted) {
            unbindService( audioServiceConnection );
            audioServiceBound = false;
            audioServiceStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // Called while audioCacheService still holds the bound instance, or null if it never
        // connected, because the reference is cleared just below.
        AudioCacheService.requestSave(this, audioCacheService);

        if (audioCacheBound || audioCacheStarted) {
            unbindService( audioCacheConnection );
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and its field nulled so onStart can register it afresh.
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver( audioCacheReceiver );
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view makes setStatusText look it up again; seekBar stays null,
        // so position updates are skipped until it is set again.
        titleView = null;
        seekBar = null;
        // Collapses the progress view and clears refreshProgressPending.
        stopRefreshProgress();
    }

    /**
     * For expandable lists, resyncs with the manager's last status on return: EXPANDED triggers a
     * new expansion, SAVED reloads the json with a one-day max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart () {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus playlistStatus = Podcast_1590134351_9bc330dec7_PlaylistManager.loadStatus( this );
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }

        }
    }

    @Override
    protected void onToolbarSwatchReady( int swatchColor, int textColor ) {
        // A value of -1 leaves the previous swatch in place.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Event handling
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick( View view ) {
        // Null views are ignored; otherwise the view id picks the player control.
        if( view == null ) {
            return;
        }

        int viewId = view.getId();

        // Play: hands this playlist to the service, then sends its play action with the current
        // index (0 without a playlist) and the podcast player type.
        if( viewId == R.id.play ) {
            if( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.playerType = PODCAST_PLAYER_TYPE;

                Intent intent = new Intent( this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass() );
                intent.putExtra(
                        "com.soldedex.andapps21.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra(
                        "com.soldedex.andapps21.extra.PLAYER_TYPE",
                        PODCAST_PLAYER_TYPE
                );
                startService( intent );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if( viewId == R.id.pause ) {
            if( audioService != null ) {
                Intent intent = new Intent( audioService.getPauseAction(),
                        null, this, this.audioService.getClass() );
                startService( intent );
            }
        } else if( viewId == R.id.stop ) {
            if( audioService != null ) {
                Intent intent = new Intent( audioService.getStopAction(),
                        null, this, this.audioService.getClass() );
                startService( intent );
            }
        } else if( viewId == R.id.prev ) {
            // Previous: when the service holds this playlist, the service moves; otherwise only
            // the local playlist's index changes and the list redraws; with no playlist a toast
            // explains.
            if( isServiceShowingPlaylist() ) {
                Intent intent = new Intent( audioService.getPreviousAction(),
                        null, this, this.audioService.getClass() );
                startService( intent );
            } else if( playlist != null ) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        } else if( viewId == R.id.next ) {
            // Next follows the same three cases as previous, advancing with AdvanceMode.MANUAL on
            // the local path.
            if( isServiceShowingPlaylist() ) {
                Intent intent = new Intent( audioService.getNextAction(),
                        null, this, this.audioService.getClass() );
                startService( intent );
            } else if( playlist != null ) {
                playlist.advance( Playlist.AdvanceMode.MANUAL );

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        } else if( viewId == R.id.indicator_shuffle ) {
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            String message;
            if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString( R.string.audio_shuffle_is_on );
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString( R.string.audio_shuffle_is_off );
            }
        } else if( viewId == R.id.indicator_repeat ) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; no playlist or a null mode counts
            // as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch( repeatMode ) {

                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes share and refresh according to their flags
     * before the base class adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // refreshItem is assigned only here, so a refresh started earlier, which set
        // refreshProgressPending, begins its progress now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        // Passes the inflater and menu on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);

    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // goto_current_track is visible only when the service holds this playlist and a current
        // index exists; the supportInvalidateOptionsMenu calls elsewhere re-run this check.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

        if (gotoItem != null) {
            gotoItem.setVisible(
                    playlist != null && audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.getCurrentIndex() != -1
            );
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bottomLayout =
                findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd( this, bottomLayout );
    }

    /**
     * handled starts true; cases that set it false pass the item to super at the end.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = true;
        Intent intent;
        switch( item.getItemId() ) {
            case R.id.preferences:
                intent = new Intent( this, PodcastPreferences.class );
                startActivity(intent);
                break;

            // Opens the episode screen at the service's current track, publishing the playlist
            // first; without a current track of this playlist a toast says so.
            case R.id.goto_current_track:
                if( playlist != null && audioService != null ) {
                    boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    int currentIndex = playlist.getCurrentIndex();

                    if( isSamePlaylist && currentIndex != -1 ) {

                        intent = new Intent(this, Podcast_1590134351_9bc330dec7_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);

                        Podcast_1590134351_9bc330dec7_PlaylistManager.setCurrentPlaylist( playlist );
                        startActivity( intent );

                    } else {
                        Toast.makeText( this, R.string.no_current_track,
                                Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, R.string.no_current_track,
                            Toast.LENGTH_LONG ).show();
                }
                break;

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            // Repeat items pass no message, so setRepeatMode applies and stores the mode without
            // showing a toast.
            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                } else {
                    handled = false;
                }
                break;

            // Share text priority: while the service is active, its now-playing text plus the
            // current item's URI; else this playlist's current item through buildNowPlayingText;
            // else a generic listening_to text with the activity name.
            case R.id.share:
                String shareMessage = "";

                if( audioService != null && audioService.isActive() ) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no title, so only the URI is shared in
                    // that case.
                    if( trackTitle != null && (trackTitle.length() > 0) &&
                            ! trackTitle.equals( getString( R.string.no_track ) )) {
                        shareMessage = getString( R.string.listening_to, trackTitle );
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if( currentItem != null ) {
                        if( shareMessage.length() > 0 ) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if( playlist != null && (playlist.getCurrentIndex() != -1) ) {
                    // Without an active service, the local current item is described instead.
                    shareMessage = buildNowPlayingText( playlist.getCurrentItem() );
                }

                // Empty text at this point gets the generic message, so the share sheet never
                // receives an empty string.
                if( shareMessage.length() == 0 ) {
                    shareMessage = getString( R.string.listening_to,
                                    AnalyticsUtils.getActivityName(this, analyticsId) );
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if( audioService != null ) {
                    intent = new Intent( audioService.getStopAction(),
                            null, this, this.audioService.getClass() );
                    startService( intent );
                }
                break;

            // The scroll position is saved first because the expansion replaces the playlist, and
            // setupAdapter then restores that saved position.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        return( handled ? true : super.onOptionsItemSelected( item ) );
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        // The item id is the track position set in onCreateContextMenu; -1 belongs to no track and
        // goes to super.
        int trackIndex = menuItem.getItemId();

        if( trackIndex == -1 ) {
            return super.onContextItemSelected( menuItem );
        }

        switch( menuItem.getGroupId() ) {
            // Stores the item, then showDialog calls onPrepareDialog, which starts the lookup for
            // it.
            case RES_SHOW_TRACK_INFO: {
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if( audioItem != null ) {
                        pendingTrackInfoItem = audioItem;
                        showDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                }
                break;
            }

            // Write-settings access comes first; checkRingtonePermission then handles the storage
            // permission and finally sets the sound.
            case RES_SET_RINGTONE: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettings(RINGTONE_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            }

            case RES_SET_NOTIFICATION: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettings(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            }

            case RES_SET_ALARM: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(ALARM_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettings(ALARM_PERMISSION_REQUEST, trackIndex);
                    }
                }
                break;
            }

            // Shares the chosen track's text, falling back to the generic listening_to text when
            // buildNowPlayingText returns an empty string.
            case RES_SHARE: {
                if( shareEnabled ) {
                    Intent shareIntent = null;

                    if( playlist != null ) {
                        AudioItem item = playlist.getItem( trackIndex );
                        if( item != null ) {
                            String shareMessage = buildNowPlayingText( item );

                            if( shareMessage.length() == 0 ) {
                                shareMessage =
                                        getString( R.string.listening_to,
                                                AnalyticsUtils.getActivityName(this, analyticsId) );
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }

                    if( shareIntent != null ) {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            // Live streams and non-remote items are skipped. A fresh request code keeps this
            // PendingIntent apart from earlier ones. With the cache service connected it is called
            // directly; otherwise an explicit DOWNLOAD intent with AUTOPLAY and the PendingIntent
            // starts the service.
            case RES_DOWNLOAD_N_PLAY: {
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if( audioItem != null && audioItem.isRemote() && ! audioItem.isLiveStream() ) {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = createServicePendingIntent(
                                this, playlist, trackIndex, audioItem.title, requestCode );
                        // A null PendingIntent means no playback can follow the download, so
                        // nothing is downloaded and a toast reports it.
                        if( pendingIntent != null ) {
                            if( audioCacheService != null ) {
                                audioCacheService.startDownload(
                                        audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                downloadIntent.putExtra(
                                        "com.soldedex.andapps21.extra.FROM_URI",
                                        audioItem.uri );
                                downloadIntent.putExtra(
                                        "com.soldedex.andapps21.extra.AUTOPLAY", true );
                                downloadIntent.putExtra(
                                        "com.soldedex.andapps21.extra.AUTOPLAY_INTENT",
                                        pendingIntent );
                                startService( downloadIntent );
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Plain download through the same two paths, with autoplay off and no PendingIntent.
            case RES_DOWNLOAD: {
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if( audioItem != null && audioItem.isRemote() && ! audioItem.isLiveStream() ) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra(
                                    "com.soldedex.andapps21.extra.FROM_URI",
                                    audioItem.uri
                            );
                            downloadIntent.putExtra(
                                    "com.soldedex.andapps21.extra.AUTOPLAY", false );
                            startService( downloadIntent );
                        } else {
                            audioCacheService.downloadAudio(audioItem.uri, false);
                        }
                    }
                }
                break;
            }

            // Cancelling works only through the bound cache service; without it the choice does
            // nothing.
            case RES_CANCEL_DOWNLOAD: {
                if( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if( audioItem != null ) {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;
            }

            // Stream and play share playTrack, which also resumes from a cached position.
            case RES_STREAM:
            case RES_PLAY: {
                playTrack( trackIndex );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause acts only on the service's current track of this playlist; any other position
            // does nothing.
            case RES_PAUSE: {

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( trackIndex )) {
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent intent = new Intent( audioService.getPauseAction(),
                        null, this, this.audioService.getClass() );
                    startService( intent );
                }
                break;
            }

            // Stop has the same guard as pause.
            case RES_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() )
                        && playlist.isCurrentIndex( trackIndex )) {
                    audioService.playerType = PODCAST_PLAYER_TYPE;
                    audioService.setActive(true);
                    Intent intent = new Intent( audioService.getStopAction(),
                            null, this, this.audioService.getClass() );
                    startService( intent );
                }
                break;
            }

            // Deletes through the bound service when present, else by starting the cache service
            // with a DELETE intent for the URI.
            case RES_REMOVE: {
                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( trackIndex );
                    if( audioItem != null ) {
                        if( audioCacheService == null ) {
                            Intent deleteIntent = new Intent(
                                "com.soldedex.andapps21.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class );
                            deleteIntent.putExtra(
                                "com.soldedex.andapps21.extra.FROM_URI",
                                audioItem.uri );
                            startService( deleteIntent );
                        } else {
                            audioCacheService.deleteItem( audioItem.uri );
                        }
                    }
                }
                break;
            }

            // Current track: the service seeks to 0 and the cache priority is reset; another track
            // only gets its cache priority reset to 0. The list redraws in both cases, and neither
            // runs without the audio service.
            case RES_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentSelection = playlist.isSamePlaylist( audioService.getPlaylist() )
                            && playlist.isCurrentIndex( trackIndex );
                    boolean listChanged = false;
                    if (isCurrentSelection) {
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if( audioCacheService != null ) {
                            audioCacheService.setItemPriority( playlist.getUri( trackIndex ), 0 );
                        }

                        listChanged = true;
                    } else if( audioCacheService != null ) {
                        audioCacheService.setItemPriority( playlist.getUri( trackIndex ), 0 );
                        listChanged = true;
                    }

                    if( listChanged ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Groups not listed here, such as ones added by the base class, go to super; handled
            // groups return true even when their checks did nothing.
            default:
                return super.onContextItemSelected( menuItem );
        }

        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Broadcast receivers
    //////////////////////////////////////////////////////////////////////////////////

    // Audio Service Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is dropped unless the service holds this same playlist; state changes
         * redraw the list, position changes move the seek bar and time text, and errors go to the
         * title view.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( ! isServiceShowingPlaylist() ) {
                return;
            }

            if( "com.soldedex.andapps21.broadcast.STATE_CHANGED".equals( action ) ) {
                String state = intent.getStringExtra( "com.soldedex.andapps21.extra.STATE" );
                int type = intent.getIntExtra( "com.soldedex.andapps21.extra.PLAYER_TYPE", 0 );

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if( "com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Position updates need the seek bar; while it is null the time text is not
                // updated either.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra( "com.soldedex.andapps21.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( position );

                    setTimeText( TimeFormatter.formatMilliseconds( position ) );
                }
            } else if( "com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            } else if( "com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if( "com.soldedex.andapps21.broadcast.ERROR".equals( action ) ) {
                // A null message leaves the current status text in place.
                String error = intent.getStringExtra( "com.soldedex.andapps21.extra.ERROR_MESSAGE" );
                if( error != null ) {
                    setStatusText( error );
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, a loaded cache file also
     * restarts CacheSyncTask, and deletions in this playlist or non-empty error messages show a
     * toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( "com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals( action ) ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if(
                    "com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals( action )
                            || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action )
                    ) {
                String url =
                        intent.getStringExtra( "com.soldedex.andapps21.extra.FROM_URI" );

                if( url != null && (url.length() > 0) ) {
                    if (playlist != null) {
                        playlist.indexOfUri( url );
                    }
                }
            } else if( "com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals( action )) {
                String url =
                        intent.getStringExtra( "com.soldedex.andapps21.extra.FROM_URI" );

                if ((url != null) && (url.length() > 0)) {
                    // The toast appears only when the deleted URI belongs to this playlist.
                    if ((playlist != null) && (playlist.indexOfUri( url ) != -1)) {
                        Toast.makeText(Podcast_1590134351_9bc330dec7.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if( "com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals( action )) {
                String filename = intent.getStringExtra(
                        "com.soldedex.andapps21.extra.FILENAME" );

                if (filename != null) {
                    // Only the two cache files this activity uses, the shared audio_cache.dat and
                    // this podcast's own file, start a new sync.
                    boolean isCacheFile = true;
                    if (!filename.equals("audio_cache.dat")) {
                        if (!filename.equals("Podcast_1590134351_9bc330dec7_cache.dat")) {
                            isCacheFile = false;
                        }
                    }

                    if (isCacheFile) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if( "com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals( action )) {
            } else if( "com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals( action )) {
                // Empty error messages show no toast.
                String error = intent.getStringExtra(
                        "com.soldedex.andapps21.extra.ERROR_MESSAGE" );
                if( error != null && error.length() > 0 ) {
                    Toast.makeText( Podcast_1590134351_9bc330dec7.this, error, Toast.LENGTH_LONG ).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if ("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns manager results into UI state: LOADED and EXPANDED adopt the manager's current
     * playlist and rebuild the adapter, NOT_LOADED falls back to an expansion, and ERROR_EXPANDING
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // replaceAudioList must be computed before the playlist field is replaced, because
                // it compares the service's playlist with the old one. A service without a playlist
                // also counts.
                boolean replaceAudioList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist( playlist ));

                // A loaded list always restarts with repeat OFF and the shuffle mode from
                // getPlaylistOrder, replacing whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Podcast_1590134351_9bc330dec7_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter is rebuilt and carries the service's current index
                    // over, so the list marks the playing track.
                    syncServicePlaylist( playlist );

                    setupAdapter();
                    // The loaded list is written back at once; the EXPANDED path skips this
                    // because refreshPlaylist asked the manager to save after expanding.
                    savePlaylist();

                    if (replaceAudioList) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if( "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
                // No usable saved list, so the resources are expanded afresh.
                refreshPlaylist();
            } else if( "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
                boolean replaceAudioList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist( playlist ));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist newPlaylist = Podcast_1590134351_9bc330dec7_PlaylistManager.getCurrentPlaylist();
                if( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    setupAdapter();

                    if (replaceAudioList) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = PODCAST_PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Progress ends whether or not the manager returned a playlist.
                stopRefreshProgress();
            } else if( "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {
            } else if( "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7.PlaylistManager.broadcast.ERROR".equals( action )) {
                String statusName =
                        intent.getStringExtra( "com.soldedex.andapps21.PlaylistManager.extra.STATUS" );
                if( statusName != null ) {
                    // valueOf throws IllegalArgumentException when the name matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch( status ) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Asynchronous tasks
    //////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        CacheSyncTask() {
        }

        /**
         * Runs off the main thread over each playlist item: a retained item whose file is gone
         * loses retained, and a DOWNLOADED item becomes retained if its file exists or NONE if
         * not. With the audio service present, QUEUED items start downloading on writable storage,
         * stray PLAYING or STREAMING marks become STOPPED, and the current track gets STREAMING,
         * PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground( Void... nada ) {
            // The field is read once into a local; setting the field to null later, as onStop
            // does, does not change the reference this run uses.
            final AudioCacheService audioCacheService = Podcast_1590134351_9bc330dec7.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean modifiedStatus = false;
                // Storage state is read once per run, so every item in the run is judged by the
                // same answer.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isStorageWritable();

                if (audioService != null) {
                    boolean playingThis =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem =
                            audioService.getCurrentItem();
                    } else {
                        // This placeholder is used when the service plays another playlist. In
                        // that case playingThis is false, so the current-track branches below
                        // do not apply.
                        currentItem = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for( int i = 0; i < count ; i++ ) {
                        // Checked before each item, so cancel(true) stops the loop partway through
                        // the list.
                        if( isCancelled() ) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem( i );
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameItem(currentItem);

                            // Clean up first
                            boolean containsUri = audioCacheService.containsItem( uri );
                            if (containsUri) {
                                CacheItem cacheItem =
                                    audioCacheService.getCacheItem( uri );

                                // A retained item keeps its flag only if its local file exists.
                                if( cacheItem.retained ) {
                                    boolean fileExists = false;
                                    File localFile = null;

                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            localFile =
                                                    new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        }
                                    }

                                    // When storage is unavailable, fileExists stays false and the
                                    // item loses its retained flag.
                                    if (storageAvailable &&
                                        (localFile != null)) {

                                        fileExists = localFile.exists();

                                        localFile = null;
                                    }

                                    if (!fileExists) {
                                        audioCacheService.setItemRetained(uri, false);
                                        modifiedStatus = true;
                                    }
                                } else if( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
                                    // Example: a DOWNLOADED item whose file exists becomes
                                    // retained; one whose file is missing, or whose storage is
                                    // unavailable, goes back to NONE. Both cases count as a
                                    // change.
                                    boolean fileExists = false;
                                    File localFile = null;

                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            localFile =
                                                    new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        }
                                    }

                                    if( storageAvailable &&
                                        (localFile != null )) {

                                        fileExists = localFile.exists();

                                        localFile = null;
                                    }

                                    if (fileExists) {
                                        audioCacheService.setItemRetained( uri, true );
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    modifiedStatus = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED items resume downloading only on writable storage, and
                                // only when remote and not a live stream.
                                if (storageWritable &&
                                        (status == CacheItem.CacheStatus.QUEUED)) {
                                    // Start the download
                                    if( audioItem.isRemote() && (! audioItem.isLiveStream()) ) {
                                        audioCacheService.downloadAudio(audioItem.uri, false);
                                    }
                                } else {
                                    if( (status == CacheItem.CacheStatus.PLAYING ||
                                            status == CacheItem.CacheStatus.STREAMING) &&
                                            (! playingThis || ! currentTrack )) {
                                        // shouldn't have been left as Playing/Streaming
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        modifiedStatus = true;
                                    }
                                }
                            }

                            // The service's current item of this playlist gets its live status:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and no
                            // change when stopped.
                            if (playingThis && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheStatus.STREAMING );
                                    } else {
                                        audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheStatus.PLAYING );
                                    }
                                    modifiedStatus = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    modifiedStatus = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service only the file checks run; there is no current
                    // track, so no QUEUED restart and no status marking happen.
                    int count = playlist.size();

                    for( int i = 0; i < count; i++ ) {
                        if( isCancelled() ) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem( i );
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Clean up first
                            boolean containsUri = audioCacheService.containsItem( uri );
                            if (containsUri) {
                                CacheItem cacheItem =
                                    audioCacheService.getCacheItem( uri );
                                CacheItem.CacheStatus status = cacheItem.status;

                                if( cacheItem.retained ) {
                                    boolean fileExists = false;
                                    File localFile = null;

                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            localFile =
                                                    new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        }
                                    }

                                    if (storageAvailable &&
                                            (localFile != null )) {

                                        fileExists = localFile.exists();

                                        localFile = null;
                                    }

                                    if (! fileExists) {
                                        audioCacheService.setItemRetained(uri, false);
                                        modifiedStatus = true;
                                    }
                                } else if( status == CacheItem.CacheStatus.DOWNLOADED ) {
                                    boolean fileExists = false;
                                    File localFile = null;

                                    if (audioCacheService != null) {
                                        if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            localFile =
                                                    new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        }
                                    }

                                    if( storageAvailable &&
                                            (localFile != null)) {
                                        fileExists = localFile.exists();

                                        localFile = null;
                                    }

                                    if (fileExists) {
                                        audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    modifiedStatus = true;
                                }
                            }
                        }
                    }
                }

                return modifiedStatus;
            }
            // No playlist or no cache service means nothing to reconcile.
            return false;
        }

        /**
         * Runs on the main thread; redraws only when the run finished uncancelled and changed
         * something.
         */
        @Override
        protected void onPostExecute( Boolean modifiedStatus ) {
            if (! isCancelled() && modifiedStatus && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    //  Private interface
    //////////////////////////////////////////////////////////////////////////////////

    private String buildNowPlayingText( AudioItem audioItem ) {
        // Builds "title (artist, album, date) uri" inside R.string.listening_to, leaving out
        // missing parts; e.g. title "Ep 1", album "Show", no artist or year, uri "a.mp3" gives "Ep
        // 1 (Show) a.mp3". Without a title only the URI is used; with neither the result is empty,
        // which callers replace.
        String nowPlayingText = "";

        if( audioItem != null ) {
            String title = audioItem.title;

            if( title != null && title.length() > 0 ) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if(  hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if( hasArtist ) {
                        title += artist;
                        if( hasAlbum ) {
                            title += ", " + album;
                        }
                        // The date string is parsed by DateParser and shown with abbreviated names
                        // and the date only.
                        if( hasYear ) {
                            title += ", " +
                                DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse( year ).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    } else if( hasAlbum ) {
                        title += album;
                        if( hasYear ) {
                            title += ", " +
                                DateUtils.formatDateTime(
                                    this,
                                    DateParser.parse( year ).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                        }
                    } else if( hasYear ) {
                        title +=
                            DateUtils.formatDateTime(
                                this,
                                DateParser.parse( year ).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE );
                    }
                    title += ")";
                }
                nowPlayingText = title.length() > 0 ? title + " " : title;
                nowPlayingText += audioItem.uri;
            } else {
                String url = audioItem.uri;
                if( url != null && url.length() > 0 ) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // Only non-empty text is wrapped, so callers can detect the empty case by its length.
        return nowPlayingText.length() > 0 ? getString( R.string.listening_to, nowPlayingText ) : nowPlayingText;
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * SoundBoardActivity preferences, and shows the message in the reused toast when it is
     * non-empty.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
        if (audioService != null) {
            audioService.setRepeatMode( repeatMode );
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs =
                getSharedPreferences( "com.soldedex.andapps21.SoundBoardActivity", MODE_PRIVATE );
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if (toast != null) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    // Keeps the track position when the service already plays the same playlist
    private void syncServicePlaylist( Playlist newPlaylist ) {
        // With no service playlist only the handover at the end runs. Otherwise, if the service's
        // list is a different playlist the method returns early; if it is the same playlist but
        // not identical, the service's current item is located in newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares with the playlist field, which the callers have already set to
                // newPlaylist.
                if (! servicePlaylist.isIdentical( playlist )) {
                    if (! servicePlaylist.isSamePlaylist( newPlaylist )) {
                        return;
                    }
                    // The service's own index is kept when its item matches the service's current
                    // item; otherwise the current item is searched in newPlaylist, first as an
                    // item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() )) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf( currentItem );
                            if (index == -1) {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex( index )) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // Copies the live playback state, which onCreateContextMenu reads from
                // playlist.playbackState for local items.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up with newPlaylist and the podcast player type, even when
            // the checks above returned nothing useful for the index.
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = PODCAST_PLAYER_TYPE;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and for the phone ringtone a telephony radio; only then starts
     * SetRingtoneService with the item, playlist folder and type. Each failed check shows its own
     * toast.
     */
    private void setRingtone( int trackIndex, int ringtoneType ) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem( trackIndex );
                }

                if( item != null) {

                    // A live stream has no fixed file, so it cannot become a sound of any type.
                    if ( item.isLiveStream()) {
                        Toast
                            .makeText(this, getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(ringtoneType)),
                                    Toast.LENGTH_LONG).show();
                    } else if ( (! hasTelephony()) &&
                            ringtoneType == RINGTONE_TYPE_RINGTONE) {

                        Toast.makeText(
                            this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent( this, SetRingtoneService.class );

                        ringtoneIntent.putExtra( "com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", item );
                        ringtoneIntent.putExtra( "com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        ringtoneIntent.putExtra( "com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", ringtoneType );

                        startService( ringtoneIntent );
                    }

                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
                .makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a ringtone type to its display string for the failure toasts.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch( ringtoneType ) {

            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw( new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( ringtoneType ))));
        }

        return name;
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * True only when both objects exist and the service holds this same playlist; receivers and
     * prev/next use it to choose between the service and the local playlist.
     */
    private boolean isServiceShowingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist( audioService.getPlaylist());
    }

    /**
     * Before API 23 changing system settings needs no runtime grant, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite( this ) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only mounted storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears the pending flag;
     * otherwise the flag defers the start to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView( refreshItem );
            refreshProgressPending = false;
        } else {
            // The menu is not ready yet; start once it is created
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when there is no item, so a later menu build does not start
     * progress.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView( refreshItem );
        }
        refreshProgressPending = false;
    }

    /**
     * Creates the adapter once, with this activity as all three listeners, and afterwards only
     * swaps the playlist and cache into it. The saved scroll position is restored, then an
     * auto-play request is tried; without a playlist or service the requests wait for
     * onServiceConnected.
     */
    private void setupAdapter() {
        if( recyclerView == null ) {
            return;
        }

        PlaylistAdapter adapter;
        if( recyclerView.getAdapter() == null ) {
            // On first creation the cache service may still be null; the cache connection callback
            // hands it to the adapter later.
            recyclerView.setAdapter(
                    new PlaylistAdapter( this,
                            this, this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast_1590134351_9bc330dec7 ));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist( playlist );
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot( audioCacheService );
                }
            }
        }

        // Restored on every rebuild, so a refreshed list reopens at the row saved by
        // savePlaybackState.
        restoreScrollPosition();

        // A requested track plays when the service is stopped, or paused on another playlist; the
        // pending track-0 request uses the same test.
        if (playlist != null && audioService != null ) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! thisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! thisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Reads listIndex written by savePlaybackState from the activity's private preferences; the
     * default 0 scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int listIndex = sharedPrefs.getInt( "listIndex", 0 );
            if (layoutManager != null) {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Looks the time view up on first use and skips the update when the layout has none.
     */
    private void setTimeText( String text ) {
        if (currentTimeView == null) {
            currentTimeView =
                    findViewById(R.id.time_current);

        }

        if (currentTimeView != null) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Each run shows the time view if blinkVisible was true and hides it otherwise, then flips the
     * flag, so successive runs alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
                if( currentTimeView != null ) {
                    if( blinkVisible ) {
                        currentTimeView.setVisibility( View.VISIBLE );
                    } else {
                        currentTimeView.setVisibility( View.INVISIBLE );
                    }
                    blinkVisible = ! blinkVisible;
                }
            }
        }
    );

    /**
     * Pulls the position from the service, showing -1 as 0:00, and reposts itself on the seek bar
     * every 1000 ms while playing; once playback stops or the seek bar is null, the chain ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.formatMilliseconds(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Sets this playlist's current index, gives the playlist to the service and sends an explicit
     * play intent for trackIndex; nothing is sent when the adapter has no item there or the
     * service is null. An unbound service is bound with the same intent.
     */
    private void playTrack( int trackIndex ) {

        if( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        // The item is taken from the adapter, so it reflects the list the user sees.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if( adapter != null ) {
            audioItem = (AudioItem) adapter.getItem( trackIndex );
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist( playlist );
            audioService.playerType = PODCAST_PLAYER_TYPE;
            audioService.setActive(true);

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex );
            // A cached position of 0 or more goes along as SEEK_TO; e.g. a cache index of 90000
            // resumes there, while a negative one starts from the beginning.
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getCacheIndex(audioItem.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
                }
            }

            startService( intent );
            // Nulling the cached title view makes setStatusText look it up again.
            titleView = null;

            // Binding here covers a tap before onStart's bind has connected; Started blocks a
            // second bind from onStart.
            if (! audioServiceBound) {
                audioServiceStarted = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
            }
        }
    }

    /**
     * Writes listIndex (the first fully visible row, or 0 when none is), and with a playlist its
     * playbackState name and current index, to the activity's private preferences; commit blocks
     * until they are written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt( "listIndex",
                            firstVisibleItemPosition );

                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                        );

                        editor.putInt( "currentTrack",
                                playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * May be called from a task callback: the lookup fields are cleared at once, then on the main
     * thread the progress dialog is removed, the trackInfo fields are filled and the info dialog
     * is shown. Artist, album and year are always emptied, so those rows stay hidden.
     */
    void showTrackInfo( final AudioItem audioItem, final StreamMetadata metaData ) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    String shoutcastInfo = "";
                    // empty() is compared by reference, which matches the instance onPrepareDialog
                    // passes for a live stream whose URI equals lastBadUrl.
                    if (metaData != null && metaData != StreamMetadata.empty() ) {
                        String lineSeparator = System.getProperty( "line.separator" );

                        // With a song title the dialog title is the item title, a blank line and
                        // the song title; without one, just the item title.
                        trackInfoTitle = metaData.getSongTitle().length() > 0 ?
                                audioItem.title + lineSeparator + lineSeparator +
                                        metaData.getSongTitle() :
                                audioItem.title;

                        int streamStatus = metaData.streamStatus;
                        // A stream status other than 0 shows as online; the block then lists
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo =
                                getString( streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline ) + lineSeparator +
                                        getString( R.string.metadata_current_listeners,
                                                metaData.currentListeners, metaData.uniqueListeners ) + lineSeparator +
                                        getString( R.string.metadata_peak_listeners,
                                                metaData.peakListeners ) + lineSeparator +
                                        getString( R.string.metadata_max_listeners,
                                                metaData.maxListeners ) + lineSeparator +
                                        getString( R.string.metadata_bitrate, metaData.bitrate );
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog, which checks this flag, fills the
                    // rows.
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );

                    isNewUrl( audioItem.uri );
                }
            });
        }
    }

    // The track-info helpers (TrackInfoLoadListener, ShowTrackInfoRunnable) call these around
    // filling the track fields.
    void clearTrackInfoLookup() {
        // The lookup has ended, so onSaveInstanceState stops saving the request.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Sets the offset to 0 so the next info dialog opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Rebuilds the options menu from the current state.
     */
    void refreshTrackInfoMenu() {
        supportInvalidateOptionsMenu();
    }

    /**
     * False for null or for a URI equal to lastBadUrl; while lastBadUrl is null, every non-null
     * URI counts as new.
     */
    private boolean isNewUrl( String uri ) {
        return uri != null && ! uri.equals( lastBadUrl );
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState still keeps it.
     */
    private void setStatusText( String text ) {
        statusText = text;

        if( titleView == null ) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText( statusText );
        }
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog fills
     * them before every showing.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch( id ) {

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from( this );

                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int button ) {
                            // Both closing paths clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialogInterface ) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress, since the metadata tasks report no amount done.
                dialog = new ProgressDialog( this );
                ((ProgressDialog) dialog).setMessage( getString( R.string.getting_track_info ) );
                ((ProgressDialog) dialog).setIndeterminate( true );

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialogInterface ) {
                        // Cancelling stops the task and removes the dialog, so the next showDialog
                        // creates and prepares a fresh one; with no task running, nothing is
                        // removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog( id );
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, after any first creation.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        switch( id ) {
            case DIALOG_TRACK_INFO: {
                // Each of the five rows shows its heading, separator and text only when its string
                // is non-empty; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView =
                            trackInfoView.findViewById( R.id.title_text );
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null && (trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                    View artistLine = trackInfoView.findViewById( R.id.artist_line );
                    textView =
                            trackInfoView.findViewById( R.id.artist_text );
                    if( trackInfoArtist != null && (trackInfoArtist.length() > 0) ) {
                        if( artistHeading != null ) {
                            artistHeading.setVisibility( View.VISIBLE );
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( artistHeading != null ) {
                            artistHeading.setVisibility( View.GONE );
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                    View albumLine = trackInfoView.findViewById( R.id.album_line );
                    textView =
                            trackInfoView.findViewById( R.id.album_text );
                    if( trackInfoAlbum != null && (trackInfoAlbum.length() > 0) ) {
                        if( albumHeading != null ) {
                            albumHeading.setVisibility( View.VISIBLE );
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( albumHeading != null ) {
                            albumHeading.setVisibility( View.GONE );
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                    View yearLine = trackInfoView.findViewById( R.id.year_line );
                    textView =
                            trackInfoView.findViewById( R.id.year_text );
                    if( trackInfoYear != null && (trackInfoYear.length() > 0) ) {
                        if( yearHeading != null ) {
                            yearHeading.setVisibility( View.VISIBLE );
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( yearHeading != null ) {
                            yearHeading.setVisibility( View.GONE );
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView =
                            trackInfoView.findViewById( R.id.shoutcast_text );
                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0  ) {
                        if( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.VISIBLE );
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility( View.GONE );
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                    View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                    textView =
                            trackInfoView.findViewById( R.id.description_text );
                    if( trackInfoDescription != null && (trackInfoDescription.length() > 0) ) {
                        if( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.VISIBLE );
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );
                            // Restore the scroll position after a configuration change
                            final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout has measured the new
                                // text; scrolling earlier would be clipped to the old height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if( descriptionHeading != null ) {
                            descriptionHeading.setVisibility( View.GONE );
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Preparing the progress dialog is what starts the lookup: StreamInfoTask for live
                // streams with a new URI, AssetInfoTask for bundled assets and HttpInfoTask
                // otherwise, each kept in trackInfoTask.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.isLiveStream()) {

                        // A live stream whose URI equals lastBadUrl is not fetched again. It
                        // shows empty metadata right away.
                        if( isNewUrl( audioItem.uri )) {
                            // Kept while the task runs so onSaveInstanceState can record the
                            // interrupted lookup.
                            pendingTrackInfoItem = audioItem;
                            StreamInfoTask.DownloadListener listener = new Podcast_1590134351_9bc330dec7_StreamInfoDownloadListener( this, audioItem );
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute( new String[] { audioItem.uri } );
                        } else {
                            showTrackInfo( audioItem, StreamMetadata.empty() );
                        }
                    } else {
                        // Non-stream items use a track-info listener that reports back to this
                        // activity.
                        pendingTrackInfoItem = audioItem;
                        InfoListener listener = new Podcast_1590134351_9bc330dec7_TrackInfoLoadListener( this, audioItem );

                        if( audioItem.isAsset() ) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetPath = audioItem.uri;
                                // Assets inside a playlist folder are opened at folder/uri, e.g.
                                // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a null or
                                // empty folder uses the uri alone.
                                String folder = playlist.folder;
                                if( folder != null && ! "".equals( folder )) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetPath ) } );
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if(mainHandler != null){
                                    mainHandler.post( new Podcast_1590134351_9bc330dec7_ShowTrackInfoRunnable( this, audioItem ) );
                                }
                            }
                        } else {
                            // Every other item is fetched by URI with HttpInfoTask.
                            HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
                            trackInfoTask = httpInfoTask;
                            httpInfoTask.execute( new String[] { audioItem.uri } );
                        }
                    }
                } else {
                    // The removal is posted so that it runs after the current showDialog call
                    // returns; a toast tells the lookup failed.
                    if(mainHandler != null){
                        mainHandler.post( new Podcast_1590134351_9bc330dec7_TrackInfoErrorRunnable( this ) );
                    }
                }
                break;
            }

            default: {
            }
        }
    }
}
