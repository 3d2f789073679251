/*
 * Shows one podcast episode from a playlist, plays it through a bound AudioService and manages its
 * offline copy through a bound AudioCacheService. onStart loads the playlist from the playlist
 * manager, renders the track in trackIndex with showTrack, binds both services and registers three
 * local broadcast receivers; onStop saves the cache list, unbinds and unregisters, so every
 * service reference may be null between those calls. The service connection callbacks and the
 * receivers call showTrack, updateMenuItems, refreshSeekBar and the playback-state helpers again
 * as service state arrives. Play, pause, download, cancel, delete, rewind and stop are offered
 * both as a long-press context menu and as options menu items, and both routes end in direct calls
 * on a bound service or in startService intents when it is not bound.
 */
package com.soldedex.andapps21;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.soldedex.andapps21.CacheItem.CacheStatus;

import java.util.Date;

/**
 * The activity's own playback and download logic lives in the listeners, the two ServiceConnection
 * objects and the three receiver classes below; the lifecycle methods mostly wire these together.
 */
@SuppressWarnings("unused")
public class Podcast_1589786940_88800d2a15_Episode extends AndromoActivity {

    /**
     * -1 means the analytics id has not been looked up yet; onCreate fills it only while it still
     * holds -1, and showTrack passes it to AnalyticsUtils.getActivityName.
     */
    int analyticsId = -1;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate and needed by onStart and onStop, which register and unregister the
     * three receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last toolbar swatch background colour, set only when onToolbarSwatchReady receives
     * a value other than -1.
     */
    private int toolbarColor;
    /**
     * Set from the binder in audioConnection and cleared on disconnect and in onStop, so every use
     * in this class checks it for null first.
     */
    private AudioService audioService;
    /**
     * audioBindRequested is set before bindService returns, so a second onStart while the
     * connection is still pending does not bind again; onStop unbinds if either flag is set and
     * clears both.
     */
    private boolean audioBound, audioBindRequested;
    private AudioCacheService cacheService;
    /**
     * Index into playlist of the episode on screen, or -1 for none; only showTrack changes it, and
     * only to an index whose item exists. It survives recreation through the "Track" key in the
     * saved state.
     */
    private int trackIndex = -1;
    /**
     * While true, onCreateOptionsMenu keeps the share item and pins it to the toolbar; otherwise
     * it removes it.
     */
    private boolean showShareOption = true;
    /**
     * Static gate for the download, cancel-download and delete options menu items and for the two
     * download entries of the context menu.
     */
    private static boolean allowDownload = true;
    /**
     * Same pairing as the audio flags: the requested flag blocks duplicate binds, the bound flag
     * is set in the connection callback.
     */
    private boolean cacheBound, cacheBindRequested;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart; playWithMode
     * reads it to choose between streaming and downloading an uncached remote item.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Flipped by the blink runnable on each tick so the current-time text alternates between
     * visible and invisible.
     */
    private boolean statusBlinkOn;
    /**
     * Created with the activity on its thread, so the delayed status restore posted after a delete
     * broadcast runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Either the manager's current playlist or, when it matches, the very instance held by the
     * audio service, so current index and playback state are read from one object.
     */
    private Playlist playlist;
    /**
     * Options menu items are captured in onCreateOptionsMenu and stay null until the menu is
     * inflated, which is why every method that touches them checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    /**
     * View fields below are looked up lazily with findViewById the first time a helper needs them;
     * onStop clears statusText and seekBar so they are found again after a restart.
     */
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * The two buttons swap visibility in updatePlayButtons; only one of them is shown at a time.
     */
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Each receiver is non-null exactly while it is registered, from onStart to onStop; the null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Tint used for the control icons and the time, status, track and date texts; applyTintColor
     * replaces it.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Play tap: starts the displayed track using the play mode read from preferences in onStart.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playWithMode(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause tap: pauses only when the service is on this activity's playlist and displayed track,
     * see pausePlayback.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Single instances so updatePlayButtons can switch the buttons area's click handler between
     * play and pause without allocating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Reconciles this activity's playlist with the one already loaded in the audio service once
     * the bind completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands over a reference wrapper, whose get() yields null when the service
            // object no longer exists.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            //  The service may already have been destroyed
            if(audioService == null)
                return;

            // Marked bound only once a live service is in hand, so a failed lookup leaves
            // audioBound false and onStart's flags unchanged.
            audioBound = true;
            // Now that the service is known, the seek bar can show the live position and duration
            // when the service is on this track.
            refreshSeekBar();

            //  The playlist has already been set
            if(playlist != null) {
                //  Set the playlist in the service only if it's changed
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced with ours and tagged
                // with player type 2, the same value this screen sends in its intents and checks
                // in broadcasts.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist: adopt the service's instance so later isSamePlaylist checks
                    // and getCurrentIndex calls reflect what the service is actually playing.
                    playlist = servicePlaylist;

                } else if(servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // A different playlist replaces the service's only when it is idle; while it
                    // is Preparing, Playing or Paused the service keeps its own playlist
                    // untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so goto-current-track and the cache items reflect the
                // service that just connected.
                supportInvalidateOptionsMenu();

                // If the service is paused on the very track shown here, the current-time text
                // starts blinking the same way a Paused broadcast would make it.
                if(audioService != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioService.playbackState == AudioService.PlaybackState.Paused) {

                    //  This activity already has a playlist
                    AudioItem item = playlist.getCurrentItem();
                    if(item != null && item.isSameItem(audioService.getCurrentItem()))
                        startBlinking();
                }

            } else {
                //  Get the current playlist from the player service
                Playlist servicePlaylist = audioService.getPlaylist();

                // With no playlist of our own, the service's playlist is taken only if it is
                // non-empty and was created by player type 2.
                if(servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    //  Make sure this playlist was created from within the same activity
                    //  or from a derived activity
                    String myClass = getClass().getName();
                    // The playlist must come from this class, either by exact owner class name or
                    // because our class name contains the stored fragment, so a playlist from an
                    // unrelated screen is never adopted.
                    if(myClass.equals(servicePlaylist.ownerClassName) || myClass.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service's process goes away; the bind request stays registered, which is
        // why audioBindRequested is left set and onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Loads the cache data once the cache service is bound and then refreshes status, saved
     * position and menu items for the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // Marked bound before the reference is checked, so onStop still unbinds even when
            // get() returned null.
            cacheBound = true;

            if(cacheService != null) {
                // Selects the shared cache file and then preloads this podcast's own file;
                // onStart's already-bound path repeats the same two calls, and the LOADED receiver
                // reacts to either file name.
                cacheService.switchCurrentFile("audio_cache.dat");

                cacheService.preloadCache("Podcast_1589786940_88800d2a15_cache.dat");

                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        // With the cache now reachable, the status text for the displayed episode
                        // can be filled in.
                        refreshCacheStatus(item.uri);

                        //  Restore the last position from the cache unless this track is playing
                        boolean onThisTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        // Saved cache positions are shown only for tracks the player is not on, so
                        // a playing track's live position is not overwritten by an older stored
                        // one.
                        if(!onThisTrack)
                            restoreSavedPosition(item.uri);
                    }
                    // Download, cancel and delete visibility depend on cache state, which was
                    // unknown until now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Screen title reported to analytics, read from the activity title resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589786940_88800d2a15_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Parent screen class names come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Whether the up-navigation parent exists is delegated to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 added in onCreateContextMenu; 14 and 15 break out to
     * the analytics call and return true, the others return true directly, and unknown ids go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch(item.getItemId()) {
        case 11:    //  Download Starts Playback
            if(playlist != null) {
                AudioItem playlistItem = playlist.getItem(trackIndex);

                if(playlistItem != null) {
                    // A fresh request code per PendingIntent keeps the system from treating two
                    // play intents as the same one and reusing the older extras.
                    int requestCode = IdGenerator.nextId();
                    // The play PendingIntent is built by the list screen class and handed to the
                    // cache service, which can fire it once the download finishes.
                    PendingIntent playIntent = Podcast_1589786940_88800d2a15.buildPlayPendingIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
                    if(cacheService != null) {
                        // Same download-and-play arguments as the download path in playWithMode,
                        // with the pending intent attached for autoplay.
                        cacheService.startDownload(getCurrentUrl(), false, true, playIntent);
                    }
                    else {
                        //  Service is not running. Just start it and download the file.
                        Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        // When the cache service is not bound, startService creates it if needed
                        // and delivers the DOWNLOAD action with the URI, the autoplay flag set to
                        // true and the play intent.
                        downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentUrl());
                        downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", playIntent);

                        startService(downloadIntent);
                    }
                    // Leaves the switch to reach the analytics call; without a playlist or item
                    // the case falls to return true having done nothing.
                    break;
                }
            }
            return true;

        case 12:    //  Download Only
            // Download without autoplay; the unbound path below sends the same request as an
            // intent with AUTOPLAY false.
            if(cacheService != null)
                cacheService.downloadAudio(getCurrentUrl(), false);

            else {
                Intent i = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentUrl());
                i.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                startService(i);
            }
            return true;

        case 13:    //  Cancel Download
            // Only a bound cache service can have a download running from this screen's point of
            // view, so nothing is sent when it is null.
            if(cacheService != null)
                cacheService.cancelDownload(getCurrentUrl());

            //  Service is not running. So there is nothing to cancel.
            return true;

        case 14:    //  Stream
            // Streams regardless of the saved play mode preference.
            playWithMode(PlayMode.STREAM);
            break;

        case 15:    //  Play
            // Uses the saved play mode, which may download instead of streaming for an uncached
            // remote item.
            playWithMode(playMode);
            break;

        case 16:    //  Pause
            // Pause is only sent when the service is on this playlist and on the displayed track.
            if(isPlayingCurrentTrack())
                pausePlayback();
            return true;

        case 17:    //  Stop All
            // Stops the audio service whenever our playlist is loaded in it, whatever track it is
            // on.
            if(isPlaylistActive()) {
                intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;

        case 18:    //  Rewind
            if(isPlaylistActive()) {
                // Seeks the service's current track, which is not necessarily the displayed one;
                // the seek bar below is only reset when they match.
                audioService.seekTo(0);

                //  Cache the current file and time position
                if(cacheService != null && playlist != null) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    if(audioItem != null)
                        cacheService.setItemPriority(audioItem.uri, 0);
                }

                // The seek bar belongs to the displayed track, so it is only moved when that track
                // is the one the service is playing.
                if(getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            return true;

        case 19:    //  Delete!
            // Deletes the cached copy directly when bound, otherwise starts the cache service with
            // a DELETE intent carrying the URI.
            if(cacheService != null)
                cacheService.deleteItem(getCurrentUrl());

            else {
                //  Service is not running. Start it with the delete action.
                Intent svcIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                svcIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentUrl());

                startService(svcIntent);
            }
            return true;

        default:
            // Ids not handled here are passed to the superclass.
            return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; setContentView is an override hook here, so the layout is
        // assumed inflated before the ViewStub lookup below.
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title and the analytics title share the same string resource.
        setToolbarTitle(R.string.Podcast_1589786940_88800d2a15_activity_title);

        //  Inflate the music control button group
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with the episode controls. An inflated id of View.NO_ID lets the
        // inflated root keep its own id, and the stub is hidden if nothing was inflated.
        if(stub != null) {
            // The stub is filled with the episode controls layout; ViewStub.inflate replaces the
            // stub with the inflated root in the view tree.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Both buttons get the tap listener and are registered for the long-press context menu
        // built in onCreateContextMenu.
        playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        // The surrounding buttons area is also tappable; updatePlayButtons later switches its
        // listener between play and pause.
        buttonsView = findViewById(R.id.buttons);
        if(buttonsView != null)
            registerForContextMenu(buttonsView);

        //  Find this activity's ID
        if(analyticsId == -1)
            analyticsId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1589786940_88800d2a15");

        //  Get the track index from the instance state
        if(savedInstanceState != null) {
            // Bundle.getInt returns 0 for a missing key, but onSaveInstanceState always writes
            // "Track", so a recreated screen gets back the index it showed, including -1.
            trackIndex = savedInstanceState.getInt("Track");

            // The display itself is normally produced in onStart, which shows trackIndex once the
            // playlist has been loaded from the manager.
            if(playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        //  Get the playlist from the playlist manager
        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1589786940_88800d2a15_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        // Loads a content ad into the ad container of the layout; onDelayedAdLoad repeats the same
        // call.
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        //  Make sure the audio player uses the music stream for playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Color.WHITE is the marker that applyTintColor replaces with the toolbar theme's text
        // colour.
        applyTintColor(Color.WHITE);
    }

    /**
     * Built afresh on each long press; items are added only while the cache service is bound and a
     * playlist exists, so otherwise the menu shows just its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null)
            return;

        // Header title is set on every build, before any items.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // hasLocalFile below is called on cacheService without a further check, which relies on
        // this guard.
        if(cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Local branch: no item, a non-remote item, or a remote item already cached locally
            // means there is nothing to download, only playback controls.
            if(item == null || !item.isRemote() || cacheService.hasLocalFile(getCurrentUrl())) {
                //  No file to download. Just the option to play.
                if(audioService == null) {
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

                } else {
                    // Play appears unless the service is playing this exact track; pause appears
                    // only when it is.
                    if(!isPlayingCurrentTrack() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

                    if(isPlayingCurrentTrack() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                    // Stop is offered while this track is playing or paused in the service.
                    if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }

            } else {
                //  Check if user is allowed to download this file before adding menu items
                if(allowDownload && canDownload(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }

                // Cancel is offered while the item is queued or downloading.
                if(isQueuedOrDownloading(getCurrentUrl()))
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);


                //  If this item is not in cache, then include a stream option
                String currentUrl = getCurrentUrl();
                // Stream is offered only when the cache reports none of the busy or stored states;
                // for example a DOWNLOADED item gets no stream entry.
                boolean canStream = cacheService != null;
                if(cacheService != null) {
                    CacheStatus status = cacheService.getItemStatus(currentUrl);
                    if(status == CacheStatus.STREAMING
                            || status == CacheStatus.DOWNLOADING
                            || status == CacheStatus.DOWNLOADED
                            || status == CacheStatus.PLAYING
                            || status == CacheStatus.PAUSED) {
                        canStream = false;
                    }
                }
                if(canStream)
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

                // Pause and stop follow the same rules as in the local branch.
                if(isPlayingCurrentTrack() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                if(isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }

            // Rewind appears only once the seek bar has moved past zero.
            if(seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);

            // Delete appears whenever a local copy exists, in either branch.
            if(cacheService.hasLocalFile(getCurrentUrl()))
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the options menu and keeps references to the items whose visibility
     * onPrepareOptionsMenu and updateMenuItems change later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        //  Add the "Share" menu item
        if(showShareOption) {
            // Share is pinned to the toolbar with an explicit icon when showShareOption is true.
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                //noinspection deprecation
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    //noinspection deprecation
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With sharing turned off the item is removed entirely, so findItem later returns null
            // for it.
            menu.removeItem(R.id.share);
        }

        // Final menu setup is delegated to the superclass with the inflater.
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when this activity is reused; setIntent makes later getIntent calls in onStart see
     * the new TRACK_INDEX extra.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(intent != null) {
            setIntent(intent);

            // A null playlist from the manager keeps the current one rather than clearing it.
            Playlist newPlaylist = Podcast_1589786940_88800d2a15_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null)
                playlist = newPlaylist;

            int idx = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 or a missing extra leaves the screen on its current track.
            if(idx != -1)
                showTrack(idx);
        }
    }

    /**
     * Handled items break to return true; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch(item.getItemId()) {
        // Unlike the context menu, cancel does nothing when the cache service is not bound.
        case R.id.cancel_download:
            if(cacheService != null)
                cacheService.cancelDownload(getCurrentUrl());
            break;

        case R.id.delete:
            if(cacheService != null)
                cacheService.deleteItem(getCurrentUrl());

            else {
                //  Service is not running. Start it with the delete action.
                intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentUrl());

                startService(intent);
            }
            break;

        // Same request as the context menu's download-only entry, direct call when bound, DOWNLOAD
        // intent with AUTOPLAY false otherwise.
        case R.id.download:
            if(cacheService != null)
                cacheService.downloadAudio(getCurrentUrl(), false);
            else {
                intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentUrl());
                intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);

                startService(intent);
            }
            break;

        // Jumps the display to the playlist's current track; -1 there means nothing is current,
        // reported with a toast.
        case R.id.goto_current_track:
            if(playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if(currentTrackIndex != -1)
                    showTrack(currentTrackIndex);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;

        // Opens the podcast preferences; a changed play mode is read back in onStart when this
        // screen returns.
        case R.id.preferences:
            intent = new Intent(Podcast_1589786940_88800d2a15_Episode.this, PodcastPreferences.class);
            startActivity(intent);
            break;

        // Same behaviour as the context menu's rewind entry.
        case R.id.rewind:
            if(isPlaylistActive()) {
                audioService.seekTo(0);

                //  Cache the current file and time position
                if(cacheService != null && playlist != null) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if(currentItem != null)
                        cacheService.setItemPriority(currentItem.uri, 0);
                }

                if(getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;

        case R.id.share:
            // Builds "title (details) uri"; for example an item with title T, artist A and album B
            // but no date shares "T (A, B) " followed by its URI, wrapped by the listening_to
            // string.
            String sharedText = "";
            String screenTitle = getTitle().toString();

            // Without a playlist the screen title is shared; with a playlist but no item at
            // trackIndex the text stays empty.
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if(audioItem != null) {
                    String title, artist, album, date;
                    boolean hasArtist, hasAlbum, hasDate;

                    title = audioItem.title;

                    artist = audioItem.artist;
                    hasArtist = artist != null && artist.length() > 0;

                    album = audioItem.album;
                    hasAlbum = album != null && album.length() > 0;

                    date = audioItem.date;
                    hasDate = date != null && date.length() > 0;

                    //  Append all the additional details to the title
                    if(hasArtist || hasAlbum || hasDate) {
                        // Details are joined in the order artist, album, date, with ", " only
                        // between parts that are present.
                        sharedText = title + " (";
                        Date d;

                        if(hasArtist) {
                            sharedText += artist;
                            if(hasAlbum)
                                sharedText += ", " + album;
                            if(hasDate) {
                                // A date that DateParser cannot parse is left out rather than
                                // shown raw.
                                d = DateParser.parse(date);
                                if(d != null)
                                    sharedText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                        } else if(hasAlbum) {
                            sharedText += album;
                            if(hasDate) {
                                d = DateParser.parse(date);
                                if(d != null)
                                    sharedText += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                        } else if(hasDate) {
                            d = DateParser.parse(date);

                            if(d != null)
                                sharedText += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }

                        sharedText += ")";
                    } else
                        sharedText = title;

                    // The URI always follows after one space, whether or not details were added.
                    sharedText += " ";

                    sharedText += audioItem.uri;
                }

            } else
                sharedText = screenTitle;

            // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
            startActivity(intent);
            break;

        // Stop goes to the service as a STOP intent, and only while our playlist is the one loaded
        // there.
        case R.id.stop:
            if(isPlaylistActive()) {
                intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs each time the menu is invalidated, recomputing visibility from current service and
     * cache state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //  Show the item only when another track of the active playlist is current
        if(gotoCurrentTrackItem != null) {
            // Goto-current-track is shown only when our playlist is the service's and its current
            // track is a different one from the track on screen.
            if(playlist != null && audioService != null) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                int currentTrackIndex = playlist.getCurrentIndex();
                //noinspection SimplifiableIfStatement
                if(inPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex)
                    gotoCurrentTrackItem.setVisible(true);
                else
                    gotoCurrentTrackItem.setVisible(false);

            } else
                gotoCurrentTrackItem.setVisible(false);
        }

        // All three cache items are hidden unless downloads are allowed, the cache service is
        // bound and a playlist exists.
        if(allowDownload && cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);

            //  Don't show download or cancel items if the file is local
            boolean showCacheOptions = (item != null && item.isRemote() && !cacheService.hasLocalFile(url));

            if(downloadItem != null)
                downloadItem.setVisible(showCacheOptions && canDownload(url));

            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(showCacheOptions && isQueuedOrDownloading(url));

            if(deleteItem != null)
                deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentUrl()));
        } else {
            if(downloadItem != null)
                downloadItem.setVisible(false);

            if(cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);

            if(deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores trackIndex so onCreate can restore it; -1 is stored too when nothing is shown.
        super.onSaveInstanceState(savedInstanceState);

        //  Save the track index
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Order matters: playlist and track are shown first, then the play mode is read, then services
     * are bound, receivers registered and the seek bar refreshed; parts of showTrack that need
     * services show default values until the connection callbacks run.
     */
    @Override
    public void onStart() {
        super.onStart();

        //  Get the playlist from the playlist manager
        if(playlist == null)
            playlist = Podcast_1589786940_88800d2a15_PlaylistManager.getCurrentPlaylist();

        //  Get the track index
        if(playlist != null) {
            int idx;

            // A track index from saved state or an earlier start wins over the intent's
            // TRACK_INDEX extra.
            if(trackIndex != -1) {
                idx = trackIndex;
                showTrack(idx);

            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    idx = intent.getIntExtra("TRACK_INDEX", -1);
                    if(idx != -1)
                        showTrack(idx);
                }
            }
        }

        // Re-read every start, so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        //  Bind to the music player service
        if(!audioBound && !audioBindRequested) {
            // Flagged before bindService so a second onStart during the pending bind does not bind
            // again.
            audioBindRequested = true;

            Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

            // BIND_AUTO_CREATE creates the service if it is not running; the PLAYER_TYPE extra
            // carries this screen's type 2.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //  Start and bind to the audio cache service
        if(!cacheBound && !cacheBindRequested) {
            // The cache service is both started and bound, so as a started service it keeps
            // running after onStop unbinds.
            cacheBindRequested = true;

            Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // BIND_IMPORTANT raises the bound service's priority to that of this client.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }

        //  Already bound: just reload the cache data
        else if(cacheBound && cacheService != null) {
            // When the binding survived, the cache files are reloaded here because
            // onServiceConnected will not run again.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1589786940_88800d2a15_cache.dat");
        }

        //  Register a listener for state changes and initialize the player state
        if(audioReceiver == null) {
            // Audio service broadcasts covering state, now-playing text, position, track changes
            // and errors.
            IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            // Registered once per start; the null check pairs with onStop, which nulls the field
            // after unregistering.
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if(downloadReceiver == null) {
            // Download progress, completion, cancel and error broadcasts from the file downloader.
            IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if(downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
        }

        if(cacheReceiver == null) {
            // Cache service broadcasts: load, status and the download lifecycle including delete
            // and cancel.
            IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Resets or restores the seek bar; with the services not yet bound this only finds the
        // view, and the connection callbacks refresh it later.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        // The superclass stop runs first, then the cache list is saved and the services released.
        super.onStop();

        //  Save the cache list
        AudioCacheService.requestSave(this, cacheService);

        // Unbinds when a bind was even only requested, covering a connection that never completed.
        if(audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if(cacheBound || cacheBindRequested) {
            // The cache service keeps running after unbinding because onStart also started it.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        //  Stop receiving broadcasts
        if(audioReceiver != null) {
            // Unregistering and nulling each receiver lets the next onStart register a fresh one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if(cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks the views up again instead of keeping stale references.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no swatch colour; backgrounds are then left as they are, but the tint is still
        // applied.
        if(bgColor != -1) {
            toolbarColor = bgColor;

            // The music controls and episode header take the toolbar colour so they read as one
            // band.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if(episodeHeader != null)
                episodeHeader.setBackgroundColor(toolbarColor);
        }

        // Text colour of the swatch becomes the tint; Color.WHITE triggers the theme lookup in
        // applyTintColor.
        applyTintColor(textColor);
    }

    @Override
    protected void setContentView() {
        // Layout for this screen, holding the controls stub, seek bar, texts and ad container used
        // by the rest of the class.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the seek bar is missing;
     * playWithMode sends it as SEEK_TO.
     */
    private int getSeekPosition() {
        int current = 0;
        if(getSeekBar() != null)
            current = seekBar.getProgress();

        return current;
    }

    /**
     * URI of the displayed item, or "" when there is no playlist or item; receivers compare
     * broadcast URIs against it.
     */
    private String getCurrentUrl() {
        String retval = "";

        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null)
                retval = item.uri;
        }

        return retval;
    }

    private boolean isCurrentFile(String file) {
        // Empty or null file names never match, so a broadcast without a file cannot match the
        // empty URL returned when nothing is shown.
        return (file != null && file.length() > 0 && file.equals(getCurrentUrl()));
    }

    /**
     * Starts toggling the current-time text; used while the displayed track is paused.
     */
    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the text visible after stopping, so it is never left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    //  Toggles the current time on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets the visibility from the flag and then flips it, so successive ticks
            // alternate visible and invisible.
            if(currentTimeText != null) {
                currentTimeText.setVisibility(statusBlinkOn ? View.VISIBLE : View.INVISIBLE);
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });

    /**
     * Polls the player once a second while it plays; the chain stops itself when playback pauses
     * or stops, or when onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                // Only the track on screen gets the live position; the loop keeps running while
                // the service plays a different track so it can resume updating.
                boolean onThisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                if(onThisTrack) {
                    int position = audioService.getPosition();
                    // Non-positive positions display as 0:00.
                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMilliseconds(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Only a playing service re-posts; refreshSeekBar starts the loop again when
                // playback resumes.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Adds the item only if no item with that id exists yet, so an id already present in the menu
     * is not added twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
        MenuItem item = menu.findItem(id);
        if(item == null)
            menu.add(Menu.NONE, id, Menu.NONE, titleResId);
    }

    /**
     * Opaque white (Color.WHITE) is a marker, never an actual tint; the toolbar theme color is used
     * instead. If the theme attribute is missing, the previous tint is kept, initially 0xdfffffff.
     */
    private void applyTintColor(int color) {
        if(color == Color.WHITE) {
            // A 0 resource id means the theme does not define the toolbar theme, and tintColor
            // then keeps its previous value.
            int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(attr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else
            tintColor = color;

        // SRC_IN recolours the button icons to the tint while keeping their shapes.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if(playButton != null)
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // The time, status, track and date texts take the tint as their text colour.
        TextView currentTextView = (TextView) findViewById(R.id.time_current);
        if(currentTextView != null)
            currentTextView.setTextColor(tintColor);

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if(statusTextView != null)
            statusTextView.setTextColor(tintColor);

        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if(totalTextView != null)
            totalTextView.setTextColor(tintColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if(trackText != null)
            trackText.setTextColor(tintColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if(dateText != null)
            dateText.setTextColor(tintColor);
    }

    private void setStatusMessage(String msg) {
        // Lazily looks up the status view, then shows a free-text message such as a buffering
        // notice or error text.
        if(statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if(statusText != null)
            statusText.setText(msg);
    }

    /**
     * Lazily finds the seek bar; returns null when the layout has none, and callers check before
     * use.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Re-finds the seek bar every time, then shows either live player data when the service is
     * prepared on this track, or the saved cache position otherwise.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null && audioService != null) {
            boolean onThisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if(audioService.isPrepared() && onThisTrack) {
                // The seek bar range is the duration in milliseconds, so progress values are
                // positions in milliseconds.
                seekBar.setMax(audioService.getDuration());

                //  Initialize the current time
                int position = audioService.getPosition();
                if(position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMilliseconds(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                //  Initialize the total time
                int duration = audioService.getDuration();
                if(duration > 0)
                    setTotalTime(TimeFormatter.formatMilliseconds(duration));
                else
                    setTotalTime("0:00");

                // Starts the once-a-second progress updates only when playback is running.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);

            } else {
                //  Initialize the seek bar with the cache information, if it exists
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                // The cache service's stored index is treated as a position in milliseconds, the
                // same unit the seek bar uses.
                if(cacheService != null && item != null) {
                    int position = cacheService.getCacheIndex(item.uri);
                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMilliseconds(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                } else {
                    //  This will at least reset the seek bar
                    seekBar.setProgress(0);
                }
            }

            // Only user drags act: on this track the player seeks; on any track the time text
            // moves and the position is stored, so a later play starts from it via
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        boolean onThisTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if(onThisTrack)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatMilliseconds(progress));

                        if(cacheService != null)
                            cacheService.setItemPriority(getCurrentUrl(), progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    //  NOP
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    //  NOP
                }

            });

            //  Initialize the playback display
            if(!audioService.isPlaying() || !onThisTrack)
                updatePlayButtons(false);
            else
                updatePlayButtons(true);
        }
    }

    /**
     * Lazily finds the current-time text before setting it; a missing view is ignored.
     */
    private void setCurrentTime(String time) {
        if(currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setText(time);
    }

    /**
     * Same lazy lookup for the total-time text.
     */
    private void setTotalTime(String time) {
        if(totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setText(time);
    }

    /**
     * Exactly one of play and pause is visible, and tapping the surrounding area performs the same
     * action as the visible button.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if(buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if(playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if(pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Goto-current-track is visible when bound, a track is shown, our playlist is active and its
     * current index differs; the menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if(gotoCurrentTrackItem != null) {
            boolean oldEnabled = gotoCurrentTrackItem.isVisible();
            boolean newEnabled = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();

            if(oldEnabled != newEnabled) {
                gotoCurrentTrackItem.setVisible(newEnabled);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete items, invalidating the menu only when at least
     * one visibility flipped, so repeated broadcasts do not rebuild the menu each time.
     */
    private void updateMenuItems() {
        boolean menuItemsChanged = false;

        if(cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem item = playlist.getItem(trackIndex);

            boolean showCacheOptions = (item != null && item.isRemote() && !cacheService.hasLocalFile(url));

            if(downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();
                boolean newVisible = showCacheOptions && canDownload(url);

                if(oldVisible != newVisible) {
                    downloadItem.setVisible(newVisible);

                    menuItemsChanged = true;
                }
            }

            if(cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();
                // The cancel item here is shown only while the status is DOWNLOADING.
                boolean newVisible = showCacheOptions && isDownloading(url);

                if(oldVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);

                    menuItemsChanged = true;
                }
            }

            if(deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();
                boolean newVisible = item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentUrl());

                if(oldVisible != newVisible) {
                    deleteItem.setVisible(newVisible);

                    menuItemsChanged = true;
                }
            }

        } else {
            // Without cache service or playlist all three items are hidden; a change in any of
            // them invalidates the menu.
            if(downloadItem != null) {
                boolean oldVisible = downloadItem.isVisible();

                if(oldVisible) {
                    downloadItem.setVisible(false);

                    menuItemsChanged = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean oldVisible = cancelDownloadItem.isVisible();

                if(oldVisible) {
                    cancelDownloadItem.setVisible(false);

                    menuItemsChanged = true;
                }
            }
            if(deleteItem != null) {
                boolean oldVisible = deleteItem.isVisible();

                if(oldVisible) {
                    deleteItem.setVisible(false);

                    menuItemsChanged = true;
                }
            }
        }

        if(menuItemsChanged)
            supportInvalidateOptionsMenu();
    }

    /**
     * True when the service holds a playlist matching ours, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Compares with our playlist's current index, not the service's; used for the
     * goto-current-track rule.
     */
    private boolean isCurrentTrack() {
        return(playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Compares with the service's current index, so it is true only when the service is on this
     * exact track of our playlist.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Marks the item PAUSED in the cache first, then delivers the PAUSE action to the service
     * through startService.
     */
    private void pausePlayback() {
        if(audioService != null && playlist != null) {
            boolean onThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

            if(onThisTrack) {
                if(cacheService != null)
                    cacheService.setItemStatus(getCurrentUrl(), CacheStatus.PAUSED);

                Intent svcIntent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(svcIntent);
            }
        }
    }

    /**
     * QUEUED or DOWNLOADING only; false while the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String url) {
        if(cacheService == null)
            return false;

        CacheStatus status = cacheService.getItemStatus(url);

        return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
    }

    private boolean isDownloading(String url) {
        if(cacheService == null)
            return false;

        CacheStatus status = cacheService.getItemStatus(url);

        return (status == CacheStatus.DOWNLOADING);
    }

    /**
     * Refuses QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; any other status, such as CANCELLED,
     * ERROR or PAUSED, allows a download, and an unbound cache service refuses.
     */
    private boolean canDownload(String url) {
        if(cacheService == null)
            return false;

        CacheStatus status = cacheService.getItemStatus(url);

        return (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
    }

    /**
     * NONE stands in for an unbound cache service.
     */
    private CacheStatus getCacheStatus(String url) {
        CacheStatus status = CacheStatus.NONE;

        if(cacheService != null)
            status = cacheService.getItemStatus(url);

        return status;
    }

    /**
     * Shows the cache status for a URI when the cache service is bound; otherwise the text is left
     * as is.
     */
    private void refreshCacheStatus(String url) {
        if(cacheService != null) {
            showCacheStatus(cacheService.getItemStatus(url));
        }
    }

    private void showCacheStatus(CacheStatus cacheStatus) {
        if(statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if(statusText != null) {
            // STOPPED and READY show an empty status line; every other status shows its label.
            if(cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * Lazily finds the download progress bar and hides it.
     */
    private void hideDownloadProgress() {
        if(downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if(downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Puts the seek bar and current-time text back to zero, as when playback stops.
     */
    private void resetSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Only a positive stored position moves the seek bar; 0 or none leaves it where it is.
     */
    private void restoreSavedPosition(String url) {
        if(cacheService != null) {
            int cacheIndex = cacheService.getCacheIndex(url);

            if(cacheIndex > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(cacheIndex);
                    setCurrentTime(TimeFormatter.formatMilliseconds(cacheIndex));
                }
            }
        }
    }

    /**
     * Renders the item at index and makes it the displayed track; an index with no item leaves
     * trackIndex and the screen unchanged.
     */
    private void showTrack(int index) {
        if(playlist != null) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                this.trackIndex = index;

                String title = item.title;
                String desc = item.description;

                //  Show the date relative to now, e.g. 5 hours ago
                String date = "";
                if(item.date != null && item.date.length() > 0) {
                    // Shows the publish date relative to now at minute resolution; an unparseable
                    // date falls back to the raw string.
                    Date parsedDate = DateParser.parse(item.date);
                    Date today = new java.util.Date();

                    // Minute resolution, so recent episodes read like "5 minutes ago".
                    if(parsedDate != null)
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        //  If the publish date couldn't be parsed, just use the date string as-is.
                        date = item.date;
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if(textView != null)
                    textView.setText(title);

                textView = (TextView) findViewById(R.id.track_text);
                if(trackIndex != -1 && playlist != null) {
                    // One-based position, e.g. trackIndex 2 in a 10-item playlist is formatted as
                    // 3 of 10.
                    String visibleIndex = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if(textView != null) {
                        textView.setText(visibleIndex);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if(textView != null)
                    textView.setVisibility(View.GONE);

                textView = (TextView) findViewById(R.id.date_text);
                if(date != null && date.length() > 0) {
                    if(textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if(textView != null)
                    textView.setVisibility(View.GONE);

                textView = (TextView) findViewById(R.id.description_text);
                // A null description is replaced by the no_description string; an empty one is
                // shown as empty.
                if(textView != null)
                    textView.setText((desc == null) ? getString(R.string.no_description) : desc);

                textView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artists = "";
                if(artists != null && artists.length() > 0) {
                    if(textView != null)
                        textView.setVisibility(View.VISIBLE);

                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if(artistText != null) {
                        artistText.setText(artists);
                        artistText.setVisibility(View.VISIBLE);
                    }

                } else {
                    //  Get rid of the header and text for the artist list
                    if(textView != null)
                        textView.setVisibility(View.GONE);

                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                //  Show the cache status
                refreshCacheStatus(item.uri);
                // The progress bar stays visible only while the item is downloading.
                if(getCacheStatus(item.uri) != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                //  Seek to the last saved time position
                restoreSavedPosition(item.uri);

                // Item durations are in seconds, so the seek bar maximum is scaled to
                // milliseconds; 1800 s gives a maximum of 1,800,000.
                if(item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if(getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                // Menu items are updated before the playback state is synced, so both reflect the
                // new track.
                updateGotoTrackItem();

                updateMenuItems();

                syncPlaybackState();

                getActivityTitleForAnalytics();
                String message = "Podcast (" + AnalyticsUtils.getActivityName(this, analyticsId) + ")";
            }
        }
    }

    /**
     * Pulls the state from the service, unlike updatePlaybackState which takes a state from a
     * broadcast; a service on another track leaves play showing and blinking off.
     */
    private void syncPlaybackState() {
        if(audioService != null) {
            if(!isPlayingCurrentTrack()) {
                updatePlayButtons(false);
                stopBlinking();
                return;
            }
            updatePlayButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getPlaybackState();
            if(state == AudioService.PlaybackState.Playing) {
                refreshSeekBar();
                stopBlinking();
                // Playing shows the cache status when one is known, e.g. DOWNLOADED, and PLAYING
                // when the cache reports NONE.
                showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));

            } else if(state == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheStatus.PAUSED);

            } else if(state == AudioService.PlaybackState.Stopped) {
                // Stopped resets the time display to zero.
                resetSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));

            } else if(state == AudioService.PlaybackState.Preparing) {
                // Buffering is shown only for a remote item with no local copy, since a cached
                // file needs no network buffering.
                stopBlinking();
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null &&
                            item.isRemote() &&
                            ((cacheService == null) || !cacheService.hasLocalFile(item.uri))) {

                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Applies a state from a STATE_CHANGED broadcast with the same per-state rules as
     * syncPlaybackState, without checking which track the service is on.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updatePlayButtons(state == AudioService.PlaybackState.Playing);

        if(state == AudioService.PlaybackState.Playing) {
            refreshSeekBar();
            stopBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.PLAYING));

        } else if(state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showCacheStatus(CacheStatus.PAUSED);

        } else if(state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheStatus.STOPPED));

        } else if(state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if(playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if(item != null &&
                        item.isRemote() &&
                        ((cacheService == null) || !cacheService.hasLocalFile(item.uri))) {

                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Returns the cache service's status, or defaultStatus when it reports NONE or is unbound;
     * e.g. NONE with PLAYING yields PLAYING, DOWNLOADED stays DOWNLOADED.
     */
    private CacheStatus resolveCacheStatus(String url, CacheStatus defaultStatus) {
        CacheStatus status = CacheStatus.NONE;
        if(cacheService != null)
            status = cacheService.getItemStatus(url);
        if(status == CacheStatus.NONE)
            status = defaultStatus;
        return status;
    }

    /**
     * startService delivers the action; if not yet bound, the same intent binds so the connection
     * callback syncs the UI, otherwise the seek bar is refreshed at once.
     */
    private void startPlayback(Intent svcIntent) {
        startService(svcIntent);

        if(!audioBound) {
            audioBindRequested = true;
            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        } else
            refreshSeekBar();
    }

    private void playWithMode(PlayMode playMode) {
        // Nothing happens for an invalid index or a missing playlist.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            if(audioService != null) {
                // The service receives our playlist and becomes active before the PLAY intent
                // arrives, so the TRACK_INDEX extra refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                //  Start playing the file
                if(item.isLocalFile() || item.isAsset()) {
                    Intent svcIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    svcIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

                    // Playback starts from the seek bar position, and that position is also stored
                    // in the cache service.
                    int pos = getSeekPosition();
                    svcIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", pos);
                    if(cacheService != null)
                        cacheService.setItemPriority(item.uri, pos);

                    // Local and asset items are labelled PLAYING right away, before the service
                    // confirms.
                    showCacheStatus(CacheStatus.PLAYING);
                    startPlayback(svcIntent);
                }

                else if(!item.isLiveStream() && item.isRemote()) {
                    if(cacheService != null) {
                        // A remote, non-live item plays its local copy when one exists, otherwise
                        // it streams or downloads depending on the play mode.
                        boolean isCachedFileLoaded = cacheService.hasLocalFile(item.uri);

                        if(isCachedFileLoaded) {
                            //  Start playing the file
                            Intent svcIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            svcIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                            svcIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

                            int pos = getSeekPosition();
                            svcIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", pos);
                            cacheService.setItemPriority(item.uri, pos);

                            // The label is PLAYING when the service is already on this URL and not
                            // streaming, STREAMING otherwise.
                            showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && !audioService.isStreaming() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                            startPlayback(svcIntent);

                        } else {
                            //  Check the play mode and do the appropriate action
                            if(playMode == PlayMode.STREAM) {
                                //  Start playing the file
                                Intent svcIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                svcIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                                svcIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

                                int pos = getSeekPosition();
                                svcIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", pos);
                                cacheService.setItemPriority(item.uri, pos);

                                // The stream path labels PLAYING only when the service is on this
                                // URL and reports it is playing cached data.
                                showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                startPlayback(svcIntent);

                            } else {
                                // In download mode nothing happens when the item is already
                                // queued, downloading, downloaded or playing.
                                if(canDownload(item.uri)) {
                                    String url = item.uri;
                                    if(url != null && url.length() > 0) {
                                        //  Download the item. Make sure the external storage is available for writing.
                                        if(StorageUtils.isExternalStorageAvailable()) {
                                            int pos = getSeekPosition();
                                            cacheService.setItemPriority(item.uri, pos);

                                            //  The list screen's play PendingIntent plays the item once it is downloaded.
                                            PendingIntent autoPlayIntent = Podcast_1589786940_88800d2a15.buildPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId());
                                            // A false return from startDownload is reported with a
                                            // toast; on success the pending intent plays the item
                                            // once it is downloaded.
                                            if(!cacheService.startDownload(url, false, true, autoPlayIntent))
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();

                                        } else
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts; LocalBroadcastManager delivers them on the
     * main thread, so views are touched directly.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                //  Update the playback button
                String state = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                // A missing PLAYER_TYPE defaults to 0, which never matches this screen's type 2.
                int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");

                //  Only follow the state of this activity's current track
                if(playerType == 2
                        && playlist != null
                        && audioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && audioItem.isSameItem(playlist.getCurrentItem())) {

                    updatePlaybackState(AudioService.PlaybackState.valueOf(state));
                    if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();

                } else {
                    // Any other state broadcast, e.g. one about another track, resets the display
                    // to a stopped look: seek bar at zero, play button, no blinking.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }

            } else if("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry a file URI and apply only to the displayed item, also
                // storing the position in the cache service.
                String file = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                if(isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    if(getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMilliseconds(seekPosition));
                    }

                    if(cacheService != null)
                        cacheService.setItemPriority(file, seekPosition);
                }

            } else if("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
                // When our playlist is active and the service moves on, the screen follows it to
                // the new track.
                int newTrackIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
                if(newTrackIndex != trackIndex && isPlaylistActive())
                    showTrack(newTrackIndex);

            } else if("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                // Errors are shown only while bound, as the ERROR cache status.
                if(audioService != null)
                    showCacheStatus(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Receives cache service broadcasts; most branches act only when the broadcast URI equals the
     * displayed item's URI.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");

                // Either of the two cache files loaded in onServiceConnected and onStart can
                // change what the menu should show.
                if(filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589786940_88800d2a15_cache.dat"))) {
                    updateMenuItems();
                }

            } else if("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

                if(fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUrl())) {

                    updateMenuItems();
                }

            } else if("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if(fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUrl())) {

                    // Finished or already cached: hide the progress bar, refresh the menu and show
                    // DOWNLOADED.
                    hideDownloadProgress();
                    updateMenuItems();

                    showCacheStatus(CacheStatus.DOWNLOADED);

                    if(cacheService != null && playlist != null) {
                        // -1 marks no live position; when this track is playing, its current
                        // position is stored together with the DOWNLOADED status.
                        int pos = -1;
                        if(isPlayingCurrentTrack())
                            pos = audioService.getPosition();

                        if(pos != -1)
                            cacheService.setItemPriorityAndStatus(fromUri, pos, CacheStatus.DOWNLOADED);
                        else
                            cacheService.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }

            } else if("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if(fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUrl())) {

                    //  Update the current item status
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for 4500 ms, then the runnable recomputes the
                    // status from whatever the services report at that moment.
                    if(handler != null)
                        //  Show the "deleted" message for a few seconds before changing the status
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(audioService != null) {
                                    if(audioService.isPlaying())
                                        showCacheStatus(CacheStatus.PLAYING);

                                    else if(audioService.isPaused())
                                        showCacheStatus(CacheStatus.PAUSED);

                                    else if(cacheService != null)
                                        showCacheStatus(cacheService.getItemStatus(getCurrentUrl()));
                                } else if(cacheService != null)
                                    showCacheStatus(cacheService.getItemStatus(getCurrentUrl()));

                                updateMenuItems();
                            }
                        }, 4500);

                    //  Inform the user that the downloaded file has been deleted.
                    Toast.makeText(Podcast_1589786940_88800d2a15_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if(fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUrl())) {

                    // A cancelled download shows CANCELLED and updates the menu, which may bring
                    // the download item back.
                    showCacheStatus(CacheStatus.CANCELLED);

                    updateMenuItems();
                }

            } else if("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if(fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUrl())) {

                    // A non-empty error message is shown in the error_message format; otherwise
                    // the generic ERROR label is used.
                    String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        showCacheStatus(CacheStatus.ERROR);

                    updateMenuItems();
                }

            } else if("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries its URI under the FILE extra, not FROM_URI like the other
                // cache broadcasts.
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                if(fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUrl())) {

                    String statusName = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
                    if(statusName != null) {
                        // The status name is turned back into the enum value for display and menu
                        // updates.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        showCacheStatus(status);

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives file downloader broadcasts for progress, cancellation and errors of the displayed
     * item.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if(fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUrl())) {

                    long progressBytes = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
                    // With a known total size both sizes are shown and the progress bar is filled;
                    // with an unknown total only the downloaded size is shown.
                    if(totalBytes > 0) {
                        //  Show the progress status
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through TimeFormatter.toProgressValue to become int
                        // values for the ProgressBar.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);
                        if(downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

                        if(downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // The bar hides itself once progress reaches the total.
                            downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
                        }

                    } else {
                        //  Show only the current progress
                        setStatusMessage(TimeFormatter.formatDownloadedSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if(fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUrl())) {

                    // Cancelled downloads show CANCELLED and hide the progress bar.
                    showCacheStatus(CacheStatus.CANCELLED);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            } else if("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if(fromUri != null
                        && fromUri.length() > 0
                        && fromUri.equals(getCurrentUrl())) {

                    String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");

                    // Error text comes from the broadcast when present, otherwise the generic
                    // ERROR label.
                    if(message != null && message.length() > 0)
                        setStatusMessage(context.getString(R.string.error_message, message));
                    else
                        showCacheStatus(CacheStatus.ERROR);

                    hideDownloadProgress();

                    updateMenuItems();
                }
            }
        }

    }
}
