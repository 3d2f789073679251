/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and caching
 * through two bound services and local broadcasts. onStart takes the playlist from
 * Podcast_1589786822_2893e26132_PlaylistManager and shows the track chosen by saved state or the
 * intent's TRACK_INDEX. It then binds AudioService and AudioCacheService and registers three
 * receivers, and onStop saves the cache, unbinds both and unregisters the receivers. The service
 * connections reconcile this screen's playlist with the one the audio service holds, and the
 * receivers turn state, position, track, download and cache broadcasts into updates of the
 * buttons, seek bar, status text and menu. trackIndex picks the shown item, and its uri from
 * getCurrentFile is the key that cache calls and broadcast matching use.
 */
package com.soldedex.andapps21;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soldedex.andapps21.AndromoActivity.ParentChecker;
import com.soldedex.andapps21.AudioService.PlaybackState;
import com.soldedex.andapps21.CacheItem.CacheStatus;

import java.util.Date;

/**
 *  Activity class to display a single podcast episode with its playback controls
 */
public class Podcast_1589786822_2893e26132_Episode extends AndromoActivity
{
    /** Activity ID used for analytics */
    int activityId = -1;

    /** Playlist */
    private Playlist playlist;

    /** Track index in playlist */
    private int trackIndex = -1;

    /** Menu items */
    private MenuItem gotoCurrentItem;

    /**
     * Toolbar item for downloading the shown episode; refreshControls and onPrepareOptionsMenu
     * show it only for a remote item with no local copy whose cache status canDownload accepts.
     */
    private MenuItem downloadItem;

    /**
     * Shown only for a remote item without a local copy; onPrepareOptionsMenu shows it for queued
     * or downloading items through isEnqueued, while refreshControls shows it only for downloading
     * ones through isDownloading.
     */
    private MenuItem cancelDownloadItem;

    /**
     * Shown only when the item is remote and the cache service already reports a local file for
     * its uri.
     */
    private MenuItem deleteItem;

    // Parent activity name helper
    private static ParentChecker navHelper = new ParentChecker();

    // Whether download options are offered
    private static boolean downloadEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an explicit icon;
     * when false the share item is removed from the inflated menu.
     */
    private boolean showShare = true;

    /** Play buttons */
    private ImageButton playButton;

    /**
     * Pause button, visible while the shown track plays; updateButtons swaps it with playButton so
     * that one of the two is visible at a time.
     */
    private ImageButton pauseButton;

    /**
     * Layout around both buttons; updateButtons switches its click listener between play and
     * pause, and it also opens the context menu on long press.
     */
    private View buttonContainer;

    /** Total and current time textviews */
    private TextView timeTotal;

    /**
     * Current position text, looked up lazily by setCurrentTime; the blink timer only acts on it
     * once it has been looked up.
     */
    private TextView timeCurrent;
    /**
     * Status line for cache and playback state, looked up lazily by setStatus and setStatusText
     * and cleared in onStop so the next use finds the view again.
     */
    private TextView statusText;

    /** Services */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set while registered with broadcastManager: onStart creates and registers it when null,
     * onStop unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Same lifecycle as downloaderReceiver, for the cache service broadcasts.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * True once onServiceConnected has obtained a live AudioService; cleared by
     * onServiceDisconnected and by onStop.
     */
    private boolean audioBound;
    /**
     * Set when bindService is called and cleared only in onStop; together with audioBound it keeps
     * onStart from binding twice and tells onStop that unbindService is due even if the connection
     * never completed.
     */
    private boolean audioBinding;
    /**
     * Obtained from the binder's serviceReference and null while unbound; most uses check it
     * directly or through isCurrentTrackPlaying or isPlaylistLoaded, which test it first.
     */
    private AudioService audioService;

    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they only see broadcasts sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True once cacheConnection has connected, even when the service reference was empty; cleared
     * on disconnect and in onStop.
     */
    private boolean cacheBound;
    /**
     * Set when the cache service bind is requested and cleared in onStop, so onStart binds it once
     * per start.
     */
    private boolean cacheBinding;
    /**
     * Cache service from the binder, null while unbound; every download, status and saved-position
     * lookup in this class goes through it or falls back to an intent.
     */
    private AudioCacheService audioCacheService;

    /** Play options */
    private PlayMode playerSource = PlayMode.STREAM;

    /**
     * Starting tint for the buttons and time texts; applyThemeColor replaces it with the toolbar
     * theme's text color or the swatch text color.
     */
    private int iconColor = 0xDFFFFFFF; // Color for play and pause buttons and texts

    /**
     * Background taken from the toolbar swatch and applied to the controls and episode header;
     * stays 0 if no swatch with a background arrives.
     */
    private int toolbarColor;

    /**
     * Handler for delayed status updates
     */
    private final Handler handler = new Handler();

    /**
     * Timer whose ticks toggle timeCurrent between visible and invisible, so the position blinks
     * while the shown track is paused; startBlinking and stopBlinking drive it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // timeCurrent is only looked up by setCurrentTime, so before any time has been shown
            // the ticks do nothing.
            if (timeCurrent != null)
            {
                if (blinkVisible)
                {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                // The flag flips after every tick so ticks alternate showing and hiding; it is not
                // reset when blinking stops, which is why stopBlinking forces the text visible.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility the next blink tick applies to timeCurrent.
     */
    private boolean blinkVisible;

    /**
     * Finds the seek bar on first use and keeps it; onStop clears the field so a later call looks
     * it up again, and callers use the seekBar field directly after a non-null result.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /** Seek bar */
    private SeekBar seekBar;

    /** Progress bar */
    private ProgressBar downloadProgress;

