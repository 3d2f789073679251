/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. onStart takes the playlist from the playlist manager and picks the
 * track from saved state or the intent extra "TRACK_INDEX". It then binds the audio service and
 * the audio cache service and registers three local broadcast receivers, and onStop undoes all of
 * this. The service connections, receivers, click listeners and menu handlers all feed showTrack,
 * syncPlaybackState, updateSeekBar and updateDownloadMenuItems, which read the shared fields
 * playlist, trackIndex, audioService and audioCacheService. Playback commands go to AudioService
 * as PLAY, PAUSE or STOP intents. Cache work goes through direct calls while AudioCacheService is
 * bound, or through DOWNLOAD and DELETE intents while it is not.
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

import java.util.Date;

/**
 * Episode detail page. audioService and audioCacheService are set only between a service
 * connection callback and onStop, which nulls both, so any code that can run outside that window
 * checks them for null before use.
 */
public class Podcast_1589786514_8519d54384_Episode extends AndromoActivity
{
    /**
     * Report key handed to AnalyticsUtils.getActivityId in onCreate to obtain reportId, which
     * showTrack later turns back into an activity name.
     */
    private static final String ACTIVITY_REPORT_NAME = "com.soldedex.andapps21.Podcast_1589786514_8519d54384";
    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
     */
    private static final String STATE_TRACK = "Track";

    /**
     * Static helper shared by all instances of this page, and used only by isParentReachable with
     * the "material" argument.
     */
    private static ParentChecker parentLinkHelper = new ParentChecker();

	/**
	 * Analytics id; -1 means it has not been looked up yet, so onCreate fetches it at most once
	 * per instance.
	 */
	int reportId = -1;

    // Whether the share action is shown on the toolbar
    private boolean showShareItem = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Starting color for the control icons and labels. applyToolbarColor overwrites it with either
     * the toolbar theme's text color or the swatch text color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Background color from the toolbar swatch. It is assigned only when onToolbarSwatchReady gets
     * a background other than -1, and it is then painted on the controls and the episode header.
     */
    private int toolbarColor;

    /// Options menu items
    private MenuItem gotoTrackItem;
    /**
     * Download, cancel and delete items stay null until onCreateOptionsMenu runs, which is why
     * every visibility update null-checks them.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Process-local broadcast hub used to register and unregister the three receivers in onStart
     * and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Playlist shown by this page. When the service holds an equal playlist, this field is
     * switched to the service's own instance, so that current index and playback state are read
     * live.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * True only between onServiceConnected (with a non-null service) and onStop or disconnection.
     */
    private boolean serviceBound;
    /**
     * True from the moment a bind request is issued until onStop. Together with serviceBound it
     * keeps onStart from binding twice, and it lets onStop unbind a connection that is still
     * pending.
     */
    private boolean serviceBinding;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Set in the cache connection callback even when the service reference comes back null.
     */
    private boolean cacheBound;
    /**
     * True from the cache bind request in onStart until onStop, mirroring serviceBinding for the
     * cache service.
     */
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // Current track index, -1 if uninitialized
    private int trackIndex = -1;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible;

    // Whether downloads are enabled or not.
    private static boolean downloadsEnabled = true;

    /**
     * Default mode for the play button. onStart replaces it with the value from PodcastPreferences
     * each time the page becomes visible.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Handler on the looper of the thread that builds the activity, used to delay restoring the
     * status label after a deletion.
     */
    private final Handler handler = new Handler();

    /**
     * One listener instance each for play and pause, so that updateButtons can swap them on
     * buttonsView without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Connection for the audio service. On connect it either reconciles this page's playlist with
     * the service or, when the page has none, adopts the service's playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its weak-style reference is read. If that
            // reference yields null, the connection is ignored and serviceBound stays false.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;
            // Refreshes the seek bar against whatever playlist this page already holds, before any
            // reconciliation below changes it.
            updateSeekBar();

            // When the page has its own playlist, the service is made to agree with it. The
            // adoption branch further down runs only when the page has none.
            if (playlist != null)
            {
                // A service playlist that is null or has zero items counts as empty, and the
                // page's playlist is handed over unconditionally in that case.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Same playlist: the page switches to the service's instance so later checks
                    // of getCurrentIndex and playbackState see the service's live values.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // A different playlist is handed to the service only while the service is
                        // not preparing, playing or paused, so a running episode from another list
                        // is never interrupted.
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                            && servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
                    {
                        // The service is idle, hand it this playlist
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this page also sends as PLAYER_TYPE in its
                        // intents, and the value the STATE_CHANGED receiver requires.
                        audioService.playerType = 2;
                    }
                }
                else
                {
                    // The service has no playlist, or an empty one, so this page's playlist is
                    // handed over along with player type 2.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The go-to-track and download items depend on both playlist and service, and now
                // that both are known the menu is rebuilt.
                supportInvalidateOptionsMenu();

                // If the service is paused on the displayed track, the blinking time label
                // resumes. The item comparison guards against a different item that sits at the
                // same index.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem()))
                        startBlink();
                }
                // Returning here keeps the adoption branch below from replacing a playlist the
                // page already had.
                return;
            }

            // Adopt the service's playlist if it belongs to this page
            Playlist servicePlaylist = audioService.getPlaylist();
            // Adoption requires a non-empty service playlist and player type 2. The owner class
            // name must then equal this page's class name or contain the playlist's class name
            // fragment.
            if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
            {
                String className = Podcast_1589786514_8519d54384_Episode.this.getClass().getName();
                if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.classNameFragment))
                {
                    playlist = servicePlaylist;
                    // Shows the track the service is currently on, which also sets trackIndex and
                    // refreshes buttons, seek bar and menus.
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // serviceBinding is left as it is, so onStart does not issue a second bind; the
            // connection stays registered until onStop unbinds it.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the audio connection, but cacheBound is set before the null
            // check.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null)
            {
                // Selects the shared cache file, then loads this podcast's own cache file. A later
                // LOADED broadcast for either name makes the cache receiver refresh the download
                // menu items.
                audioCacheService.switchCurrentFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1589786514_8519d54384_cache.dat");
                if (playlist != null)
                {
                    // getItem with the current trackIndex may return null, for example while
                    // trackIndex is still -1. The refresh steps are then skipped, but the menu
                    // update below still runs.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        // The status label now shows the cache state, such as downloaded, queued
                        // or error, for the displayed track.
                        refreshCacheState(item.uri);

                        // Restore the saved position unless the service is playing this track
                        boolean playingCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        // When the service is on this track, updateSeekBar and progressRunnable
                        // show the live position, so overwriting it with the stored position would
                        // make the bar jump.
                        if (!playingCurrent)
                            restorePlaybackPosition(item.uri);
                    }
                    // The cache service is what decides whether download, cancel and delete are
                    // available, so their visibility is recomputed here.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Dropping the reference makes the download helpers fall back to NONE status and the
            // menu handlers fall back to intents.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // Plays in the preferred mode from preferences: stream, or download before play.
            playEpisode(playerMode);
            getActivityTitleForAnalytics();
        }
    }


    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            // Pauses only when the service is on this page's playlist and track; otherwise the tap
            // does nothing.
            pausePlayback();
        }
    }


	@Override
	protected boolean isParentReachable()
	{
		// Delegates the reachability check to the shared helper, using the "material" argument.
		return parentLinkHelper.isParentReachable(this, "material");
	}


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1589786514_8519d54384_activity_title);
    }

	@Override
    protected String getActivityTypeForAnalytics()
    {
        return("Podcast Episode");
    }


	/**
	 * Returns the class names of the parent pages.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent pages come from a string array resource rather than from code.
		return(getResources().getStringArray(R.array.activity_000_classes));
	}
	

	/**
	 * Returns true for activities that are considered "detail activities" for purposes of the main menu system
	 * in AndromoActivity.
	 * 
	 * @return true
	 */
	@Override
	protected boolean isDetailActivity()
	{
		// Always true, so the base class treats this page as a detail page in its menu handling.
		return(true);
	}