    /**
     * Connection for AudioService: on connect it reconciles this screen's playlist with the
     * service's and syncs the controls, on disconnect it drops the reference.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service)
        {
            // Bound to AudioService
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            // The binder only holds the service through serviceReference; if that reference is
            // already empty the connection is ignored and audioBound stays false.
            if (audioService == null) return;
            audioBound = true;

            // Enable seek bar updates if this is current track
            updateSeekBar();

            // Load and possibly play track if possible
            if (playlist != null)
            {
                // With a playlist of its own, the screen either adopts the service's list or hands
                // its own to the service, depending on what the service is doing.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Same playlist: this screen takes the service's object, so both share its
                    // current index and playback state. Different playlist: it replaces the
                    // service's list only when that list is not preparing, playing or paused, so
                    // opening an episode does not interrupt other playback.
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // Playlist matches - use it
                        playlist = serviceList;
                    }
                    else if (serviceList.playbackState != PlaybackState.Preparing
                    && serviceList.playbackState != PlaybackState.Playing
                    && serviceList.playbackState != PlaybackState.Paused)
                    {
                        // Overwrite if different but stopped or not prepared
                        audioService.setPlaylist(playlist);
                        // Player type 2 is written here, sent as PLAYER_TYPE in every PLAY intent
                        // and required of STATE_CHANGED broadcasts by AudioServiceReceiver.
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // Playlist not yet set in service - send playlist to it
                    audioService.setPlaylist(playlist);
                    // The service has no list or an empty one, so it simply receives this screen's
                    // playlist.
                    audioService.playerType = 2;
                }

                // Update menu
                supportInvalidateOptionsMenu();

                // Blinking starts only when the playlist's current index is the shown track, the
                // service is paused and its current item is that same item.
                if (audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == PlaybackState.Paused)
                {
                    // Blink the current time while the current track is paused
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameItem(audioService.getCurrentItem()))
                    {
                        startBlinking();
                    }
                }
                // Returning here skips the restore path below, which only applies when the screen
                // had no playlist of its own.
                return;
            }

            // Load from service if possible
            Playlist serviceList = audioService.getPlaylist();
            // No local playlist: the service's list is adopted only if it is non-empty, its player
            // type is 2 and it names this class as owner, either exactly or through
            // classNameFragment; the service's current track is then shown.
            if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2)
            {
                // Runtime class name, compared against the owner recorded in the service's
                // playlist.
                String currentClass = Podcast_1589786822_2893e26132_Episode.this.getClass().getName();
                if (currentClass.equals(serviceList.ownerClassName)
                        || currentClass.contains(serviceList.classNameFragment))
                {
                    // Playlist of the service belongs to this activity
                    playlist = serviceList;

                    // Load track
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Called when the service goes away unexpectedly; audioBinding is left set, so onStop
            // still unbinds.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it selects the cache files and fills in the
     * shown item's status and saved position, which showTrack cannot do while unbound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service)
        {
            // Bound to AudioCacheService
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            // cacheBound is set even when the reference turns out empty, so onStart does not bind
            // again before onStop clears it; the work below only runs with a live service.
            cacheBound = true;
            if (audioCacheService != null)
            {
                // Set media file and preload playlist
                audioCacheService.switchCurrentFile("audio_cache.dat");
                // The same two calls run in onStart when already bound; the LOADED broadcast for
                // either file name later makes AudioCacheServiceReceiver refresh the menu items.
                audioCacheService.preloadCache("Podcast_1589786822_2893e26132_cache.dat");

                // Update current item status
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // Status and saved position depend on the cache service, so showTrack
                        // could not set them if it ran before this connection.
                        updateCacheStatus(item.uri);

                        // When the audio service is on this very track, updateSeekBar shows its
                        // live position, which the stored position must not overwrite.
                        boolean isPlayingCurrentItem =
                                audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.currentTrackIndex == trackIndex;
                        if (!isPlayingCurrentItem)
                        {
                            restoreSeekPosition(item.uri);
                        }
                    }

                    // Update menu and buttons
                    refreshControls();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /** Click listener for play button */
    final class PlayClickListener implements View.OnClickListener
    {
        /**
         * Plays the shown track with the source from preferences; playerSource is read in each
         * onStart.
         */
        @Override
        public void onClick(View v)
        {
            // Play selected index
            playTrack(playerSource);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Single shared instance, so updateButtons can swap the container's listener without
     * allocating.
     */
    private PlayClickListener playListener = new PlayClickListener();

    // Returns a title string for analytics category
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics category for this screen is the podcast's activity title string.
        return getString(R.string.Podcast_1589786822_2893e26132_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed analytics type for episode screens.
        return "Podcast Episode";
    }

    /** Click listener for pause button */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // pausePlayback does nothing unless the service holds this playlist at the shown
            // index.
            pausePlayback();
        }
    }

    /**
     * Single shared pause listener, swapped in by updateButtons while the track plays.
     */
    private PauseClickListener pauseListener = new PauseClickListener();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Disable custom coloring of title bar for this screen
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Enable toolbar
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Return Podcast episode activity parent classes
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks navHelper with this activity and the string "material".
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        // Tells the base activity this is a detail screen.
        return true;
    }

    @Override
    protected void setContentView()
    {
        // Sets the episode layout, which holds the ViewStub that onCreate inflates with the
        // controls.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background color was found; the text color is still applied, and
        // applyThemeColor in turn treats a -1 text color as a request to read it from the toolbar
        // theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            // Update background of inflated file player controls
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            // After inflation the stub is replaced, so this lookup only finds a layout with this
            // id if the inflated controls provide one; otherwise nothing is colored.
            if (ll != null) ll.setBackgroundColor(toolbarColor);

            // Update background of episode header
            ll = (LinearLayout)findViewById(R.id.episode_header);
            if (ll != null) ll.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call main "onCreate" implementation
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set Toolbar title
        setToolbarTitle(R.string.Podcast_1589786822_2893e26132_activity_title);

        // Enable custom controls view
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is filled with the episode controls layout; NO_ID keeps the inflated root's
            // own id instead of giving it the stub's.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Setup play button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Both buttons and their container open the context menu on long press, and
        // onCreateContextMenu builds its items from the current state.
        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        // Setup pause button
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        // Register context menu with buttons container layout
        if (buttonContainer == null) buttonContainer = findViewById(R.id.buttons);
        if (buttonContainer != null) registerForContextMenu(buttonContainer);

        // Get activity ID
        if (activityId == -1) activityId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1589786822_2893e26132");

        // Restore instance state
        if (savedInstanceState != null)
        {
            // Restores the index saved by onSaveInstanceState; in a new instance no playlist has
            // been loaded yet, so onStart is what shows this index.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null)
            {
                if (trackIndex != -1)
                {
                    showTrack(trackIndex);
                }
            }
        }

        // Handle track index from the intent
        if (playlist != null && trackIndex == -1)
        {
            // Reached only when a playlist is already held and no index was restored; the
            // manager's current playlist and the intent's TRACK_INDEX then pick the track.
            Intent intent = getIntent();
            if (intent != null)
            {
                int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1589786822_2893e26132_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }

        // Load main ad
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same load.
        AdLoader.loadContentAd(this, adView);

        // Set hardware volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply color scheme
        applyThemeColor(-1);
    }

    /**
     * Sets iconColor and tints both buttons and five text views with it. Given -1, it reads the
     * text color of the toolbar theme; if the theme attribute is missing (0), iconColor keeps its
     * previous value, which is applied anyway.
     */
    private void applyThemeColor(int textColor)
    {
        // Use the text color of the toolbar theme unless a color is given
        if (textColor == -1)
        {
            // Look up current theme
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                // Get font color from current theme
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = textColor;
            }
        }
        else
        {
            iconColor = textColor;
        }

        // Play button
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
        {
            // SRC_IN keeps the icon's shape and replaces its color with iconColor.
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Update texts
        TextView tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(iconColor);

        tv = (TextView)findViewById(R.id.status_text);
        if (tv != null) tv.setTextColor(iconColor);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(iconColor);

        tv = (TextView)findViewById(R.id.track_text);
        if (tv != null) tv.setTextColor(iconColor);

        tv = (TextView)findViewById(R.id.date_text);
        if (tv != null) tv.setTextColor(iconColor);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Runs when the activity is reused for a new launch: the manager's current playlist
        // replaces the old one only when non-null, and an index of -1 leaves the shown track
        // unchanged.
        if (intent != null)
        {
            // Set intent in case it is inspected later
            setIntent(intent);

            // Set playlist
            Playlist newList = Podcast_1589786822_2893e26132_PlaylistManager.getCurrentPlaylist();
            if (newList != null)
            {
                playlist = newList;
            }

            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1)
            {
                showTrack(newIndex);
            }
        }
    }

    @Override
    public void onStart()
    {
        // Each start reloads the play mode, binds both services, registers the receivers and
        // redraws the track; onStop undoes the binding and registration.
        super.onStart();

        // Set playlist
        if (playlist == null)
        {
            // Taken from the manager only when no playlist is held; later starts keep the existing
            // one, which may be the service's object adopted on connect.
            playlist = Podcast_1589786822_2893e26132_PlaylistManager.getCurrentPlaylist();
        }

        // Display track
        if (playlist != null)
        {
            // A restored or previously shown index wins over the intent: after a rotation with
            // trackIndex 3, track 3 is shown even if the intent asked for 0.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1)
                    {
                        showTrack(newIndex);
                    }
                }
            }
        }

        // Get preferences
        playerSource = PodcastPreferences.getPlayMode(this);

        // Bind to background audio service
        if (!audioBound && !audioBinding)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            audioBinding = true;
            Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.START", null, getApplicationContext(), AudioService.class);
            // PLAYER_TYPE 2, the same value this screen writes into the service and requires of
            // STATE_CHANGED broadcasts.
            audioIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service for the binding; playback itself is started
            // with startService in startAndBind so it can outlive this binding.
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind audio cache service
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this screen is bound.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Set media file and preload playlist
            audioCacheService.switchCurrentFile("audio_cache.dat");
            // Already bound: the cache files are selected directly, since no connect callback will
            // do it.
            audioCacheService.preloadCache("Podcast_1589786822_2893e26132_cache.dat");
        }

        // Each receiver is created and registered only when null, so repeated starts never
        // register one twice; onStop unregisters and nulls it.
        if (audioReceiver == null)
        {
            // Audio service actions for state, now-playing text, position, track and error; the
            // now-playing text change is received but ignored.
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // Register the AudioServiceReceiver to listen for new broadcasts
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null)
        {
            // Download progress, cancel and error broadcasts are matched to the shown item by
            // FROM_URI in FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                // Register the FileDownloaderReceiver to listen for new broadcasts
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null)
        {
            // Eight cache actions; AudioCacheServiceReceiver matches each to the shown item by
            // FROM_URI, FILE or FILENAME.
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                // Register the AudioCacheServiceReceiver to listen for new broadcasts
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Make sure that time and buttons are updated for initial load
        updateSeekBar();
    }

    // Add menu item (if not already present)
    private static void addMenuItem(ContextMenu menu, int id, int titleRsrc)
    {
        // Adds the item only when its id is not yet in the menu, so no id appears twice.
        if (menu.findItem(id) == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, titleRsrc);
        }
    }

    /**
     * Create context menu based on audio item status
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Ids 11 to 19 used below are local to this class and handled in onContextItemSelected.
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add menu items
        if (audioCacheService != null && playlist != null)
        {
            // Get current item
            AudioItem item = playlist.getItem(trackIndex);

            // Streaming and download options if the current media item is not cached
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentFile()))
            {
                // Download and download-and-play are offered when downloads are enabled and
                // canDownload accepts the status: not queued, downloading, downloaded or playing.
                if (downloadEnabled && canDownload(getCurrentFile()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered while the item is queued or downloading.
                if (isEnqueued(getCurrentFile()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream option unless the item is already in use
                String currentFile = getCurrentFile();
                CacheStatus status;
                boolean showStream;
                // Stream is hidden while the item is streaming, downloading, downloaded, playing
                // or paused, and also when no cache service is bound.
                if (audioCacheService != null
                        && (status = audioCacheService.getItemStatus(currentFile)) != CacheStatus.STREAMING
                        && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                        && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
                {
                    showStream = true;
                }
                else
                {
                    showStream = false;
                }
                if (showStream)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause option
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop option (only if playback has started)
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                // Not playing - show play option with service still not running
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Not playing - show play option
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                // Pause option
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // Stop option (only if playback has started)
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered when the seek bar shows a position past 0.
            if (seekBar != null && seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete option if current item is already cached
            if (audioCacheService.hasLocalFile(getCurrentFile()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent audioIntent;

        // Cases that break (14, 15, and 11 once it sends the request) reach the analytics lookup
        // at the end; the others return true directly and unknown ids go to the base class.
        switch (item.getItemId())
        {
            case 11:
                // Download and play option was selected
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        // Each download-and-play request gets a fresh id from IdGenerator for the
                        // play PendingIntent built for the shown track.
                        int requestId = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast_1589786822_2893e26132.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestId);
                        if (audioCacheService != null)
                        {
                            // Bound: the download starts with the same arguments playTrack uses,
                            // including the play PendingIntent for when the file is ready.
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                            break;
                        }
                        // Unbound: the same request goes to the cache service as a DOWNLOAD intent
                        // carrying the uri, AUTOPLAY true and the PendingIntent.
                        audioIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        audioIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                        audioIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                        audioIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(audioIntent);
                        break;
                    }
                }
                return true;

            case 12:
                // Download option was selected so download current track
                if (audioCacheService != null)
                {
                    // Download without autoplay; unbound, the same request goes as a DOWNLOAD
                    // intent with AUTOPLAY false.
                    audioCacheService.downloadAudio(getCurrentFile(), false);
                    return true;
                }
                audioIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                audioIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                startService(audioIntent);
                return true;

            case 13:
                // Cancel download option was selected so stop current download
                if (audioCacheService != null)
                {
                    // Cancelling only happens while bound; otherwise nothing is sent.
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // 14 forces streaming regardless of preference, while 15 uses the play mode from
            // preferences.
            case 14:
                // Play stream option was selected
                playTrack(PlayMode.STREAM);
                break;

            case 15:
                // Play current item with the preferred source
                playTrack(playerSource);
                break;

            case 16:
                // Pause the current item if it's playing
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop the current item if its playlist is loaded
                if (isPlaylistLoaded())
                {
                    // STOP is sent whenever the service holds this playlist, whatever track it is
                    // on.
                    audioIntent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(audioIntent);
                    return true;
                }
                return true;

            case 18:
                // Rewind the current item
                if (isPlaylistLoaded())
                {
                    // setItemPriority is the call this class uses to store a playback position in
                    // milliseconds, so 0 here clears the saved position of the playlist's current
                    // item.
                    audioService.seekTo(0);

                    // Reset saved position
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null)
                        {
                            audioCacheService.setItemPriority(curItem.uri, 0);
                        }
                    }

                    // The seek bar and time text return to 0:00 only when the service is on the
                    // shown track.
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;

            case 19:
                // Delete option was selected so delete the cached file
                if (audioCacheService != null)
                {
                    // Bound: delete through the service; unbound: send a DELETE intent with the
                    // uri.
                    audioCacheService.deleteItem(getCurrentFile());
                    return true;
                }
                audioIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                audioIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                startService(audioIntent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The four items are kept as fields so refreshControls and updateGotoItem can toggle their
        // visibility later without a new menu pass.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare)
        {
            // The share item is checked and pinned to the toolbar with an explicit share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    // Set icon explicitly
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove share menu item
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show goto current item option only if another track of this playlist is current
        if (gotoCurrentItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                int curIndex = playlist.getCurrentIndex();
                // Example: the service is on track 2 of this list while track 5 is shown, so the
                // item is visible; a current index of -1 or equal to trackIndex hides it.
                gotoCurrentItem.setVisible(isLoaded && curIndex != -1 && curIndex != trackIndex);
            }
            else
            {
                gotoCurrentItem.setVisible(false);
            }
        }

        // downloadEnabled is a static flag; when it is off, or with no cache service or playlist,
        // all three download items are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Remote uri with no local copy yet; download and cancel depend on it, while delete
            // needs the local copy.
            boolean isRemoteMedia = item != null && item.isRemote() && !audioCacheService.hasLocalFile(currentFile);
            if (downloadItem != null)
            {
                downloadItem.setVisible(isRemoteMedia && canDownload(currentFile));
            }
            if (cancelDownloadItem != null)
            {
                cancelDownloadItem.setVisible(isRemoteMedia && isEnqueued(currentFile));
            }
            if (deleteItem != null)
            {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFile()));
            }
        }
        else
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here
        int itemId = item.getItemId();

        switch (itemId)
        {
            // Same download path as context item 12: through the bound service, or as a DOWNLOAD
            // intent with AUTOPLAY false.
            case R.id.download:
                // Download option was selected so download current track
                if (audioCacheService != null)
                {
                    audioCacheService.downloadAudio(getCurrentFile(), false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel download option was selected so stop current download
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                // Delete option was selected so delete the cached file
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFile());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;

            // Shares "title (artist, album, date) uri" using only the parts present; e.g. title T
            // with album A and date D but no artist gives "T (A, D) uri". Without a playlist the
            // window title is shared instead.
            case R.id.share:
                // Share the current track
                String toShare = "";
                String articleTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem sharedItem = playlist.getItem(trackIndex);
                    if (sharedItem != null)
                    {
                        // Build description string
                        String title = sharedItem.title;
                        String artist = sharedItem.artist;
                        String album = sharedItem.album;
                        String date = sharedItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            // The parenthesis is only added when at least one of artist, album or
                            // date is non-empty; with none, the text is just "title uri".
                            String description = title + " (";
                            if (hasArtist)
                            {
                                description += artist;
                                if (hasAlbum) description += ", " + album;
                                if (hasDate)
                                {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null)
                                    {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short
                                        // localized date, used the same way in all three branches;
                                        // a date DateParser cannot read is left out.
                                        description += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasAlbum)
                            {
                                description += album;
                                if (hasDate)
                                {
                                    Date dateObject = DateParser.parse(date);
                                    if (dateObject != null)
                                    {
                                        description += ", " + DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate)
                            {
                                Date dateObject = DateParser.parse(date);
                                if (dateObject != null)
                                {
                                    description += DateUtils.formatDateTime(this, dateObject.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = description + ")";
                        }
                        toShare = title + " ";
                        toShare = toShare + sharedItem.uri;
                    }
                    articleTitle = toShare;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // listening_to is a format string that takes the built text as its argument.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, articleTitle));
                startActivity(shareIntent);
                return true;

            case R.id.rewind:
                // Rewind the current item
                if (isPlaylistLoaded())
                {
                    // Same rewind as context item 18: seek the service to 0 and store position 0
                    // for the playlist's current item.
                    audioService.seekTo(0);

                    // Reset saved position
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem curItem = playlist.getCurrentItem();
                        if (curItem != null)
                        {
                            audioCacheService.setItemPriority(curItem.uri, 0);
                        }
                    }

                    // The seek bar and time text are reset only when the service is on the shown
                    // track.
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackPlaying())
                        {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }

                return true;

            case R.id.stop:
                // Stop the current item if its playlist is loaded
                if (isPlaylistLoaded())
                {
                    Intent stopIntent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;

            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Jumps to the playlist's current index, which can differ from the shown one;
                    // -1 means nothing is current and a toast says so.
                    int curIndex = playlist.getCurrentIndex();
                    if (curIndex != -1)
                    {
                        // Display current track
                        showTrack(curIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                // Preferences open as their own screen; playerSource picks up a changed play mode
                // on the next onStart.
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // trackIndex is restored in onCreate from the same bundle, not here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save changes to the instance state
        super.onSaveInstanceState(outState);

        // Save track index to restore state after orientation change
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad when the base class signals a delayed ad load.
        super.onDelayedAdLoad();

        // Load main content ad
        LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adView);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save cache state
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind audio service
        if (audioBound || audioBinding)
        {
            // Unbinding also runs when the bind was only requested, because a pending bindService
            // still holds the connection.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            // The reference is cleared here because an explicit unbind does not call
            // onServiceDisconnected.
            audioService = null;
        }

        // Unbind audio cache service
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister AudioServiceReceiver when the activity stops
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister FileDownloaderReceiver when the activity stops
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister AudioCacheServiceReceiver when the activity stops
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // statusText and seekBar are looked up again on next use; progressUpdater stops reposting
        // once it finds seekBar null.
        statusText = null;
        seekBar = null;
    }

    /**
     * BroadcastReceiver to receive playback state change calls
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Updates the controls from audio service broadcasts about state, position, track
            // changes and errors.
            String action = intent.getAction();

            // Handle audio playback state change intent
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
            {
                // Extract playback state from intent
                String newState = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");

                // Get player type for intent
                int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);

                // Extract current item from intent
                AudioItem currentTrack = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");

                // Only a player type 2 broadcast about this playlist's current item, while that
                // item is the shown one, drives the controls; anything else means another track
                // plays, so the seek bar, buttons and blinking are reset. Example: the service
                // moves to track 4 while track 3 is shown, giving the play button, 0:00 and no
                // blinking.
                if (playerType == 2 && playlist != null && currentTrack != null
                && playlist.getCurrentIndex() == trackIndex
                && currentTrack.isSameItem(playlist.getCurrentItem()))
                {
                    // Update buttons, seek bar and status
                    updatePlaybackState(PlaybackState.valueOf(newState));

                    // Refresh goto item if playing
                    if (PlaybackState.valueOf(newState) == PlaybackState.Playing)
                    {
                        // Rechecks the goto item, which this branch hides since the current track
                        // is the shown one.
                        updateGotoItem();
                    }
                }
                else
                {
                    // Playing different track - reset buttons and timer
                    resetSeekBar();
                    updateButtons(false);
                    stopBlinking();
                }
            }

            // Handle audio playback position change intent
            else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action))
            {
                final String filePath = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");

                // Only the shown item's position moves the seek bar, in milliseconds, and is
                // stored in the cache service so it can be restored later.
                if (isCurrentFile(filePath))
                {
                    // Update progress bar position from beginning of file in milliseconds
                    int position = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    // getSeekBar fills the field, so seekBar is usable inside this block.
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);

                        // Update text
                        setCurrentTime(TimeFormatter.formatMilliseconds(position));
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemPriority(filePath, position);
                    }
                }
            }
            else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Ignore
            }

            // Handle track change message
            else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action))
            {
                int newIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);

                // The screen follows the service to a new index only when this playlist is the one
                // loaded in it.
                if (newIndex != trackIndex && isPlaylistLoaded())
                {
                    showTrack(newIndex);
                }
            }
            else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while bound to the audio service.
                if (audioService != null)
                {
                    setStatus(CacheStatus.ERROR);
                }
            }
        }

    }

    /**
     * BroadcastReceiver to receive download progress
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handle download progress update
            String action = intent.getAction();
            if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Update status
                String fromFilePath = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // The non-empty check keeps a missing uri extra from matching the empty string
                // getCurrentFile returns when no item is shown.
                if (fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile()))
                {
                    long numBytesRead = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0L);

                    // With a known size the text shows read and total bytes, and both long counts
                    // go through TimeFormatter.toProgressValue to become the int values the
                    // progress bar takes.
                    if (totalBytes > 0L)
                    {
                        // Show downloaded and total byte size
                        setStatusText(TimeFormatter.formatDownloadProgress(context, numBytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Show progress bar
                        showDownloadProgress(TimeFormatter.toProgressValue(numBytesRead), TimeFormatter.toProgressValue(totalBytes));
                    }
                    else
                    {
                        // Filesize not known on server - show number of actual bytes downloaded
                        setStatusText(TimeFormatter.formatDownloadedSize(context, numBytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }
                    refreshControls();
                }
            }

            // Handle download cancelled
            else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Update status
                String fromFilePath = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile()))
                {
                    // A cancelled download shows the CANCELLED status, hides the progress bar and
                    // lets the download item reappear.
                    setStatus(CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    refreshControls();
                }
            }

            // Handle download error
            else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Update status
                String fromFilePath = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown in the status line; otherwise the generic
                    // ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatus(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    refreshControls();
                }
            }
        }
    }

    /**
     * BroadcastReceiver to receive download finished and other cache status messages
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            // Updates status, progress and menu items from cache service broadcasts that name the
            // shown item, or the cache files this screen preloads.
            if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
            {
                // Get filename
                String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");

                // Refresh menu for cache file loaded for current item
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589786822_2893e26132_cache.dat")))
                {
                    refreshControls();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromFilePath = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile()))
                {
                    // Refresh menu if the current item is downloading
                    refreshControls();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action)
            || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // Check if the current item was downloaded
                final String fromFilePath = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: hide progress, refresh the
                // menu items, show DOWNLOADED and store that status, with the live position when
                // the service is on this track.
                if (fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile()))
                {
                    // Hide progress bar
                    hideDownloadProgress();

                    // Refresh menu item visibility
                    refreshControls();

                    // Update status
                    setStatus(CacheStatus.DOWNLOADED);

                    // Save status and current position of the downloaded item
                    saveDownloadedStatus(fromFilePath, CacheStatus.DOWNLOADED);
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
            {
                // Update status
                String fromFilePath = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile()))
                {
                    setStatusText(context.getString(R.string.status_deleted));

                    // The "deleted" text stays for 4500 ms, then the status is recomputed: playing
                    // or paused from the audio service, otherwise the item's cache status.
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Both service fields are read when the delay ends, so if the
                                // screen was stopped in between only the menu refresh does
                                // anything.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatus(CacheStatus.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatus(CacheStatus.PAUSED);
                                    }
                                    else if (audioCacheService != null)
                                    {
                                        setStatus(audioCacheService.getItemStatus(getCurrentFile()));
                                    }
                                }
                                else if (audioCacheService != null)
                                {
                                    setStatus(audioCacheService.getItemStatus(getCurrentFile()));
                                }

                                // Refresh menu item visibility
                                refreshControls();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1589786822_2893e26132_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Update status
                String fromFilePath = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // Cache-side cancel shows CANCELLED and refreshes the menu items; unlike the
                // downloader's cancel it leaves the progress bar alone.
                if (fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile()))
                {
                    setStatus(CacheStatus.CANCELLED);

                    // Refresh menu item visibility
                    refreshControls();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
            {
                // Update status
                String fromFilePath = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile()))
                {
                    String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    }
                    else
                    {
                        setStatus(CacheStatus.ERROR);
                    }

                    // Refresh menu item visibility
                    refreshControls();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Update status
                String fromFilePath = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                // STATUS_CHANGE names the file in the FILE extra rather than FROM_URI, and carries
                // a CacheStatus name that valueOf turns back into the enum.
                if (fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile()))
                {
                    String cacheStatusStr = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
                    if (cacheStatusStr != null)
                    {
                        // Get status from intent extra value
                        CacheStatus cacheStatus = CacheStatus.valueOf(cacheStatusStr);
                        setStatus(cacheStatus);

                        // Refresh menu item visibility
                        refreshControls();
                    }
                }
            }
        }
    }

    protected boolean isEnqueued(String fromFilePath)
    {
        // False without a cache service; true for QUEUED or DOWNLOADING, which is when a download
        // can be cancelled.
        if (audioCacheService == null)
        {
            return false;
        }
        else
        {
            CacheStatus status = audioCacheService.getItemStatus(fromFilePath);
            return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }
    }

    protected boolean isDownloading(String fromFilePath)
    {
        // Narrower than isEnqueued: true only while the item's status is DOWNLOADING.
        if (audioCacheService == null)
        {
            return false;
        }
        else
        {
            CacheStatus status = audioCacheService.getItemStatus(fromFilePath);
            return status == CacheStatus.DOWNLOADING;
        }
    }

    protected boolean canDownload(String fromFilePath)
    {
        // False without a cache service; otherwise any status but QUEUED, DOWNLOADING, DOWNLOADED
        // and PLAYING allows a download, so NONE, CANCELLED, ERROR, PAUSED or STREAMING items can
        // start one.
        if (audioCacheService == null)
        {
            return false;
        }
        else
        {
            CacheStatus status = audioCacheService.getItemStatus(fromFilePath);
            return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
            && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
        }
    }

    /**
     * Show track
     */
    private void showTrack(int index)
    {
        // Fills the screen for one playlist index and syncs controls, menu and status with both
        // services; if the playlist has no item at that index nothing changes, not even
        // trackIndex.
        if (playlist == null) return;

        AudioItem item = playlist.getItem(index);
        if (item == null) return;

        // Set before the lookups below, since getCurrentFile and the cache helpers all read
        // trackIndex.
        trackIndex = index;

        // Set main article title
        String episodeTitle = item.title;

        // Get episode content
        String episodeContent = item.description;

        // Get item date from published date
        String itemDate = "";
        if (item.date != null && item.date.length() > 0)
        {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            // A parsed date becomes an abbreviated relative phrase such as two hours ago, with
            // minutes as the smallest unit; an unparsed one is shown as stored.
            if (date != null)
            {
                // Format relative time span string
                itemDate = DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                // Use date directly if format is not parsed
                itemDate = item.date;
            }
        }

        // Display main article title
        TextView tv;
        tv = (TextView)findViewById(R.id.title_text);
        if (tv != null) tv.setText(episodeTitle);
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // The label is one-based: index 0 of a 10-item list is passed to x_of_y as 1 and 10.
            String trackLabel = getString(R.string.x_of_y, trackIndex+1, playlist.size());
            if (trackText != null)
            {
                trackText.setText(trackLabel);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null) trackText.setVisibility(View.GONE);
        }

        // Display episode date
        tv = (TextView)findViewById(R.id.date_text);
        if (itemDate != null && itemDate.length() > 0)
        {
            if (tv != null)
            {
                tv.setText(itemDate);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (tv != null) tv.setVisibility(View.GONE);
        }

        // Display episode description
        tv = (TextView)findViewById(R.id.description_text);
        // A null description shows the no_description text; an empty one is shown as it is.
        if (tv != null) tv.setText(episodeContent == null ? getString(R.string.no_description) : episodeContent);

        // Display item artist name if available
        String artistName = "";
        TextView heading = (TextView)findViewById(R.id.artist_heading);
        View divider = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);
        if (artistName.length() > 0)
        {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (divider != null) divider.setVisibility(View.VISIBLE);
            if (tv != null)
            {
                tv.setText(artistName);
                tv.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null) heading.setVisibility(View.GONE);
            if (divider != null) divider.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
        }

        // Status and saved position need the cache service and are skipped while it is unbound,
        // which cacheConnection makes up for on connect.
        updateCacheStatus(item.uri);

        // Without a cache service getCacheState returns NONE, so the progress bar is hidden then
        // too.
        if (getCacheState(item.uri) != CacheStatus.DOWNLOADING)
        {
            // Hide progress
            hideDownloadProgress();
        }

        // Restore saved position
        restoreSeekPosition(item.uri);

        // Set total time
        if (item.duration > 0)
        {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));

            // Seek bar works in milliseconds, duration is in seconds
            if (getSeekBar() != null)
            {
                // item.duration is in seconds and service positions are in milliseconds: 90 gives
                // a max of 90000. Without a duration the max stays until updateSeekBar sets it
                // from the service.
                seekBar.setMax(item.duration * 1000);
            }
        }

        // Restore menu visibility state (in case active item changed)
        updateGotoItem();

        // Update menu, buttons and status
        refreshControls();
        // Runs last so the live playback state overrides the cached status set above.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AnalyticsUtils.getActivityName(this, activityId)).append(")");
    }

    /**
     * Pause current item (if current item is playing)
     */
    private void pausePlayback()
    {
        // Marks the item PAUSED in the cache before sending PAUSE, so only the service holding
        // this playlist at the shown index is asked to pause.
        if (audioService != null && playlist != null)
        {
            boolean isCurrentTrackPlaying =
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            if (isCurrentTrackPlaying)
            {
                if (audioCacheService != null)
                {
                    audioCacheService.setItemStatus(getCurrentFile(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    protected void playTrack(PlayMode playMode)
    {
        // Plays the shown track: local files and assets play directly; a remote non-live item
        // plays its local copy if cached, streams in STREAM mode, or otherwise downloads with
        // autoplay when canDownload allows. Live streams and non-remote uris start nothing, and
        // each played path passes the seek bar position as SEEK_TO.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // Hand the playlist to the service
        if (audioService != null)
        {
            // The service gets this playlist, player type 2 and the active flag before any PLAY
            // intent, so the TRACK_INDEX sent with it refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (!item.isLocalFile() && !item.isAsset())
        {
            if (!item.isLiveStream() && item.isRemote())
            {
                if (audioCacheService != null)
                {
                    if (audioCacheService.hasLocalFile(item.uri))
                    {
                        // Play cached file
                        Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                        // The seek bar position, e.g. 65000 ms for 1:05, becomes SEEK_TO and is
                        // stored as the item's saved position, so playback resumes where the bar
                        // shows.
                        int position = getSeekPosition();
                        intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", position);
                        audioCacheService.setItemPriority(item.uri, position);
                        // Shows STREAMING when the service is already streaming this same file,
                        // otherwise PLAYING; the stream branch below mirrors this with
                        // isPlayingCached.
                        setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                        startAndBind(intent);
                        return;
                    }

                    if (playMode == PlayMode.STREAM)
                    {
                        // Stream the file
                        Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", position);
                        audioCacheService.setItemPriority(item.uri, position);
                        setStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                        startAndBind(intent);
                        return;
                    }

                    // Any other mode falls back to downloading with autoplay when canDownload
                    // allows; otherwise nothing happens.
                    if (canDownload(item.uri))
                    {
                        // Download the file before playing it
                        String mediaFile = item.uri;
                        if (mediaFile != null && mediaFile.length() > 0)
                        {
                            if (StorageUtils.isExternalStorageAvailable())
                            {
                                // The seek position is stored before the download starts, which
                                // plays the track once done through the list screen's play
                                // PendingIntent. A false result from startDownload is reported as
                                // a toast, and an empty media path returns silently.
                                audioCacheService.setItemPriority(item.uri, getSeekPosition());
                                PendingIntent pendingIntent = Podcast_1589786822_2893e26132.createPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId());
                                if (!audioCacheService.startDownload(mediaFile, false, true, pendingIntent))
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                            // Without external storage no download is started and a toast reports
                            // it.
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                }
                else
                {
                    // Remote items cannot be played or downloaded until the cache service is
                    // bound.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            // Play local file
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", position);
            if (audioCacheService != null)
            {
                audioCacheService.setItemPriority(item.uri, position);
            }
            setStatus(CacheStatus.PLAYING);
            startAndBind(intent);
        }
    }

    private int getSeekPosition()
    {
        // 0 when the layout has no seek bar.
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        else
        {
            return 0;
        }
    }

    private void startAndBind(Intent intent)
    {
        // startService keeps the audio service running beyond this binding; a bind is requested
        // only when not bound yet, otherwise the seek bar is refreshed at once since no connect
        // callback will do it.
        startService(intent);

        if (!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Start blinking the current time
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Stop blinking and show the current time
     */
    private void stopBlinking()
    {
        // Stops the timer and leaves the time visible whatever phase the blink was in.
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update buttons, seek bar and status for a playback state
     */
    private void updatePlaybackState(PlaybackState newPlaybackState)
    {
        // Maps a broadcast playback state onto the controls: the pause button shows only for
        // Playing; Playing and Stopped show the item's cache status if it has one, else PLAYING or
        // STOPPED; Paused blinks the time; Preparing shows buffering only for a remote item with
        // no local file.
        updateButtons(newPlaybackState == PlaybackState.Playing);

        if (newPlaybackState == PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlinking();
            setStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
        }
        else if (newPlaybackState == PlaybackState.Paused)
        {
            startBlinking();
            setStatus(CacheStatus.PAUSED);
        }
        else if (newPlaybackState == PlaybackState.Stopped)
        {
            resetSeekBar();
            stopBlinking();
            setStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
        }
        else if (newPlaybackState == PlaybackState.Preparing)
        {
            stopBlinking();

            // Show buffering message unless the item is already cached
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)))
                {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Synchronize activity view with service
     */
    private void syncWithService()
    {
        // Applies the same mapping as updatePlaybackState, but reads the state from the service
        // and first requires it to be on this track; otherwise the play button shows and blinking
        // stops.
        if (audioService == null) return;
        if (!isCurrentTrackPlaying())
        {
            updateButtons(false);
            stopBlinking();
            return;
        }

        updateButtons(audioService.isPlaying());

        // Synchronize status
        PlaybackState newPlaybackState = audioService.getPlaybackState();

        if (newPlaybackState == PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlinking();
            setStatus(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
        }
        else if (newPlaybackState == PlaybackState.Paused)
        {
            startBlinking();

            setStatus(CacheStatus.PAUSED);
        }
        else if (newPlaybackState == PlaybackState.Stopped)
        {
            resetSeekBar();
            stopBlinking();

            setStatus(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
        }
        else if (newPlaybackState == PlaybackState.Preparing)
        {
            stopBlinking();

            // Show buffering message unless the item is already cached
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)))
                {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    protected CacheStatus resolveCacheState(String fromFilePath, CacheStatus defaultState)
    {
        CacheStatus state;
        // NONE, or no cache service, yields defaultState; e.g. a DOWNLOADED item that starts
        // playing keeps showing DOWNLOADED rather than PLAYING.
        if (audioCacheService != null)
        {
            state = audioCacheService.getItemStatus(fromFilePath);
        }
        else
        {
            state = CacheStatus.NONE;
        }
        return state != CacheStatus.NONE ? state : defaultState;
    }

    private CacheStatus getCacheState(String fromFilePath)
    {
        // Like resolveCacheState without a fallback: NONE when the cache service is unbound.
        if (audioCacheService != null)
        {
            return audioCacheService.getItemStatus(fromFilePath);
        }
        return CacheStatus.NONE;
    }

    /**
     * Save status and current playback position of a downloaded item
     */
    private void saveDownloadedStatus(String fromFilePath, CacheStatus status)
    {
        if (fromFilePath != null && audioCacheService != null && playlist != null)
        {
            int position = -1;
            // The live position is used only when the service holds this playlist at the shown
            // index.
            if (isCurrentTrackPlaying())
            {
                position = audioService.getPosition();
            }

            // A value of -1 means the audio service is not on this track. The status is then saved
            // without changing the stored position.
            if (position != -1)
            {
                audioCacheService.setItemPriorityAndStatus(fromFilePath, position, status);
            }
            else
            {
                audioCacheService.setItemStatus(fromFilePath, status);
            }
        }
    }

    /**
     * Update seek bar view
     */
    private void updateSeekBar()
    {
        // Looks the seek bar up on every call and does nothing without it or the audio service. A
        // prepared track takes its max and position from the service, other tracks show their
        // stored position, and the change listener is set again each time.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            // Check if the service has the current playlist and track loaded
            boolean isCurrentList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrackPlaying = isCurrentList && (audioService.currentTrackIndex == trackIndex);
            // isPrepared is also required, since a service on this track that is not prepared has
            // no duration or position to show.
            boolean isLoaded = audioService.isPrepared() && isCurrentTrackPlaying;

            if (isLoaded)
            {
                // Update seek bar (max and progress are in milliseconds)
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                // A position of 0 or less is shown as 0:00.
                if (progress > 0)
                {
                    seekBar.setProgress(progress);

                    // Update text
                    setCurrentTime(TimeFormatter.formatMilliseconds(progress));
                }
                else
                {
                    seekBar.setProgress(0);

                    // Update text
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                String strTotalTime = "0:00";
                if (duration > 0)
                {
                    strTotalTime = TimeFormatter.formatMilliseconds(duration);
                }

                // Update text
                setTotalTime(strTotalTime);

                // Update progress after a delay if playing
                if (audioService.isPlaying())
                {
                    // Schedules one tick; progressUpdater then reposts itself while the service
                    // keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                AudioItem item;
                if (playlist != null)
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                // Show the saved position of the item
                if (audioCacheService != null && item != null)
                {
                    int cachePosition = audioCacheService.getCacheIndex(item.uri);

                    if (cachePosition > 0)
                    {
                        seekBar.setProgress(cachePosition);

                        // Update text
                        setCurrentTime(TimeFormatter.formatMilliseconds(cachePosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        // Update text
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
            }

            // Set listener that seeks and updates timer text
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar){}

                @Override
                public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser)
                {
                    // Only drags by the user act, since the programmatic setProgress calls also
                    // reach this listener with fromUser false. The service is seeked only when on
                    // this track; otherwise just the text and stored position change, so the next
                    // play starts there through getSeekPosition.
                    if (fromUser && audioService != null)
                    {
                        // Seek function in milliseconds from start of file
                        if (playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.currentTrackIndex == trackIndex)
                        {
                            audioService.seekTo(progress);
                        }

                        // Update time text display
                        setCurrentTime(TimeFormatter.formatMilliseconds(progress));

                        // Save position
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemPriority(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Show pause button if the current track is playing
            updateButtons(audioService.isPlaying() && isCurrentTrackPlaying);
        }
    }

    /**
     * Once a second while playing it copies the service position into the seek bar and time text
     * when the service is on this track, then reposts itself; it stops after pause or stop, and
     * once onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null
            && (audioService.isPlaying() || audioService.isPaused()))
            {
                // Check if the service has the current playlist and track loaded
                boolean isCurrentList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrackPlaying = isCurrentList && (audioService.currentTrackIndex == trackIndex);

                if (isCurrentTrackPlaying)
                {
                    // Note: Max and progress is in milliseconds
                    int progress = audioService.getPosition();
                    if (progress > 0)
                    {
                        seekBar.setProgress(progress);

                        // Update text
                        setCurrentTime(TimeFormatter.formatMilliseconds(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        // Update text
                        setCurrentTime("0:00");
                    }
                }

                // Keep updating while playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Reset seek bar view
     */
    private void resetSeekBar()
    {
        // The max is left as it was, so the bar keeps the shown track's length.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Reset progress bar view - but maintain old total value
            seekBar.setProgress(0);
        }

        // Update time text displays
        setCurrentTime("0:00");
    }

    protected void updateCacheStatus(String fromFilePath)
    {
        // Shows the item's cache status; does nothing while the cache service is unbound.
        if (audioCacheService != null)
        {
            setStatus(audioCacheService.getItemStatus(fromFilePath));
        }
    }

    /**
     * Update button visibility
     * @param isPlaying True if set to playing state (which shows pause button)
     */
    private void updateButtons(boolean isPlaying)
    {
        // Shows one of play and pause and points the container's click at the matching action:
        // true shows pause and a tap pauses, false shows play and a tap plays.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonContainer == null) buttonContainer = findViewById(R.id.buttons);

        if (buttonContainer != null)
        {
            buttonContainer.setOnClickListener(isPlaying ? pauseListener : playListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Show download progress
     */
    private void showDownloadProgress(int progress, int max)
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar hides once progress reaches max: 5 of 10 is visible, 10 of 10 is hidden.
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hide download progress
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Show goto current track option only if another track of this playlist is current
     */
    private void updateGotoItem()
    {
        if (gotoCurrentItem != null)
        {
            boolean isVisible = gotoCurrentItem.isVisible();
            // Visible when the service holds this playlist and its current index differs from the
            // shown track; the menu is invalidated only on an actual change.
            boolean showItem = audioService != null && trackIndex != -1 && isPlaylistLoaded() && !isCurrentTrack();
            if (isVisible != showItem)
            {
                gotoCurrentItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Update visibility of the download menu items
     */
    private void refreshControls()
    {
        // Applies the onPrepareOptionsMenu rules to the download, cancel and delete items in
        // place, and invalidates the menu only when a visibility actually changed, so frequent
        // progress broadcasts do not rebuild it each time.
        boolean invalidate = false;

        if (audioCacheService != null && playlist != null)
        {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isRemoteMedia = item != null && item.isRemote() && !audioCacheService.hasLocalFile(currentFile);

            if (downloadItem != null)
            {
                boolean showItem = isRemoteMedia && canDownload(currentFile);
                if (downloadItem.isVisible() != showItem)
                {
                    downloadItem.setVisible(showItem);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                // Here cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean showItem = isRemoteMedia && isDownloading(currentFile);
                if (cancelDownloadItem.isVisible() != showItem)
                {
                    cancelDownloadItem.setVisible(showItem);
                    invalidate = true;
                }
            }

            if (deleteItem != null)
            {
                boolean showItem = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFile());
                if (deleteItem.isVisible() != showItem)
                {
                    deleteItem.setVisible(showItem);
                    invalidate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    protected boolean isCurrentFile(String fromFilePath)
    {
        // Compares a broadcast uri with the shown item's; empty or null never matches, even though
        // getCurrentFile can return an empty string.
        return fromFilePath != null && fromFilePath.length() > 0 && fromFilePath.equals(getCurrentFile());
    }

    private boolean isCurrentTrackPlaying()
    {
        // True when the service holds this playlist at the shown index, in any playback state;
        // callers add isPlaying or isPaused where they need one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    private boolean isPlaylistLoaded()
    {
        // True when the service holds this playlist, whatever track it is on.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentTrack()
    {
        // Compares the playlist's own current index with the shown one, without asking the
        // service.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private String getCurrentFile()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.uri;
            }
        }
        // Empty string when no playlist or no item at trackIndex, so callers can compare without a
        // null check.
        return "";
    }

    /**
     * Show total time duration
     */
    private void setTotalTime(String timeText)
    {
        if (timeTotal == null) timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setText(timeText);
    }

    /**
     * Show status
     */
    private void setStatus(CacheStatus cacheStatus)
    {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null)
        {
            // STOPPED and READY clear the status line; any other status shows its label from
            // getLabel.
            if (cacheStatus != CacheStatus.STOPPED && cacheStatus != CacheStatus.READY)
            {
                statusText.setText(cacheStatus.getLabel(this));
            }
            else
            {
                statusText.setText("");
            }
        }
    }

    /**
     * Show current time position
     */
    private void setCurrentTime(String timeText)
    {
        // Caches timeCurrent, which the blink timer and stopBlinking need before they can act.
        if (timeCurrent == null) timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setText(timeText);
    }

    /**
     * Show status text
     */
    private void setStatusText(String text)
    {
        if (statusText == null) statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) statusText.setText(text);
    }

    /**
     * Restore saved playback position
     */
    private void restoreSeekPosition(String fromFilePath)
    {
        if (audioCacheService != null)
        {
            int position = audioCacheService.getCacheIndex(fromFilePath);
            // Only a stored position above 0 is applied; 0 or less leaves the bar untouched,
            // unlike updateSeekBar, which resets it to 0:00.
            if (position > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(position);

                // Update text
                setCurrentTime(TimeFormatter.formatMilliseconds(position));
            }
        }
    }
}