	/**
	 * Whether this activity changes the window color itself.
	 * 
	 * @return
	 *      Always false
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// False, so the base class keeps control of the window color.
		return(false);
	}


    @Override
    public void onBackPressed()
    {
        // finish runs before the default back handling.
        finish();
        super.onBackPressed();
    }


    @Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBg, int toolbarText) 
    {
        // -1 means no swatch background. In that case the existing backgrounds stay, but the text
        // color is still applied below, falling back to the theme when toolbarText is also -1.
        if (toolbarBg != -1)
        {
            // Kept in a field so the color is available after this callback returns.
            toolbarColor = toolbarBg;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // Tints the controls and labels with the swatch text color, or with the theme color when
        // toolbarText is -1.
        applyToolbarColor(toolbarText);
    }


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }


    /**
     * Return the current seek bar, trying to fetch it from the views if we don't have it in a cached
     * field.
     *
     * @return View or null
     */
    private SeekBar getSeekBar()
    {
        // Lazily looks the view up, because onStop clears the cached field and the next call has
        // to find it again.
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }


    /**
     * {@inheritDoc}
     */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the menu options' visibility states each time the menu is opened
        if (gotoTrackItem != null)
        {
            // The go-to item is shown only when the service is playing from this same playlist and
            // its current index is set and differs from the displayed track.
            if (playlist != null && audioService != null)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download options need downloads enabled, a bound cache service and a playlist. Otherwise
        // all three items are hidden in the else branch.
        if (downloadsEnabled && audioCacheService != null && playlist != null)
        {
            // May be "" when no item exists at trackIndex. The cache lookups then run against the
            // empty key.
            final String itemUri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            // A download makes sense only for a remote item that has no local copy yet.
            boolean downloadAvailable = item != null && item.isRemote() && !audioCacheService.hasLocalFile(itemUri);
            if (downloadItem != null)
                downloadItem.setVisible(downloadAvailable && canDownload(itemUri));

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadAvailable && isQueuedOrDownloading(itemUri));

            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(itemUri));
        }
        else
        {
            // Without the cache service, a playlist or enabled downloads, all three items are
            // hidden.
            if (downloadItem != null)
                downloadItem.setVisible(false);

            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        // The base class may add its own adjustments after this page's visibility changes.
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Taken before any receiver is registered in onStart, which uses this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1589786514_8519d54384_activity_title);

        // Load overlay layout
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Replaces the stub with the episode_controls layout.
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id, so
            // lookups by the ids inside episode_controls still work.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation yields no view, the stub is hidden so that it takes no space.
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The play and pause buttons get a click listener and are also registered for the context
        // menu, so a long press opens the menu that onCreateContextMenu builds.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
        {
            // The whole button area works as one large play/pause target, and updateButtons
            // switches its listener.
            buttonsView = findViewById(R.id.buttons);
        }

		if ( buttonsView != null )
		{
			registerForContextMenu(buttonsView);
		}

		// -1 means not looked up yet, so the analytics id is fetched only once per instance.
		if (reportId == -1)
		{
			reportId = AnalyticsUtils.getActivityId(this, ACTIVITY_REPORT_NAME);
		}

        /**
         * Restore current track selection.
         */
        if (savedInstanceState != null)
        {
            // getInt returns 0 when the key is missing. onSaveInstanceState always writes the key,
            // so a restored bundle holds either a real index or -1.
            trackIndex = savedInstanceState.getInt(STATE_TRACK);
            // On a fresh instance playlist has not been assigned yet, so this display only runs if
            // it has; otherwise onStart shows the restored index.
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        // Take the track index from the intent if none was restored
        if (playlist != null && trackIndex == -1)
        {
            // Reached only when a playlist exists but no index was restored. The extra
            // "TRACK_INDEX" then picks the track, with -1 meaning none.
            Intent intent = getIntent();
            if (intent != null)
            {
                // This local variable shadows the field. showTrack sets the field only when the
                // playlist has an item at that index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                // Reloads the playlist from the manager so the intent's index refers to the list
                // the manager currently holds.
                playlist = Podcast_1589786514_8519d54384_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        /**
         * Show content ad (footer)
         */
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        // Puts the content ad in the footer container; onDelayedAdLoad repeats this once the
        // delayed ad is ready.
        AdLoader.loadContentAd(this, layout);

        // Makes the hardware volume keys adjust the music stream while this page is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default color until swatch data is ready
        applyToolbarColor(-1);
    }


    /**
     * Apply the toolbar text color to the playback controls and labels.
     *
     * @param toolbarText
     *      Color to apply, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColor(final int toolbarText)
    {
        // -1 is the marker for "no color supplied", whether it comes from onCreate or from a
        // swatch without a text color.
        if (toolbarText == -1)
        {
            /**
             * Fall back to the toolbar theme's color
             */
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // An attribute id of 0 means the theme defines no toolbar theme. accentColor then
            // keeps its earlier value, either the starting color or a previous swatch color.
            if ( toolbarThemeAttr != 0 )
            {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                // Reads the text color from a context themed with the toolbar theme, so the
                // controls match the toolbar text.
                accentColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            // An explicit swatch text color takes precedence over the theme.
            accentColor = toolbarText;
        }

        // SRC_IN paints the accent color only where the icon has pixels, so the icon keeps its
        // shape and takes on the new color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        // The current-time, status, total-time, track and date labels all get the same color. Each
        // lookup is null-checked because the inflated controls may lack some of them.
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(accentColor);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        // The base class adds its entries first. This page then adds its own ids 11 to 19, which
        // onContextItemSelected handles.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        // The header is set even when no items are added below.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a bound cache service or a playlist the menu holds only the header. The rewind
        // and delete checks at the end also depend on the cache service, so they stay inside this
        // block.
        if (audioCacheService != null && playlist != null)
        {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Three cases follow: a remote item with no local copy, no audio service, and
            // everything else, meaning local, asset or cached items while the service is bound.
            boolean downloadAvailable = audioItem != null && audioItem.isRemote() && !audioCacheService.hasLocalFile(getCurrentFileUri());
            if (downloadAvailable)
            {
                // Id 11 downloads and then plays, and id 12 only downloads. Both need downloads
                // enabled and an item that canDownload accepts.
                if (downloadsEnabled && canDownload(getCurrentFileUri()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                // Id 13 cancels a download that is queued or running.
                if (isQueuedOrDownloading(getCurrentFileUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

                // Offer streaming when the item is not already playing, paused or cached
                boolean canStream = false;
                // The stream option, id 14, is checked against the item's cache status rather than
                // against the audio service.
                String currentUri = getCurrentFileUri();
                if (audioCacheService != null)
                {
                    CacheItem.CacheStatus state = audioCacheService.getItemStatus(currentUri);
                    // Streaming is offered only when the item is not already streaming,
                    // downloading, downloaded, playing or paused. For example, a QUEUED item can
                    // still be streamed while it waits.
                    canStream = state != CacheItem.CacheStatus.STREAMING && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED
                            && state != CacheItem.CacheStatus.PLAYING && state != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrent returns false while audioService is null, so the isPlaying call
                // here runs only when the service is bound.
                if (isPlayingCurrent() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                // Id 17 stops playback, and it is offered whether this track is playing or paused.
                if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
            else if ( audioService == null )
            {
                if ( !isPlayingCurrent() || !audioService.isPlaying() )
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            else
            {
                // Id 15 is offered unless the service is already playing this exact track, in
                // which case pause takes its place.
                if ( !isPlayingCurrent() || !audioService.isPlaying() )
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);

                if ( isPlayingCurrent() && audioService.isPlaying() )
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);

                if ( isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()) )
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind, id 18, appears only when the seek bar is past zero. onStop clears the
            // seekBar field, so this stays false until the bar is looked up again.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

            // Id 19 deletes the local copy and is added whenever one exists, in each of the
            // branches above.
            if (audioCacheService.hasLocalFile(getCurrentFileUri()))
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }


    /**
     * Helper method to add menu items to the context menu.
     *
     * @param menu
     *      Context menu
     * @param menuId
     *      Menu identifier.
     * @param stringId
     *      String applied as menu text.
     */
    private static void addMenuItem(ContextMenu menu, final int menuId, final int stringId)
    {
        // Skips an id that is already present, so no entry appears twice even if a base class or
        // an earlier branch added it. Each item goes into group 0 with order 0.
        if (menu.findItem(menuId) == null)
            menu.add(0, menuId, 0, stringId);
    }


    /**
     * Helper method to show the cache status of the given file in the status label.
     */
    private void refreshCacheState(final String currentFile)
    {
        if (audioCacheService != null)
        {
            // The label shows the cache service's stored status for the file. Without the service
            // nothing changes.
            CacheItem.CacheStatus itemState = audioCacheService.getItemStatus(currentFile);

            showStatus(itemState);
        }
    }


    /**
     * Helper method to show status text from a status item. Stopped and ready states clear the label.
     *
     * @param status
     *      Cache status
     */
    private void showStatus(final CacheItem.CacheStatus status)
    {
        if (statusText == null)
            statusText = findViewById(R.id.status_text);
        if (statusText != null)
        {
            // Every status except STOPPED and READY has a label from getLabel. Those two leave the
            // label empty, so an idle track shows no status text.
            switch (status)
            {
                default:
                {
                    statusText.setText(status.getLabel(this));
                    break;
                }

                // STOPPED and READY fall through to the same blank text.
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;
            }
        }
    }


    /**
     * Helper method used when selecting a new track. This restores the saved playback position of the file.
     */
    private void restorePlaybackPosition(final String audioUri)
    {
        if (audioCacheService != null)
        {
            // Reads the position that setItemPriority stored for this URI and treats it as
            // milliseconds, which is also the seek bar's unit.
            int savedPosition = audioCacheService.getCacheIndex(audioUri);
            // Zero or negative stored values leave the bar as it is. A stored 90000 would move the
            // bar to 90000 and show the formatted time for 90 seconds.
            if (savedPosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(savedPosition);
                setCurrentTime(TimeFormatter.formatMilliseconds(savedPosition));
            }
        }
    }


    /**
     * Helper method to hide the download progress bar
     */
    private void hideDownloadProgress()
    {
        // The view is looked up lazily, and the field is never cleared, so later calls reuse it.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }


    /**
     * Helper method to show the play or the pause button.
     */
    private void updateButtons(final boolean playing)
    {
        // Missing references are fetched first, since this can run from receivers before
        // onCreate's lookups are repeated.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
        {
            // While playing, tapping the button area pauses; otherwise it plays. This keeps the
            // area's action in line with the visible button.
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        /**
         * The pause button is shown while playing, the play button otherwise.
         */
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        // Exactly one of play and pause is visible at a time: pause while playing, play otherwise.
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }


    /**
     * Start the audio service with the given intent and bind to it if not bound yet.
     */
    private void startAndBindAudio(Intent intent)
    {
        // startService keeps the audio service running on its own, beyond this page's binding, so
        // playback can outlive the page.
        startService(intent);
        // When the page is not bound yet, it binds with the same intent, and onServiceConnected
        // later refreshes the seek bar.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // Already bound means no new connection callback will come, so the seek bar is refreshed
        // here directly.
        updateSeekBar();
    }


    /**
     * Play currently selected episode using the specified mode.
     *
     * @param mode
     *      Play mode
     */
    private void playEpisode(final PlayMode mode)
    {
        // A null playlist or an index the playlist rejects makes the call do nothing at all.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            // A bound service gets this page's playlist, player type 2 and the active flag before
            // the PLAY intent with TRACK_INDEX is sent.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            // Items are split by kind. Local files and assets go to the final else branch. Remote
            // items that are not live streams go through the cache checks.
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (!item.isLocalFile() && !item.isAsset())
                {
                    if (!item.isLiveStream() && item.isRemote())
                    {
                        // Remote items need the cache service to find out whether a local copy
                        // exists. Without it the page shows an error toast instead of playing.
                        if (audioCacheService != null)
                        {
                            // An existing local copy is always played, whatever the preferred
                            // mode.
                            if (audioCacheService.hasLocalFile(item.uri))
                            {
                                // Play the cached copy
                                Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                                // The seek bar value in milliseconds becomes SEEK_TO and is also
                                // stored as the item's priority. For example, a bar at 90000 sends
                                // SEEK_TO 90000 and stores 90000, so the position survives a
                                // restart.
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
                                audioCacheService.setItemPriority(item.uri, seekPosition);
                                // The label says STREAMING only when the service is already on
                                // this file and streaming it; otherwise it says PLAYING.
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAndBindAudio(intent);
                                return;
                            }

                            // In stream mode an uncached remote item is played straight from the
                            // network.
                            if (mode == PlayMode.STREAM)
                            {
                                Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
                                audioCacheService.setItemPriority(item.uri, seekPosition);
                                // This mirrors the cached case: PLAYING only when the service
                                // already plays a cached copy of this file, otherwise STREAMING.
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached()
                                        ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAndBindAudio(intent);
                                return;
                            }

                            // Download first, then play
                            if (canDownload(item.uri))
                            {
                                // Any other mode downloads first, and the download plays the track
                                // once done through the list screen's play PendingIntent, where the
                                // plain download action plays nothing; a false result means the
                                // download did not start.
                                String uri = item.uri;
                                // A null or empty URI gives no download and no message.
                                if (uri != null && uri.length() > 0)
                                {
                                    // The download needs external storage; without it a toast
                                    // reports the problem and nothing starts.
                                    if (StorageUtils.isExternalStorageAvailable())
                                    {
                                        audioCacheService.setItemPriority(item.uri, getSeekPosition());
                                        // The pending intent is built by the list page's helper
                                        // for this playlist, index and title, with a new id from
                                        // IdGenerator.
                                        PendingIntent pendingIntent = Podcast_1589786514_8519d54384.buildPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId());
                                        // The seek position was stored just above, so playback
                                        // after the download can start where the bar was.
                                        if (!audioCacheService.startDownload(uri, false, true, pendingIntent))
                                        {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    // Reached only when external storage is unavailable, after
                                    // which the method returns without starting anything.
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        }
                        else
                        {
                            // A remote item cannot be checked against the cache without the cache
                            // service, so playback is refused with a message.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // Local files and assets skip every cache check and are played directly with
                    // the current seek position.
                    Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
                    // The position is stored only when the cache service is bound; playback itself
                    // does not depend on it.
                    if (audioCacheService != null)
                        audioCacheService.setItemPriority(item.uri, seekPosition);
                    // Local playback always reports PLAYING, since no streaming is involved.
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                }
            }
        }
    }


    /**
     * Helper method to fetch seek position.
     *
     * @return Fetch the seek position.
     */
    private int getSeekPosition()
    {
        // Returns 0 when the seek bar is missing, so playback then starts from the beginning.
        int position = 0;
        if (getSeekBar() != null)
            position = seekBar.getProgress();
        return position;
    }


    /**
     * Helper method to get the URI of the current track. This can be "".
     */
    private String getCurrentFileUri()
    {
        // "" stands for "no track". isCurrentFile rejects empty strings, so "" never matches a URI
        // from a broadcast.
        String answer = "";

        // getItem handles the index check; an out-of-range trackIndex, including -1, gives no
        // track.
        if (playlist != null)
        {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
            {
                answer = track.uri;
            }
        }

        return answer;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Stores the index even when it is -1, so a restored bundle always has the key.
        super.onSaveInstanceState(savedInstanceState);

        /**
         * Remember the displayed track
         */
        savedInstanceState.putInt(STATE_TRACK, trackIndex);
    }


    /**
     * {@inheritDoc}
     */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Nothing extra is restored here, because onCreate already reads STATE_TRACK from the
        // bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onNewIntent(Intent intent)
    {
        // A delivered intent replaces the stored one, so a later getIntent call in onStart sees
        // the new extras.
        if (intent != null)
        {
            setIntent(intent);

            // The playlist is swapped only when the manager has one; otherwise the page keeps its
            // current list.
            Playlist newPlaylist = Podcast_1589786514_8519d54384_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
                playlist = newPlaylist;
            }

            // Try to find track information from the intent
            int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
            // Only a real index changes the displayed track. An intent without "TRACK_INDEX"
            // leaves the page as it was.
            if (selectedTrack != -1)
            {
                showTrack(selectedTrack);
            }
        }
    }


    /**
     * Show current track information for the specified index.
     * 
     * @param trackIndex
     *      Current track index
     */
    private void showTrack(int trackIndex)
    {
       // If the playlist is null or has no item at the index, nothing on screen changes,
       // trackIndex included.
       if (playlist != null)
       {
           AudioItem item = playlist.getItem(trackIndex);
           // trackIndex is committed before the views are filled, so the helpers called further
           // down use the new track.
           if (item != null)
           {
               /**
                * Save current selection for fallback cases
                */
               this.trackIndex = trackIndex;

               // Stays empty when the item has no date, which hides the date label below.
               CharSequence dateString = "";
               String trackTitle = item.title;
               String description = item.description;
               String publishDate = item.date;
               // A parsable date becomes an abbreviated relative span, such as minutes or days
               // ago, counted in minute steps from now. An unparsable string is shown as it is.
               if ( publishDate != null && publishDate.length() > 0)
               {
                   // Convert date
                   Date date = DateParser.parse(publishDate);
                   Date currentDate = new Date();
                   if (date != null)
                       dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                   else
                       dateString = publishDate;
               }

               // The title is set without a null check on the text, so a null title shows as
               // empty.
               TextView textView = (TextView)findViewById(R.id.title_text);
               if (textView != null)
                    textView.setText((trackTitle));

               textView = (TextView)findViewById(R.id.track_text);
               // Shown as a one-based position, so index 0 in a list of 12 reads as "1 of 12"
               // through the x_of_y format.
               if (this.trackIndex != -1 && playlist != null)
               {
                    String trackStatus = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (textView != null)
                    {
                        textView.setText(trackStatus);
                        textView.setVisibility(View.VISIBLE);
                    }
               }
               else if (textView != null)
               {
                    textView.setVisibility(View.GONE);
               }

               textView = (TextView)findViewById(R.id.date_text);
               // The date label is shown only when there is text, and hidden otherwise so it
               // leaves no gap.
               if (dateString != null && dateString.length() > 0)
               {
                    if (textView != null)
                    {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
               }
               else if (textView != null)
                    textView.setVisibility(View.GONE);

               textView = (TextView)findViewById(R.id.description_text);
               // A missing description is replaced by the no_description string.
               if (textView != null)
                    textView.setText(description == null ? getString(R.string.no_description) : description);

               String artist = "";
               TextView artistTitle = (TextView)findViewById(R.id.artist_heading);
               View artistLine = findViewById(R.id.artist_line);
               TextView artistText = (TextView)findViewById(R.id.artist_text);
               if (artist.length() > 0)
               {
                   if (artistTitle != null)
                        artistTitle.setVisibility(View.VISIBLE);

                   if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                   if (artistText != null)
                   {
                       artistText.setText(artist);
                       artistText.setVisibility(View.VISIBLE);
                   }
               }
               else
               {
                   if (artistTitle != null)
                        artistTitle.setVisibility(View.GONE);

                   if (artistLine != null)
                       artistLine.setVisibility(View.GONE);

                   if (artistText != null)
                       artistText.setVisibility(View.GONE);
               }

               /**
                * Restore status label and download progress indicator, if required for file.
                */
               String currentFile = item.uri;
               // The status label first takes the cache status of this file; syncPlaybackState
               // below may override it with the playback state.
               refreshCacheState(currentFile);
               // Hides the progress bar when switching to a track that is not downloading.
               // Otherwise a bar left over from another track would stay on screen.
               if (getCacheState(currentFile) != CacheItem.CacheStatus.DOWNLOADING)
               {
                   hideDownloadProgress();
               }
               // Puts the seek bar at the file's stored position. If the service is playing this
               // track, updateSeekBar later replaces it with the live one.
               restorePlaybackPosition(currentFile);

               // Update duration (in case no stream has been started yet).
               int duration = item.duration;
               // Item durations are in seconds, as formatSeconds and the factor of 1000 show. For
               // example, 1800 seconds sets the bar's maximum to 1800000 milliseconds.
               if (duration > 0)
               {
                   String timeValue = TimeFormatter.formatSeconds(duration);
                   setTotalTime(timeValue);

                   // The bar's range is set from metadata before any stream starts, so a drag
                   // before playback maps to a real time.
                   if (getSeekBar() != null)
                       seekBar.setMax(duration * 1000);
               }

               /**
                * Toggle menu item visibility states
                */
               updateGotoMenuItem();
               // Both menu updates call supportInvalidateOptionsMenu only when a visibility
               // changes.
               updateDownloadMenuItems();

               /**
                * Sync up internal states
                */
               syncPlaybackState();

               /**
                * Report event
                */
               getActivityTitleForAnalytics();
               String activityName = AnalyticsUtils.getActivityName(this, reportId);
               String eventName = "Podcast (" + activityName + ")";
           }
       }
    }


    /**
     * Update buttons, blink and status label from the current state of the audio service.
     */
    private void syncPlaybackState()
    {
        // Without a bound service the buttons and blink stay as they are; onServiceConnected syncs
        // them later.
        if (audioService != null)
        {
            // When the service is on another track or playlist, this page shows play and a steady
            // time label.
            if (!isPlayingCurrent())
            {
                updateButtons(false);
                stopBlink();
                return;
            }
            // The pause button shows exactly while the service plays this track.
            updateButtons(audioService.isPlaying());

            // The state cases below match the STATE_CHANGED handling in AudioServiceReceiver, so a
            // page that reopens looks the same as one that was live.
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing)
            {
                updateSeekBar();
                stopBlink();
                // resolveCacheState prefers the cache's own status, for example STREAMING or
                // DOWNLOADED, and falls back to PLAYING only when the cache reports NONE.
                showStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused)
            {
                // While paused, the current time blinks and the label says PAUSED.
                startBlink();
                showStatus(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped)
            {
                // When stopped, the bar and time go back to zero, and the status comes from the
                // cache, with STOPPED as the fallback.
                resetSeekBar();
                stopBlink();
                showStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing)
            {
                stopBlink();
                // While preparing, "buffering" is shown only for a remote item without a local
                // copy, because a local file has no network wait.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(track.uri)))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }


    /**
     * Helper method to update the seek bar state. While playing, the position is refreshed every second.
     */
    private void updateSeekBar()
    {
        // Unlike getSeekBar, this always looks the view up again, so the field tracks the current
        // layout.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            // match is true only when the service's playlist equals this page's and the service is
            // on the displayed index.
            boolean match = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            // Playlist and track match
            if (audioService.isPrepared() && match)
            {
                // The service reports duration and position in milliseconds, and they go straight
                // into the bar and the time labels.
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                // A position of 0 or less shows as "0:00".
                if (currentPosition > 0)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.formatMilliseconds(currentPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of 0 or less shows as "0:00" instead of formatting a meaningless
                // value.
                int duration = audioService.getDuration();
                String timeValue = (duration > 0 ? TimeFormatter.formatMilliseconds(duration) : "0:00");
                setTotalTime(timeValue);

                // Update in a loop
                if (audioService.isPlaying())
                {
                    // Starts the one-second refresh, and progressRunnable keeps posting itself
                    // while playback continues.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                // If the service is not prepared or plays something else, the bar shows the
                // position stored for this track in the cache, or 0.
                AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && track != null)
                {
                    int savedPosition = audioCacheService.getCacheIndex(track.uri);
                    // A stored position above zero moves the bar and the time label; anything else
                    // resets both.
                    if (savedPosition > 0)
                    {
                        seekBar.setProgress(savedPosition);
                        setCurrentTime(TimeFormatter.formatMilliseconds(savedPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // Without the cache or a track there is no stored position, so only the bar
                    // resets and the time label keeps its text.
                    seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every call, which is harmless because it reads only the
            // activity's fields.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user count, so the progress updates above do not feed back
                    // into seeks.
                    if (fromUser && audioService != null)
                    {
                        boolean match = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        // Seeks only when the service is on this exact track. Otherwise the drag
                        // just moves the bar, and the next play starts there through
                        // getSeekPosition.
                        if (match)
                            audioService.seekTo(progress);

                        // The label follows the drag even when nothing is playing.
                        setCurrentTime(TimeFormatter.formatMilliseconds(progress));

                        // The dragged position is stored for this URI, so it survives leaving and
                        // reopening the page.
                        if (audioCacheService != null)
                            audioCacheService.setItemPriority(getCurrentFileUri(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            /**
             * Show the pause button only while this track is playing
             */
            updateButtons(audioService.isPlaying() && match);
        }
    }


    /**
     * One-second progress tick. It refreshes the bar only for the displayed track and reposts
     * itself only while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            // The tick ends once the bar is gone (onStop clears it), the service is gone, or
            // playback is neither playing nor paused.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                // If the service moved to another track, the tick leaves this page's bar alone but
                // keeps running.
                boolean isCurrentPlayingTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

                if (isCurrentPlayingTrack)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition > 0)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatMilliseconds(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // While paused the tick runs once without reposting, so it stops until
                // updateSeekBar starts it again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };


    /**
     * Resets the bar and time label to zero, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        // The label is reset even when the bar is missing.
        setCurrentTime("0:00");
    }


    /**
     * The total-time label is fetched lazily and cached.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setText(totalTime);
        }
    }


    /**
     * The current-time label is fetched lazily. stopBlink and the blink runnable read the same
     * cached field.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setText(currentTime);
        }
    }


    /**
     * blinkTimer is created when the activity is built, so the null check is only a guard.
     */
    private void startBlink()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }


    private void stopBlink()
    {
        // Stops only once the current-time label has been looked up. Then the label is made
        // visible again, so a blink that stops while the label is hidden does not leave the time
        // invisible.
        if (blinkTimer != null && currentTimeText != null)
        {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sends PAUSE only when the service is on this page's playlist and track, so this page cannot
     * pause another page's audio.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean match = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

            if (match)
            {
                // The cache item is marked PAUSED before the PAUSE intent goes out, so the status
                // is already correct when the state broadcast arrives.
                if (audioCacheService != null)
                    audioCacheService.setItemStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

                // Paused through an intent rather than a direct call; this works whether or not
                // the binding is still live.
                Intent intent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }


    // Toggles the visibility of the current time label while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // Does nothing until the label is cached. Each tick flips between visible and
            // invisible, and BlinkTimer sets the pace.
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * True when the service plays this playlist and its currentTrackIndex equals the displayed
     * index. This differs from isCurrentTrack, which uses the playlist's own current index.
     */
    private boolean isPlayingCurrent()
    {
        boolean answer = false;
        if (audioService != null && playlist != null)
        {
            boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
            answer = match && (audioService.currentTrackIndex == trackIndex);
        }
        return answer;
    }


    /**
     * True when the service holds a playlist equal to this page's, whatever track it is on.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Helper method to get the cache status of the specified file.
     *
     * @param fromUri
     *      Local or remote URI
     * @return  Cache status, NONE if the cache service is not available.
     */
    private CacheItem.CacheStatus getCacheState(final String fromUri)
    {
        // NONE is the result whenever the cache service is not bound.
        CacheItem.CacheStatus answer = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null)
            answer = audioCacheService.getItemStatus(fromUri);
        return answer;
    }


    /**
     * Helper method to determine whether the specified track is in the queued or downloading state.
     * An item must be in this state to be canceled, for example.
     *
     * @return Whether the item can be canceled.
     */
    private boolean isQueuedOrDownloading(final String fromUri)
    {
        // Cancel makes sense only for QUEUED or DOWNLOADING items; without the cache service the
        // answer is false.
        boolean answer = false;

        if (audioCacheService != null)
        {
            CacheItem.CacheStatus status = audioCacheService.getItemStatus(fromUri);
            answer = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        }

        return answer;
    }


    /**
     * Return whether the specified item can be downloaded. It must not be queued, downloading, downloaded
     * or playing.
     */
    private boolean canDownload(final String fromUri)
    {
        // Without the cache service no download is offered.
        boolean answer = false;

        if (audioCacheService == null)
            return  false;

        CacheItem.CacheStatus itemStatus = audioCacheService.getItemStatus(fromUri);
        // Download is refused for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Other statuses,
        // including PAUSED and STREAMING, still allow it.
        answer = itemStatus != CacheItem.CacheStatus.QUEUED && itemStatus != CacheItem.CacheStatus.DOWNLOADING
                && itemStatus != CacheItem.CacheStatus.DOWNLOADED && itemStatus != CacheItem.CacheStatus.PLAYING;
        return answer;
    }


    /**
     * Return whether the specified item is being downloaded.
     */
    private boolean isDownloading(final String fromUri)
    {
        // Checks only the DOWNLOADING status, so a QUEUED item returns false.
        boolean answer = false;

        if (audioCacheService == null)
            return  false;

        CacheItem.CacheStatus itemStatus = audioCacheService.getItemStatus(fromUri);
        answer = itemStatus == CacheItem.CacheStatus.DOWNLOADING;
        return answer;
    }


    /**
     * Is the currently visible track the current track?
     *
     * @return True or false
     */
    private boolean isCurrentTrack()
    {
        // Compares the displayed index with the playlist's current index, with no service
        // involved.
        boolean answer = playlist != null && playlist.getCurrentIndex() == trackIndex;
        return answer;
    }


    /**
     * Update the visibility of the download menu items and invalidate the options menu if any of them changed.
     */
    private void updateDownloadMenuItems()
    {
        // ctrlDirty records whether any item changed, so the menu is rebuilt only when needed.
        boolean ctrlDirty = false;
        // The conditions match onPrepareOptionsMenu except for downloadsEnabled, which is checked
        // only there.
        if (audioCacheService != null && playlist != null)
        {
            final String itemUri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            // A download is possible only for a remote item with no local copy.
            boolean downloadAvailable = item != null && item.isRemote() && !audioCacheService.hasLocalFile(itemUri);

            if (downloadItem != null)
            {
                boolean currentVisible = downloadItem.isVisible();
                boolean desiredVisible = downloadAvailable && canDownload(itemUri);
                // Each item is touched only when its visibility actually differs.
                if (currentVisible != desiredVisible)
                {
                    downloadItem.setVisible(desiredVisible);
                    ctrlDirty = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                boolean currentVisible = cancelDownloadItem.isVisible();
                // Here cancel is shown while the item is DOWNLOADING, as decided by isDownloading.
                boolean desiredVisible = downloadAvailable && isDownloading(itemUri);
                if (currentVisible != desiredVisible)
                {
                    cancelDownloadItem.setVisible(desiredVisible);
                    ctrlDirty = true;
                }
            }
            if (deleteItem != null)
            {
                boolean currentVisible = deleteItem.isVisible();
                // Delete is shown for a remote item that has a local copy.
                boolean desiredVisible = item != null && item.isRemote() && audioCacheService.hasLocalFile(itemUri);
                if (currentVisible != desiredVisible)
                {
                    deleteItem.setVisible(desiredVisible);
                    ctrlDirty = true;
                }
            }
        }
        else
        {
            // Without cache service or playlist, only items that are still visible are hidden, and
            // each one marks the menu dirty.
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                ctrlDirty = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                ctrlDirty = true;
            }

            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                ctrlDirty = true;
            }
        }

        // The rebuild calls onPrepareOptionsMenu, which recomputes these visibilities.
        if (ctrlDirty)
            supportInvalidateOptionsMenu();
    }


    /**
     * Show a "go to track" menu item but only if the current track is different from the track displayed in
     * this activity. Otherwise, hide it.
     */
    private void updateGotoMenuItem()
    {
        // Nothing happens before onCreateOptionsMenu has stored the item.
        if (gotoTrackItem != null)
        {
            boolean currentVisible = gotoTrackItem.isVisible();
            // Shown only when this page's playlist is active in the service and its current index
            // is not the displayed track, so the item offers a jump to what is actually playing.
            boolean desiredVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (currentVisible != desiredVisible)
            {
                gotoTrackItem.setVisible(desiredVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Inflates the episode menu; the references below are taken from it.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Initialize references to the goto track menu item
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        // Initialize downloader items
        downloadItem = menu.findItem(R.id.download);
        // Any of these items may be missing from the menu resource, which is why later code
        // null-checks them.
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Toggle support for share item
        if (showShareItem)
        {
            // The share item is pinned to the toolbar with its own icon; the code below repeats
            // this assignment.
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
            // With sharing off the item is removed entirely rather than hidden.
            menu.removeItem(R.id.share);
        }

		// The base class finishes the menu through its own three-argument overload, and its result
		// is returned.
		return(super.onCreateOptionsMenu(inflater, menu, true));
    }


	/**
	 * Event handler called after the delayed ad is loaded.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		// The base class handles the delayed ad first, then the content ad footer is loaded again.
		super.onDelayedAdLoad();

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, layout);
	}


	/**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Stop only acts when the service holds this page's playlist. The STOP intent then
            // stops whatever track it plays.
            case R.id.stop:
            {
                // Sent as an intent, so it also works in the short time before the binding is
                // live.
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            // Rewind seeks the service to 0 and stores 0 as the position of the playlist's current
            // item.
            case R.id.rewind:
            {
                if (isPlaylistActive())
                {
                    // Seek back to the beginning and store the position
                    audioService.seekTo(0);

                    // The stored position belongs to the playlist's current item, the one the
                    // service plays, which may differ from the displayed track.
                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            audioCacheService.setItemPriority(currentTrack.uri, 0);
                    }
                    // The seek bar should be manipulated if the current activity is visible
                    if (getSeekBar() != null && isPlayingCurrent())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            // Cancel works only through the bound service; there is no intent fallback here.
            case R.id.cancel_download:
            {
                /**
                 * Remove any active download
                 */
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }

            // Download without autoplay.
            case R.id.download:
            {
                // Uses a direct call when the cache service is bound. Otherwise a DOWNLOAD intent
                // with AUTOPLAY false starts the service with the same request.
                if (audioCacheService != null)
                {
                    audioCacheService.downloadAudio(getCurrentFileUri(), false);
                }
                else
                {
                    Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            // Delete falls back to a DELETE intent when the cache service is not bound. The
            // DELETED broadcast then updates the label and menu.
            case R.id.delete:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            }

            // Jumps the page to the playlist's current track, or shows a toast explaining why it
            // cannot.
            case R.id.goto_current_track:
            {
                // Both failure paths set a real string id, so the -1 start value never reaches the
                // toast.
                int messageId = -1;
                if (playlist != null)
                {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    else
                        messageId = R.string.no_current_track;
                }
                else
                    messageId = R.string.error_no_playlist;

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }

            // Shares a line of text built from the episode's metadata and URI.
            case R.id.share:
            {
                String episodeName = "";
                // The page title is the fallback text when there is no playlist.
                String podcastTitle = getTitle().toString();
                if (playlist != null)
                {
                    AudioItem playListItem = playlist.getItem(trackIndex);
                    if (playListItem != null)
                    {
                        // Title, artist, album and date
                        episodeName = playListItem.title;
                        // Empty strings count as missing, so they add no separators.
                        boolean hasArtist = playListItem.artist != null && playListItem.artist.length() > 0;
                        boolean hasAlbum = playListItem.album != null && playListItem.album.length() > 0;
                        boolean hasDate = playListItem.date != null && playListItem.date.length() > 0;
                        // Fields present go in parentheses, separated by commas, with the date
                        // formatted as a short date. For example, title "Ep 5" with an artist
                        // "Ann" and a parsable date becomes "Ep 5 (Ann, <short date>)", followed
                        // by a space and the URI.
                        if (hasArtist || hasAlbum || hasDate)
                        {
                            episodeName += " (";
                            if (hasArtist)
                            {
                                episodeName += playListItem.artist;

                                if (hasAlbum)
                                {
                                    episodeName += ", " + playListItem.album;
                                }

                                if (hasDate)
                                {
                                    Date pubDate = null;
                                    pubDate = DateParser.parse(playListItem.date);
                                    if (pubDate != null)
                                        episodeName += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum)
                            {
                                episodeName += playListItem.album;

                                if (hasDate)
                                {
                                    Date pubDate = null;
                                    pubDate = DateParser.parse(playListItem.date);
                                    if (pubDate != null)
                                        episodeName += ", " + DateUtils.formatDateTime(this, pubDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate)
                            {
                                Date pubDate = null;
                                pubDate = DateParser.parse(playListItem.date);
                                if (pubDate != null)
                                    episodeName += DateUtils.formatDateTime(this, pubDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                            episodeName += ")";
                        }
                        // The media URI always follows the title part, separated by a space.
                        episodeName += " " + playListItem.uri;
                    }
                    // With a playlist the page title is replaced even when no item exists at
                    // trackIndex, in which case the shared text is built from an empty name.
                    podcastTitle = episodeName;
                }

                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The listening_to format wraps the built name.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, podcastTitle));
                startActivity(shareIntent);
                return true;
            }

            // Opens the podcast preferences. onStart reads the play mode again when the page
            // returns.
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        // Only some cases build an intent; the rest act through the bound services.
        Intent intent = null;

		switch ( item.getItemId() )
		{
            // Id 15 plays in the preferred mode.
            case 15:
                playEpisode(playerMode);
                break;

            // Id 14 always streams, ignoring the preferred mode.
            case 14:
                playEpisode(PlayMode.STREAM);
                break;

            // Id 11 downloads and then plays. It needs a playlist item, and without one it returns
            // true with no action.
            case 11:
                if (playlist != null)
                {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);
                    if (currentAudioItem != null)
                    {
                        // A new id from IdGenerator goes into the play pending intent that runs
                        // when the download completes.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast_1589786514_8519d54384.buildPlayPendingIntent(this, playlist, trackIndex, currentAudioItem.title, requestCode);

                        // Start downloading. Set the autoplay flag to play the item when the download
                        // is finished.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                        }
                        else
                        {
                            // Without the bound cache service, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true and the pending intent attached.
                            intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }

                // Reached only when there is no playlist or no item, so the analytics call after
                // the switch is skipped.
                return true;

            // Id 12 only downloads, with autoplay off, through the service or an intent.
            case 12:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.downloadAudio(getCurrentFileUri(), false);
                }
                else
                {
                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            // Id 13 cancels; like the toolbar action it does nothing when the cache service is not
            // bound.
            case 13:
            {
                /**
                 * Remove any active download
                 */
                if (audioCacheService != null)
                {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            // Id 19 deletes the local copy, through the service or a DELETE intent.
            case 19:
            {
                if (audioCacheService != null)
                {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else
                {
                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            // Id 16 pauses, and only when the service is on the displayed track.
            case 16:
            {
                if (isPlayingCurrent())
                    pausePlayback();

                return true;
            }

            // Id 17 stops the service when it holds this page's playlist.
            case 17:
            {
                if (isPlaylistActive())
                {
                    intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            // Id 18 works the same way as the toolbar rewind action.
            case 18:
            {
                if (isPlaylistActive())
                {
                    /**
                     * Seek back to the beginning.
                     */
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null)
                    {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null)
                            audioCacheService.setItemPriority(currentTrack.uri, 0);
                    }

                    /**
                     * The seek bar should be manipulated if the current activity is visible
                     */
                    if (getSeekBar() != null && isPlayingCurrent())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            // Ids this page did not add go to the base class.
            default:
                return super.onContextItemSelected( item );
		}

		// Reached only through break, which happens for ids 15, 14 and for id 11 with an item.
		getActivityTitleForAnalytics();

		return(true);
	}


    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart()
    {
        // onStart reacquires the playlist, track, preferences, both services and the receivers
        // that onStop released.
        super.onStart();

        // The playlist is kept across stop and start, so the manager is only consulted when the
        // page has none.
        if (playlist == null)
        {
            /**
             * Fetch playlist from local manager. This shares information between activities
             * in the application.
             */
            playlist = Podcast_1589786514_8519d54384_PlaylistManager.getCurrentPlaylist();
        }
        // A kept trackIndex wins over the intent, so returning to the page shows the same track
        // rather than the one the page was opened with.
        if ( playlist != null )
        {
            // Only re-read from the intent if track index is uninitialized.
            if (trackIndex != -1)
            {
                // Select currently selected item from local playlist
                showTrack(trackIndex);
            }
            else
            {
                // For a first display, the intent's "TRACK_INDEX" chooses the track; -1 leaves the
                // page empty.
                Intent intent = getIntent();
                if (intent != null)
                {
                    // A missing extra gives -1, which leaves the page without a selected track.
                    int selectedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (selectedTrack != -1)
                    {
                        showTrack(selectedTrack);
                    }
                }
            }
        }

        // Read the preferred play mode
        playerMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before the asynchronous bind, so a second onStart or
            // startAndBindAudio does not bind again before the connection arrives.
            serviceBinding = true;
            // The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed. The
            // PLAY path is what starts it to run on its own.
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Start and bind to audio cache service
        if (!cacheBound && !cacheBindRequested)
        {
            // The cache service is both started and bound. BIND_IMPORTANT asks the system to treat
            // it as important to this page.
            cacheBindRequested = true;
            Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The same intent both starts and binds the cache service, so it keeps running after
            // onStop unbinds it.
            bindService(intent,
                        cacheServiceConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            if (audioCacheService != null)
            {
                audioCacheService.switchCurrentFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1589786514_8519d54384_cache.dat");
            }
        }

        // Register broadcast receivers
        if (audioReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts; the now-playing text is ignored.
            IntentFilter stateIntentFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            stateIntentFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateIntentFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            stateIntentFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            stateIntentFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
            {
                localBroadcastManager.registerReceiver(audioReceiver, stateIntentFilter);
            }
        }
        // Downloader broadcasts carry byte progress, cancellation and errors for this page's file.
        if (downloaderReceiver == null)
        {
            // Downloader events during playback
            IntentFilter stateIntentFilter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
            stateIntentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
            stateIntentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
            stateIntentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, stateIntentFilter);
            }
        }
        if (cacheReceiver == null)
        {
            // Cache broadcasts cover load, status, download, delete, cancel and error events, and
            // each handler filters by file name or URI.
            IntentFilter stateIntentFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            stateIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            stateIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            stateIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
            stateIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            stateIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            stateIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            stateIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            stateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, stateIntentFilter);
            }
        }

        // Update the seek bar in case playback is already running
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        // The framework's onStop runs before this page releases its resources.
        super.onStop();

        // Asks the cache service to persist its state before this page drops the reference. The
        // reference may already be null.
        AudioCacheService.requestSave(this, audioCacheService);

        // Also unbinds while a bind is still pending, because bindService registers the connection
        // as soon as it is called.
        if (serviceBound || serviceBinding)
        {
            // All binding flags and the service reference are cleared so that onStart binds
            // afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        // Same release for the cache service, with the same pending-bind reasoning.
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null)
        {
            // Each receiver is unregistered and nulled, so onStart registers a fresh one and no
            // broadcast reaches a stopped page.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped and looked up again lazily. Clearing seekBar also ends
        // progressRunnable at its next tick.
        if (statusText != null)
            statusText = null;

        // Drop cached views, but keep the last track index.
        if (seekBar != null)
        {
            // trackIndex and playlist stay, so onStart shows the same episode again.
            seekBar = null;
        }
    }


    @Override
    public void onPause()
    {
        // Pausing the page changes nothing here; services and receivers live from onStart to
        // onStop.
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    /**
     * Everything this page owns is already released in onStop.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Receiver for state changes broadcast from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the page from the audio service's broadcasts, filtering each one to this page's
         * playlist and track.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast action picks which handler below runs.
            String action = intent.getAction();

            // A state change is applied only when it comes from player type 2, names an item, and
            // the playlist's current index equals the displayed index with that same item.
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
            {
                // Update activity state
                String stateValue = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                // Defaults to 0 when the extra is missing, which never equals 2, so such
                // broadcasts reset the page.
                int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
                // Anything that fails this test, such as another page's player or another track,
                // makes the page show a stopped, non-blinking state.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()))
                {
                    // The STATE extra must hold the exact name of a PlaybackState constant.
                    // Enum.valueOf throws for any other name, and for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                    /**
                     * Update the play/pause button states
                     */
                    updateButtons(state == AudioService.PlaybackState.Playing);

                    /**
                     * Start or stop blink
                     */
                    if (state == AudioService.PlaybackState.Playing)
                    {
                        // Refreshes the position from the service and starts the one-second tick.
                        updateSeekBar();
                        stopBlink();

                        // The cache status wins over PLAYING when the cache knows the item, as in
                        // syncPlaybackState.
                        CacheItem.CacheStatus itemState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
                        showStatus(itemState);

                        updateGotoMenuItem();
                    }
                    else if (state == AudioService.PlaybackState.Paused)
                    {
                        // Paused: the time label blinks and the status shows PAUSED.
                        startBlink();

                        CacheItem.CacheStatus itemState = CacheItem.CacheStatus.PAUSED;
                        showStatus(itemState);
                    }
                    else if (state == AudioService.PlaybackState.Stopped)
                    {
                        // Stopped: the bar and time return to zero, and the status falls back to
                        // the cache or STOPPED.
                        resetSeekBar();
                        stopBlink();

                        CacheItem.CacheStatus itemState = resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
                        showStatus(itemState);
                    }
                    else if (state == AudioService.PlaybackState.Preparing)
                    {
                        // Preparing: "buffering" appears only for a remote item with no local
                        // copy.
                        stopBlink();

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(track.uri)))
                                setStatusText(getString(R.string.buffering));
                        }
                    }
                }
                else
                {
                    // The page is not the one playing, so it shows play and a zeroed, steady bar.
                    resetSeekBar();
                    updateButtons(false);
                    stopBlink();
                }

            }
            else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action) )
            {
                // Only react to positions of the displayed file
                String broadcastUri = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                // Position updates for other files are ignored.
                if (isCurrentFile(broadcastUri))
                {
                    // Missing positions read as 0, which moves the bar back to the start.
                    int seekPosition = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMilliseconds(seekPosition));
                    }

                    // Save the seek position
                    if (audioCacheService != null)
                        audioCacheService.setItemPriority(broadcastUri, seekPosition);
                }
            }
            else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                // The now playing text is not shown on this page
            }
            else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action) )
            {
                // Follow the service to the new track
                int playlistIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only when the service holds this page's
                // playlist. A missing index of -1 leaves the page unchanged, because showTrack
                // finds no item.
                if (playlistIndex != trackIndex && isPlaylistActive())
                {
                    showTrack(playlistIndex);
                }
            }
            else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action))
            {
                // Errors are shown only while bound; the status is set to ERROR without further
                // detail.
                if (audioService != null)
                {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }


    /**
     * Helper method to set the status text.
     */
    private void setStatusText(final String statusMessage)
    {
        // Looks up the status label lazily, because onStop clears the cached field.
        if (statusText == null)
            statusText = findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(statusMessage);
    }


    /**
     * Helper method to check whether the given URI is the URI of the displayed track.
     *
     * @param fromUri
     *      URL or filename
     * @return true if it is the current file
     */
    private boolean isCurrentFile(final String fromUri)
    {
        // Null and empty URIs never match, so broadcasts without a file cannot affect a page that
        // shows no track.
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
    }


    /**
     * Helper method to get the status, either by reading the cache status or, if there is none,
     * by using the given currentStatus.
     */
    private CacheItem.CacheStatus resolveCacheState(final String fromUri, final CacheItem.CacheStatus currentStatus)
    {
        // Returns the cache status for the URI, or the given fallback when the cache is unbound or
        // reports NONE. For example, an unknown file with fallback STOPPED gives STOPPED.
        CacheItem.CacheStatus answer = audioCacheService != null ? audioCacheService.getItemStatus(fromUri) : CacheItem.CacheStatus.NONE;
        // Any other status, for example DOWNLOADED, is returned as is.
        if (answer == CacheItem.CacheStatus.NONE)
            answer = currentStatus;
        return answer;
    }


    /**
     * Additional broadcast receiver implementation for broadcasts originating from file downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each downloader event is matched against the displayed file's URI before the page
            // reacts.
            if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String sourceUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // A null or empty source never matches, even when the page has no track and its
                // URI is "".
                boolean match = sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFileUri());
                if (match)
                {
                    long progress = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);

                    // A total above zero means the size is known, so a byte count and a bar are
                    // shown. Otherwise only the downloaded size is reported.
                    if (max > 0)
                    {
                        // The text comes from the downloading_x_of_y_bytesize format, filled with
                        // the formatted byte counts.
                        String status = TimeFormatter.formatDownloadProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(status);

                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            // toProgressValue turns the byte counts into bar values, and the same
                            // conversion is used for max and progress so they share a scale.
                            downloadProgress.setMax(TimeFormatter.toProgressValue(max));
                            downloadProgress.setProgress(TimeFormatter.toProgressValue(progress));
                            // The bar stays visible while the converted progress is below the
                            // converted total and hides at completion. For example, 5 of 20 units
                            // shows it and 20 of 20 hides it.
                            int visibility = TimeFormatter.toProgressValue(progress) < TimeFormatter.toProgressValue(max) ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    }
                    else
                    {
                        // With no known total, only the count so far is shown, from the
                        // downloading_x_bytesize format.
                        setStatusText(TimeFormatter.formatDownloadedSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A running download changes which download, cancel and delete items make
                    // sense.
                    updateDownloadMenuItems();
                }
            }
            else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String sourceUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                boolean match = sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFileUri());
                if (match)
                {
                    // After a cancellation the label shows CANCELLED and the bar is removed.
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
            else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action))
            {
                String sourceUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                boolean match = sourceUri != null && sourceUri.length() > 0 && sourceUri.equals(getCurrentFileUri());
                if (match)
                {
                    // A non-empty error message is shown through error_message; otherwise the
                    // generic ERROR label is used.
                    String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                    {
                        String status = context.getString(R.string.error_message, error);
                        setStatusText(status);
                    }
                    else
                    {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    // The bar is hidden after an error, so it does not suggest that the download
                    // continues.
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }


    /**
     * Receiver for broadcasts from the audio cache service, used to update the UI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED only matters for the two cache files this page selects when the cache service
            // connects or restarts.
            if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                if (fileName != null)
                {
                    // Either file name counts, since the shared cache and this podcast's cache
                    // both affect which items are downloaded.
                    boolean match = fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1589786514_8519d54384_cache.dat");
                    if (match)
                    {
                        updateDownloadMenuItems();
                    }
                }
            }

            /**
             * Update menu items if downloading current item
             */
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // A download starting for the displayed file switches download to cancel in the
                // menu.
                boolean match = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
                if (match)
                {
                    updateDownloadMenuItems();
                }
            }

            /**
             * Hide download progress bar, if active.
             */
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                // DOWNLOADED and ALREADY_IN_CACHE are treated alike, because in both cases a local
                // copy now exists.
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                boolean match = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
                if (match)
                {
                    hideDownloadProgress();

                    // Clear download menu items
                    updateDownloadMenuItems();

                    // The label reads DOWNLOADED no matter what the playback state is.
                    showStatus(CacheItem.CacheStatus.DOWNLOADED);

                    // The stored status is written only while both the cache service and a
                    // playlist exist.
                    if (audioCacheService != null && playlist != null)
                    {
                        /**
                         * Store the downloaded status, together with the playback position if known.
                         */
                        int currentPosition = -1;
                        // Unless the audio service is on this track the position stays -1 and
                        // only the DOWNLOADED status is stored. Otherwise the playback position is
                        // stored together with it.
                        if (isPlayingCurrent())
                        {
                            currentPosition = audioService.getPosition();
                        }
                        // Writes the status alone, or the status together with the playback
                        // position, depending on whether the service is on this track.
                        if (currentPosition != -1)
                            audioCacheService.setItemPriorityAndStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    }
                }
            }

            /**
             * Show download status message, if item is active.
             */
            else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // STATUS_CHANGE carries the file in the FILE extra instead of FROM_URI, and it
                // must equal the displayed URI exactly.
                String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                boolean match = fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
                if (match)
                {
                    String statusValue = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
                    if (statusValue != null)
                    {
                        // STATUS must be an exact CacheStatus constant name, since valueOf throws
                        // for any other value.
                        CacheItem.CacheStatus itemState = CacheItem.CacheStatus.valueOf(statusValue);
                        showStatus(itemState);
                        updateDownloadMenuItems();
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                boolean match = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
                if (match)
                {
                    // Same effect as the downloader's CANCELLED, except that the progress bar is
                    // left alone here.
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                boolean match = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
                if (match)
                {
                    // Shows the error message through error_message when one is present, and the
                    // generic ERROR label otherwise.
                    String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                    {
                        String status = context.getString(R.string.error_message, error);
                        setStatusText(status);
                    }
                    else
                    {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                boolean match = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
                if (match)
                {
                    // The deleted message first replaces the status; it lasts until the delayed
                    // runnable runs.
                    setStatusText(context.getString(R.string.status_deleted));

                    // After 4500 milliseconds the label returns to the playback state if the
                    // service is playing or paused, and otherwise to the file's cache status.
                    if (handler != null)
                    {
                        // Restore the regular status after 4.5 seconds.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                // Playback state takes precedence over cache state, so a track
                                // that keeps playing from memory still shows PLAYING.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        showStatus(CacheItem.CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        showStatus(audioCacheService.getItemStatus(getCurrentFileUri()));
                                }
                                else if (audioCacheService != null)
                                    showStatus(audioCacheService.getItemStatus(getCurrentFileUri()));

                                // The menu is refreshed after the delay as well, so delete is
                                // hidden and download offered again once the copy is gone.
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast appears immediately, independent of the delayed status restore.
                    Toast.makeText(Podcast_1589786514_8519d54384_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
