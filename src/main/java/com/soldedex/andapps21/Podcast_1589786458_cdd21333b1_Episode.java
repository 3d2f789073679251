/*
 * Shows one podcast episode from a shared playlist, with its title, position in the list, relative
 * date and description, and lets the user play, pause, seek, download, cancel or delete it.
 * Playback goes through a bound AudioService and caching goes through a bound AudioCacheService;
 * both connect asynchronously, so every use first checks the field for null. The pair playlist and
 * trackIndex picks the episode, and getCurrentFileName turns them into the uri that keys cache
 * lookups and filters local broadcasts from the player, downloader and cache. onStart binds the
 * services and registers the three receivers, and onStop undoes all of it, so the screen only
 * reacts to broadcasts while it is started.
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

import com.soldedex.andapps21.AudioService.PlaybackState;
import com.soldedex.andapps21.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Episode detail activity for player type 2. Episode lists elsewhere use the same value for the
 * podcast player when they talk to AudioService and read its broadcasts.
 */
public class Podcast_1589786458_cdd21333b1_Episode extends AndromoActivity
{

    private TextView       timeCurrent;
    private TextView       timeTotal;
    private TextView       statusText;
    private SeekBar        seekBar;
    private ImageButton    playButton;
    private ImageButton    pauseButton;
    private View           controlsView;
    private ProgressBar    downloadProgress;
    private LocalBroadcastManager broadcastManager;
    /**
     * Phase of the pause blink. The blink runnable reads it to show or hide the current time, then
     * flips it, so the label alternates on every tick.
     */
    private boolean        blinkVisible;
    /**
     * serviceBound is true only after onServiceConnected got a live AudioService. bindRequested is
     * true from the moment bindService is called, so together they say whether onStop must unbind.
     */
    private boolean        serviceBound;
    private boolean        bindRequested;
    /**
     * cacheBound and cacheStarted mirror the audio flags for AudioCacheService. cacheStarted is
     * set when the service is started and bound in onStart, and cacheBound once the connection
     * arrives.
     */
    private boolean        cacheBound;
    private boolean        cacheStarted;
    /**
     * Background color from the toolbar swatch. It is also painted behind the controls and the
     * episode header so they match the toolbar.
     */
    private int            toolbarColor;
    private AudioService   audioService;
    private AudioCacheService cacheService;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioServiceReceiver   audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private final Handler  handler = new Handler();
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelItem;
    private MenuItem deleteItem;
    private Playlist playlist;
    /**
     * Static, so it is shared by every instance of this screen. When false, the download, cancel
     * and delete menu items are hidden and the context menu offers no download.
     */
    private static boolean allowDownload = true;

    /**
     * Analytics activity id for this podcast. It is filled in once in onCreate and used to build
     * the analytics name in showTrack.
     */
    int analyticsId = -1;
    /**
     * Index in playlist of the episode on screen. -1 means none shown yet. showTrack sets it only
     * for an index whose item exists, and onSaveInstanceState keeps it across recreation.
     */
    private int            trackIndex = -1;
    /**
     * When true the share item is pinned to the toolbar with its own icon. When false it is
     * removed from the options menu.
     */
    private boolean        showShare = true;
    /**
     * Whether Play streams a remote episode that is not cached or downloads it first. The default
     * holds until onStart reads the user's preference.
     */
    private PlayMode       playMode = PlayMode.STREAM;
    private static ParentChecker helper = new ParentChecker();
    /**
     * Last color applied to the play and pause icons and the time, status, track and date labels.
     * applyThemeColor overwrites it, and it keeps its earlier value when no toolbar theme
     * attribute is found.
     */
    private int themeColor = -0x20000001;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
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
    
    /**
     * Builds the screen once. It inflates the episode controls into the stub, wires the play and
     * pause buttons and the surrounding button area to their listeners and to the context menu,
     * restores the saved track index, loads the content ad and tints the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1589786458_cdd21333b1_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is swapped for the episode controls layout. If inflation yields no view,
            // the stub is hidden so no empty gap is left.
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View control = stub.inflate();
            if (control == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The lookup only runs when the field is null. setPlayingControls repeats the same lazy
        // lookup, so buttons that are still missing here can be picked up later.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (controlsView == null) controlsView = findViewById(R.id.buttons);
        if (controlsView != null) registerForContextMenu(controlsView);
        
        // analyticsId is looked up once per instance; -1 means not looked up yet.
        if (analyticsId == -1) analyticsId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1589786458_cdd21333b1");
        
        // The saved "Track" value is restored here, and onStart then shows it in preference to the
        // launching intent's TRACK_INDEX. This keeps a recreated screen on the episode the user
        // was viewing.
        if (savedInstanceState != null)
        {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1589786458_cdd21333b1_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        
        // Makes the hardware volume keys change the music stream while this screen is in front,
        // not the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyThemeColor read the text color from the toolbar theme. The swatch
        // callback later repaints with its own color.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }
    
    /**
     * Receives the toolbar colors. A background of 0xFFFFFFFF is not copied to the controls and
     * header, which keep their layout background. The text color is always applied, and if it is
     * -1 applyThemeColor falls back to the toolbar theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != 0xFFFFFFFF)
        {
            toolbarColor = bgColor;
            
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
            
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null)
            {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColor(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the index is saved. The playlist itself is fetched again from the playlist manager
        // in onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    
    /**
     * Runs on every return to the foreground. It picks the playlist and episode, rereads the play
     * mode, binds both services and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        // An existing playlist is kept. It may be the service's own instance, adopted in
        // onServiceConnected, and replacing it would break that sharing.
        if (playlist == null) playlist = Podcast_1589786458_cdd21333b1_PlaylistManager.getCurrentPlaylist();
        
        if (playlist != null)
        {
            int index = -1;
            // A restored or already shown trackIndex wins over the intent. The intent's
            // TRACK_INDEX is used only while nothing has been shown yet, and an extra of -1 shows
            // nothing.
            if (trackIndex != -1)
            {
                index = trackIndex;
                showTrack(index);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) showTrack(index);
                }
            }
        }
        
        // Reread on every start, so a change made on the preferences screen applies as soon as the
        // user comes back.
        playMode = PodcastPreferences.getPlayMode(this);
        
        if (!serviceBound && !bindRequested)
        {
            // bindRequested is set before bindService returns, so a second onStart cannot issue
            // another bind while the connection is still pending. onStop unbinds and clears it
            // whether or not the bind has completed.
            bindRequested = true;
            Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is started before it is bound. As a started service it keeps running,
        // and keeps downloading, after onStop unbinds it.
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1589786458_cdd21333b1_cache.dat");
        }
        
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, so each start registers it exactly once.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        
        if (cacheReceiver == null)
        {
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
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Usually audioService is still null here, so this only finds the seek bar. The full sync
        // happens when onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onPause()
    {
        super.onPause();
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

    /**
     * Releases what onStart took. The cache state is saved first, while cacheService may still be
     * set. Both unbinds run even if the connection never arrived, because bindService was already
     * called.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        AudioCacheService.requestSave(this, cacheService);
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing these views forces a fresh findViewById later. It also makes progressUpdater
        // return at its first check, which ends the once-a-second polling while the screen is
        // stopped.
        statusText = null;
        seekBar = null;
    }
    
    @Override
    public void onBackPressed()
    {
        // finish is called before the default back handling, so the activity closes even if the
        // base class would do something else on back.
        finish();
        super.onBackPressed();
    }

    /**
     * A new intent for a running screen. setIntent makes later onStart calls read the new
     * TRACK_INDEX. The current playlist is kept when the manager has none, and an index of -1
     * leaves the shown episode unchanged.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        if (intent != null)
        {
            setIntent(intent);
            Playlist managerPlaylist = Podcast_1589786458_cdd21333b1_PlaylistManager.getCurrentPlaylist();
            if (managerPlaylist != null) playlist = managerPlaylist;
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) showTrack(index);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These items are kept so updateMenuItems and updateGotoItem can change their visibility
        // later without waiting for a menu rebuild.
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare)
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
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                    {
                        showTrack(currentIndex);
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
                
            // Builds the share text as title, optional details in brackets, then the uri. For
            // example, title "Ep 5", artist "Ann", no album and a date that parses gives "Ep 5
            // (Ann, <short date>) <uri>". A date that cannot be parsed is left out. Without a
            // playlist the activity title is shared, and with a playlist but no item at trackIndex
            // the message is empty.
            case R.id.share:
                String trackMessage = "";
                String message = getTitle().toString();
                
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        String title = track.title;
                        String author = track.artist;
                        String album = track.album;
                        String pubDate = track.date;
                        boolean addAuthor = (author != null && author.length() > 0);
                        boolean addAlbum = (album != null && album.length() > 0);
                        boolean addPubDate = (pubDate != null && pubDate.length() > 0);
                        if (addAuthor || addAlbum || addPubDate)
                        {
                            String details = title + " (";
                            Date date;
                            if (addAuthor)
                            {
                                details += author;
                                if (addAlbum) details += ", " + album;
                                if (addPubDate)
                                {
                                    date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (addAlbum)
                            {
                                details += album;
                                if (addPubDate)
                                {
                                    date = DateParser.parse(pubDate);
                                    if (date != null)
                                    {
                                        details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (addPubDate)
                            {
                                date = DateParser.parse(pubDate);
                                if (date != null)
                                {
                                    details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title = details + ")";
                        }

                        trackMessage = title + " " + track.uri;
                    }
                    message = trackMessage;
                }
        
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is put into the listening_to string resource and offered to any app
                // that accepts plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(intent);
                return true;
                
            // isPlaylistActive guarantees audioService is set. Position 0 is stored for the
            // playlist's current item, meaning the one being played, which may differ from the
            // episode on screen. The bar and time are reset only when this screen shows that item.
            case R.id.rewind:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setItemPriority(currentItem.uri, 0);
                        }
                    }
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
                if (isPlaylistActive())
                {
                    // Stop is sent as a service command, not a direct call, so the service handles
                    // it through its own start path.
                    intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
                
            // With a bound cache service the download is requested directly. Otherwise a DOWNLOAD
            // command with the episode uri and AUTOPLAY false is sent, which also starts the
            // service if it is not running.
            case R.id.download:
                if (cacheService != null)
                {
                    cacheService.downloadAudio(getCurrentFileName(), false);
                }
                else
                {
                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
                
            case R.id.delete:
                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentFileName());
                }
                else
                {
                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
                
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Works out item visibility every time the menu is shown. Go to current track appears only
     * when the service plays this playlist at a different index than the one shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (gotoItem != null)
        {
            boolean visible = false;

            if (playlist != null && audioService != null)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (sameList && currentIndex != -1 && currentIndex != trackIndex)
                {
                    visible = true;
                }
            }
            
            gotoItem.setVisible(visible);
        }
        
        // Download needs a remote item with no local file and a status that allows download.
        // Cancel needs the same remote, not-local case with a QUEUED or DOWNLOADING status. Delete
        // needs a remote item that has a local file.
        if (allowDownload && cacheService != null && playlist != null)
        {
            String currentFileName = getCurrentFileName();
            boolean showDownload = false;
            
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                if (item.isRemote() && !cacheService.hasLocalFile(currentFileName))
                {
                    showDownload = true;
                }
            }
            
            // Download and cancel are also hidden when the track is already local, because those
            // flags are combined with showDownload.
            if (downloadItem != null) downloadItem.setVisible(showDownload && isDownloadAllowed(currentFileName));
            if (cancelItem != null) cancelItem.setVisible(showDownload && isQueuedOrDownloading(currentFileName));
            if (deleteItem != null) deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFileName()));
        }
        else
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelItem != null) cancelItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the long-press menu for the play, pause and button views. Without both a cache
     * service and a playlist the menu has only its title.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if (cacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            
            // A remote episode not on disk gets the download, cancel and stream choices. Pause and
            // stop show up only when the service is on this episode.
            if (item != null && item.isRemote() && !cacheService.hasLocalFile(getCurrentFileName()))
            {
                // This track is not yet downloaded, so offer a download option:
                if (allowDownload && isDownloadAllowed(getCurrentFileName()))
                {
                    addMenuItem(menu, contextMenuDownloadAndPlayItem, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, contextMenuDownloadItem, R.string.audio_context_menu_download);
                }
                
                if (isQueuedOrDownloading(getCurrentFileName()))
                {
                    addMenuItem(menu, contextMenuCancelItem, R.string.audio_context_menu_cancel_download);
                }
                
                // Streaming is offered only while the track is not already streaming, downloading, downloaded or playing:
                boolean allowStream = false;
                String fileName = getCurrentFileName();
                if (cacheService != null)
                {
                    CacheStatus status = cacheService.getItemStatus(fileName);
                    // Example: a status of QUEUED, NONE or CANCELLED offers streaming. STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED does not.
                    if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                            && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
                    {
                        allowStream = true;
                    }
                }
                if (allowStream)
                {
                    addMenuItem(menu, contextMenuStreamItem, R.string.audio_context_menu_stream);
                }
                
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, contextMenuPauseItem, R.string.audio_context_menu_pause);
                }
    
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, contextMenuStopItem, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                // With no audio service isCurrentTrackPlaying is false, so this test is true and
                // Play is always offered in this branch.
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(menu, contextMenuPlayItem, R.string.audio_context_menu_play);
                }
            }
            else
            {
                // Offer the user options when this track is currently playing or ready for playing:
                if (!isCurrentTrackPlaying() || !audioService.isPlaying())
                {
                    addMenuItem(menu, contextMenuPlayItem, R.string.audio_context_menu_play);
                }
                
                if (isCurrentTrackPlaying() && audioService.isPlaying())
                {
                    addMenuItem(menu, contextMenuPauseItem, R.string.audio_context_menu_pause);
                }
                
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, contextMenuStopItem, R.string.audio_context_menu_stop);
                }
            }
            
            // Rewind depends only on the bar's progress. An episode that is not playing can offer
            // it when its saved cache position was restored onto the bar.
            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, contextMenuRewindItem, R.string.audio_context_menu_rewind);
                }
            }
            
            if (cacheService.hasLocalFile(getCurrentFileName()))
            {
                // Offer to delete the audio file from the cache:
                addMenuItem(menu, contextMenuDeleteItem, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        switch (item.getItemId())
        {
            // Download and play. A fresh request code from IdGenerator keeps this PendingIntent
            // apart from earlier ones for other episodes. The cache service fires it when the
            // download ends, which starts playback of this episode.
            case contextMenuDownloadAndPlayItem:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = Podcast_1589786458_cdd21333b1.buildPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (cacheService != null)
                        {
                            cacheService.startDownload(getCurrentFileName(), false, true, playIntent);
                        }
                        else
                        {
                            intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Plain download without autoplay. It is a direct call when bound, otherwise a
            // DOWNLOAD command to the cache service.
            case contextMenuDownloadItem:
                if (cacheService != null)
                {
                    cacheService.downloadAudio(getCurrentFileName(), false);
                    return true;
                }
                intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
                intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                startService(intent);
                return true;

            case contextMenuCancelItem:
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;

            // Stream always uses STREAM mode whatever the preference. Play uses the preferred
            // playMode.
            case contextMenuStreamItem:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case contextMenuPlayItem:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;

            // Pause is acted on only when the service is on this episode, so a long press on
            // another episode cannot pause unrelated playback.
            case contextMenuPauseItem:
                if (isCurrentTrackPlaying())
                {
                    pausePlayback();
                }
                return true;

            case contextMenuStopItem:
                if (isPlaylistActive())
                {
                    intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Same steps as the toolbar rewind: seek the service to 0, store 0 as the playing
            // item's position, and reset the bar only if this episode is the one playing.
            case contextMenuRewindItem:
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setItemPriority(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            // Delete the cached file, either directly or through a DELETE command when the cache
            // service is not bound. The DELETED broadcast then updates the status text and menu.
            case contextMenuDeleteItem:
                if (cacheService != null)
                {
                    cacheService.deleteItem(getCurrentFileName());
                    return true;
                }
                intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
                startService(intent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1589786458_cdd21333b1_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Adds an entry in group 0 at order 0 unless one with that id exists. This lets the branches
     * above request the same item more than once without duplicates.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int textId)
    {
        if (menu.findItem(itemId) == null)
        {
            menu.add(0, itemId, 0, textId);
        }
    }

    /**
     * Finds the seek bar lazily. It returns null when the layout has none, and callers then skip
     * their seek bar work.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * Saved start position for playback, in the same milliseconds the bar uses. It is 0 when there
     * is no seek bar.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Prefers the cache's own status for the file over the playback-based fallback. Example: a
     * downloaded episode that starts playing reports DOWNLOADED, not PLAYING. With no cache
     * service, or a status of NONE, the fallback is returned.
     */
    private CacheStatus resolveCacheState(String fileName, CacheStatus fallbackStatus)
    {
        CacheStatus status = CacheStatus.NONE;
        if (cacheService != null) status = cacheService.getItemStatus(fileName);
        if (status != CacheStatus.NONE) return status;
        return fallbackStatus;
    }
    
    /**
     * Shows the status label for a cache status. STOPPED and READY clear the text instead, so an
     * idle episode shows no status.
     */
    private void setStatusText(CacheStatus status)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusText != null)
        {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                statusText.setText("");
            }
            else
            {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    
    /**
     * True only for a non-empty name equal to the shown episode's uri. Broadcasts without a file
     * name therefore never match, even when no episode is shown.
     */
    private boolean isCurrentFile(String fileName)
    {
        if (fileName == null || fileName.length() <= 0) return false;
        return fileName.equals(getCurrentFileName());
    }
    
    
    
    /**
     * One instance of each listener is shared by the buttons and the controls area.
     * setPlayingControls swaps which one the controls area uses.
     */
    private PlayClickListener   playClickListener   = new PlayClickListener();
    private PauseClickListener  pauseClickListener  = new PauseClickListener();

    final class PlayClickListener implements View.OnClickListener
    {
        private PlayClickListener()
        {
        }

        @Override
        public final void onClick(View v)
        {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        private PauseClickListener()
        {
        }

        @Override
        public final void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Receives the AudioService through its binder's reference. If the reference is already gone,
     * serviceBound stays false and nothing else happens.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;

            updateSeekBar();
            
            if (playlist != null)
            {
                // Hand our playlist to the service unless it already has this list or is busy with another one:
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean assignNewList = true;
                // Example: the service holds the same playlist, so its instance is adopted and our
                // state reads the service's current index. If it holds another list that is
                // preparing, playing or paused, that list is left alone. An empty or stopped list
                // is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Same list: use the service's instance
                        assignNewList = false;
                        playlist = servicePlaylist;
                    }
                    else if (servicePlaylist.playbackState == PlaybackState.Preparing || servicePlaylist.playbackState == PlaybackState.Playing || servicePlaylist.playbackState == PlaybackState.Paused)
                    {
                        // Another list is active, leave it alone
                        assignNewList = false;
                    }
                }
                
                if (assignNewList)
                {
                    audioService.setPlaylist(playlist);
                    // Podcast player type
                    audioService.playerType = 2;
                }
                
                // The goto and download items depend on the service's playlist, so the menu is
                // rebuilt now that the service is known.
                supportInvalidateOptionsMenu();
                
                if (audioService != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    // When the service is paused on this very episode the time starts blinking
                    // right away. Otherwise the screen would look paused only after the next state
                    // broadcast.
                    if (currentIndex == trackIndex)
                    {
                        if (audioService.playbackState == PlaybackState.Paused)
                        {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameItem(audioService.getCurrentItem()))
                            {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else
            {
                // No list of our own: adopt the service's podcast list if it belongs to this podcast
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    if (servicePlaylist.size() > 0)
                    {
                        // Only a podcast player list can be adopted. Its current index becomes the
                        // shown episode, which helps when the screen was opened without a playlist
                        // of its own.
                        if (audioService.getPlayerType() == 2)
                        {
                            String className = Podcast_1589786458_cdd21333b1_Episode.this.getClass().getName();
                            // The service's list is adopted only when its ownerClassName equals this
                            // activity's class name, or when this class name contains its
                            // classNameFragment.
                            if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.classNameFragment))
                            {
                                playlist = servicePlaylist;
                                int index = playlist.getCurrentIndex();
                                showTrack(index);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The service died or was killed. Clearing the reference makes every later access take
            // its null path until a new bind connects.
            serviceBound = false;
            audioService = null;
        }
    };
    
    /**
     * Receives the cache service, selects the shared cache file, preloads this podcast's cache
     * file and then refreshes the status, saved position and menu items for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Set even when the reference is null, so onStop still unbinds. A null service only
            // skips the setup below.
            cacheBound = true;
            if (cacheService != null)
            {
                cacheService.switchCurrentFile("audio_cache.dat");
                cacheService.preloadCache("Podcast_1589786458_cdd21333b1_cache.dat");
                
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        refreshCacheStatus(item.uri);
                        boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        // The saved position is shown only when the audio service is not on this
                        // episode. Otherwise the live position from updateSeekBar would be
                        // overwritten with an older stored value.
                        if (!isCurrentTrack)
                        {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheService = null;
        }
    };
    
    /**
     * Writes a cache status for a file. When the service is on this episode, the live playback
     * position is stored with it, so a later resume starts there.
     */
    private void saveCacheStatus(String fileName, CacheStatus status)
    {
        if (fileName != null)
        {
            if (cacheService != null && playlist != null)
            {
                // A position of -1 means the audio service is not on this track. In that case only
                // the status is written, and the stored position is left as it was.
                int position = -1;
                if (isCurrentTrackPlaying())
                {
                    position = audioService.getPosition();
                }
                if (position != -1)
                {
                    cacheService.setItemPriorityAndStatus(fileName, position, status);
                }
                else
                {
                    cacheService.setItemStatus(fileName, status);
                }
            }
        }
    }
    
    /**
     * Follows the file downloader for the shown episode only. Example: 5 MB of an unknown total
     * (0) gives the "downloading x" text with no bar, while 5 of 20 MB gives "x of y" and a bar at
     * one quarter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        long downloadProgress = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
                        long downloadTotal = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
                        if (downloadTotal > 0)
                        {
                            String text = TimeFormatter.formatDownloadProgress(context, downloadProgress, downloadTotal, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(text);
                            updateDownloadProgress(TimeFormatter.toProgressValue(downloadProgress), TimeFormatter.toProgressValue(downloadTotal));
                        }
                        else
                        {
                            String text = TimeFormatter.formatDownloadedSize(context, downloadProgress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(text);
                        }
    
                        updateMenuItems();
                    }
                }
            }
            else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        // A cancelled or failed download hides the bar and rebuilds the menu so
                        // Download is offered again.
                        setStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        }
                        else
                        {
                            setStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    
    /**
     * Reacts to player broadcasts. A state change counts only when it comes from the podcast
     * player type (2), the playlist's current index is the shown one and the item matches. Any
     * other state change resets this screen to a stopped look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                
                AudioItem item = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
                
                if (playerType == 2 && playlist != null && item != null)
                {
                    int playlistIndex = playlist.getCurrentIndex();
                    if (playlistIndex == trackIndex)
                    {
                        AudioItem listItem = playlist.getCurrentItem();
                        if (item.isSameItem(listItem))
                        {
                            // PlaybackState.valueOf needs the STATE extra to be the exact name of
                            // a constant. A missing or unknown name throws here.
                            onPlaybackStateChanged(PlaybackState.valueOf(state));
                            if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                            {
                                updateGotoItem();
                            }
                            return;
                        }
                    }
                }
                
                // The state belongs to another player, list or episode. This screen clears its
                // progress, shows Play and stops blinking.
                resetProgress();
                setPlayingControls(false);
                stopBlinking();
            }
            else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action))
            {
                String file = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                if (isCurrentFile(file))
                {
                    // The position is in milliseconds, like the bar's max. It is also stored as
                    // the item's cache priority, which restoreCachedProgress and updateSeekBar
                    // later read back as the saved position.
                    int seekTo = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(seekTo);
                        setCurrentTime(TimeFormatter.formatMilliseconds(seekTo));
                    }
    
                    if (cacheService != null)
                    {
                        cacheService.setItemPriority(file, seekTo);
                    }
                }
            }
            else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {

            }
            else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action))
            {
                int position = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
                
                // The screen follows the service to its new track only when both share the
                // playlist. Otherwise it stays on the episode the user opened.
                if (position != trackIndex && isPlaylistActive())
                {
                    // The current track in the audio service has changed:
                    showTrack(position);
                }
            }
            else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action))
            {
                // The error status is shown only while a service is bound. It is not tied to the
                // shown episode.
                if (audioService != null)
                {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Sends a command to the audio service and binds if not bound yet. Starting it first keeps
     * playback going after this screen unbinds in onStop. When it is already bound, the seek bar
     * is synced right away, since no connection callback will come.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateSeekBar();
        }
    }

    
    /**
     * Reacts to cache service broadcasts. Except for LOADED, which concerns whole cache files,
     * each action is acted on only when its file is the shown episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheFile = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                if (cacheFile != null)
                {
                    // Only the shared cache file and this podcast's own file are of interest,
                    // because those are the two selected in the connection callback.
                    if (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast_1589786458_cdd21333b1_cache.dat"))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheStatus.DOWNLOADED);
                        // The DOWNLOADED status is also written back. When the service is on this
                        // episode, its position is saved with it.
                        saveCacheStatus(fromUri, CacheStatus.DOWNLOADED);
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        
                        // Replace the "deleted" message with the current status after a short delay:
                        if (handler != null)
                        {
                            // After 4.5 seconds the status shows playing or paused from the
                            // service, else the cache status. If both services are gone by then,
                            // for example after onStop, only the menu refresh runs.
                            handler.postDelayed(new Runnable()
                            {
                                public @Override void run()
                                {
                                    if (audioService != null)
                                    {
                                        if (audioService.isPlaying())
                                        {
                                            setStatusText(CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused())
                                        {
                                            setStatusText(CacheStatus.PAUSED);
                                        }
                                        else
                                        {
                                            if (cacheService != null)
                                            {
                                                setStatusText(cacheService.getItemStatus(getCurrentFileName()));
                                            }
                                        }
                                   }
                                   else
                                   {
                                        if (cacheService != null)
                                        {
                                            setStatusText(cacheService.getItemStatus(getCurrentFileName()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1589786458_cdd21333b1_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        setStatusText(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (fromUri.equals(getCurrentFileName()))
                    {
                        String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0)
                        {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        }
                        else
                        {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                if (file != null && file.length() > 0)
                {
                    if (file.equals(getCurrentFileName()))
                    {
                        String status = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
                        if (status != null)
                        {
                            // CacheStatus.valueOf must get the exact constant name, or it throws.
                            CacheStatus newStatus = CacheStatus.valueOf(status);
                            setStatusText(newStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Uri of the shown episode. It is the key for every cache call and for matching broadcasts. It
     * is empty when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
            {
                return track.uri;
            }
        }
        return "";
    }
    
    /**
     * Download is allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and
     * never without a cache service. Example: PAUSED, STREAMING or CANCELLED allow it.
     */
    private boolean isDownloadAllowed(String fileName)
    {
        if (cacheService == null) return false;
        CacheStatus status = cacheService.getItemStatus(fileName);
        
        // No download while the file is queued, downloading, downloaded or playing:
        if (status == CacheStatus.QUEUED) return false;
        if (status == CacheStatus.DOWNLOADING) return false;
        if (status == CacheStatus.DOWNLOADED) return false;
        if (status == CacheStatus.PLAYING) return false;
        return true;
    }

    private boolean isQueuedOrDownloading(String fileName)
    {
        if (cacheService == null) return false;
        CacheStatus status = cacheService.getItemStatus(fileName);
        if (status == CacheStatus.QUEUED) return true;
        if (status == CacheStatus.DOWNLOADING) return true;
        return false;
    }
    
    /**
     * Narrower than isQueuedOrDownloading. updateMenuItems uses it for the cancel item, while
     * onPrepareOptionsMenu and the context menu also count QUEUED.
     */
    private boolean isDownloading(String fileName)
    {
        if (cacheService == null) return false;
        CacheStatus status = cacheService.getItemStatus(fileName);
        if (status == CacheStatus.DOWNLOADING) return true;
        return false;
    }
    
    /**
     * True when the service's playlist is ours, whatever track it is on. This is the check before
     * seeking or stopping the service.
     */
    private boolean isPlaylistActive()
    {
        if (audioService == null || playlist == null) return false;
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares only the playlist's current index with trackIndex. It does not check that the
     * service holds this playlist.
     */
    private boolean isCurrentTrack()
    {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True only when the service holds our playlist and its current track index is the shown one.
     * Most playback controls on this screen are gated by this check.
     */
    private boolean isCurrentTrackPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }
    
    private CacheStatus getCacheStatus(String fileName)
    {
        if (cacheService != null)
        {
            return cacheService.getItemStatus(fileName);
        }
        return CacheStatus.NONE;
    }
    
    /**
     * Shows the episode at index. An index with no item returns before trackIndex changes, so -1
     * or an out-of-range value keeps the current episode.
     */
    private void showTrack(int index)
    {
        if (playlist == null) return;
        
        AudioItem track = playlist.getItem(index);
        if (track == null) return;
        trackIndex = index;
        
        String title = track.title;
        String description = track.description;
        String date = "";
        if (track.date != null && track.date.length() > 0)
        {
            Date parsedDate = DateParser.parse(track.date);
            Date now = new Date();
            if (parsedDate != null)
            {
                // A parsable date is shown relative to now in minute steps, such as an abbreviated
                // "5 days ago". A date that does not parse is shown as its raw text.
                CharSequence elapsedTime = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                date = elapsedTime.toString();
            }
            else
            {
                date = track.date;
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
        {
            titleText.setText(title);
        }
        
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null)
        {
            // Shown one-based. Example: trackIndex 2 in a 12-item list gives "3 of 12".
            String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null)
            {
                trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (trackText != null) trackText.setVisibility(View.GONE);
        }
        
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (dateText != null)
            {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateText != null) dateText.setVisibility(View.GONE);
        }
        
        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null)
        {
            descriptionText.setText(description != null ? description : getString(R.string.no_description));
        }

        String artist = "";
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() > 0)
        {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
        }
        
        // First the cache status and the bar are updated, then the saved position is restored.
        // syncWithService runs afterwards, so the live service state wins over these cached values
        // when the service is on this episode.
        refreshCacheStatus(track.uri);
        if (getCacheStatus(track.uri) != CacheStatus.DOWNLOADING)
        {
            hideDownloadProgress();
        }
        restoreCachedProgress(track.uri);
        
        if (track.duration > 0)
        {
            String totalTime = TimeFormatter.formatSeconds(track.duration);
            setTotalTime(totalTime);
            if (getSeekBar() != null)
            {
                // The duration is in seconds while the bar and positions use milliseconds.
                // Example: 1800 seconds gives a max of 1,800,000.
                seekBar.setMax(track.duration * 1000);
            }
        }
  
        updateGotoItem();
        updateMenuItems();
        syncWithService();
        
        getActivityTitleForAnalytics();
        
        StringBuilder sb = new StringBuilder();
        sb.append("Podcast (");
        sb.append(AnalyticsUtils.getActivityName(this, analyticsId));
        sb.append(")");
    }

    private void refreshCacheStatus(String fileName)
    {
        if (cacheService != null)
        {
            CacheStatus currentStatus = cacheService.getItemStatus(fileName);
            setStatusText(currentStatus);
        }
    }
    
    /**
     * Shows Pause while playing and Play otherwise. A tap on the whole controls area runs the
     * action that matches the button shown.
     */
    private void setPlayingControls(boolean playing)
    {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (controlsView == null) controlsView = findViewById(R.id.buttons);
        if (controlsView != null) controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Applies a playback state of the shown episode to the controls, the blink and the status
     * label.
     */
    private void onPlaybackStateChanged(PlaybackState state)
    {
        boolean playing = (state == PlaybackState.Playing);
        CacheStatus newStatus;
        
        setPlayingControls(playing);
        
        if (state == PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlinking();
            newStatus = resolveCacheState(getCurrentFileName(), CacheStatus.PLAYING);
        }
        else if (state == PlaybackState.Paused)
        {
            startBlinking();
            newStatus = CacheStatus.PAUSED;
        }
        else if (state == PlaybackState.Stopped)
        {
            resetProgress();
            stopBlinking();
            newStatus = resolveCacheState(getCurrentFileName(), CacheStatus.STOPPED);
        }
        else
        {
            // Preparing shows "buffering" only for a remote episode with no local copy. Other
            // states change neither the label nor the controls beyond the buttons.
            if (state == PlaybackState.Preparing)
            {
                stopBlinking();
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (cacheService == null || !cacheService.hasLocalFile(currentItem.uri))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
            return; // Other states leave the status text alone
        }
        
        setStatusText(newStatus);
    }

    /**
     * Go to current track is offered when the service plays our playlist at a different index. The
     * menu is rebuilt only when this changes the visibility.
     */
    private void updateGotoItem()
    {
        if (gotoItem != null)
        {
            boolean visible = gotoItem.isVisible();
            boolean visibleNew = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (visible != visibleNew)
            {
                gotoItem.setVisible(visibleNew);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Starts the pause blink. stopBlinking also makes the time visible again, so a stop in the
     * middle of a blink never leaves it hidden.
     */
    private void startBlinking()
    {
        if (blinkTimer != null) blinkTimer.start();
    }

    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrent != null)
        {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public @Override void run()
        {
            if (timeCurrent != null)
            {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service position once a second while playing. Each run posts the next one only
     * while the service is still playing, so pausing or stopping ends the loop after its final
     * update.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public @Override void run()
        {
            if (seekBar == null || audioService == null) return;
            if (!audioService.isPlaying() && !audioService.isPaused()) return;

            // Other episodes keep their bar untouched. Only the scheduling below still runs for
            // them.
            boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrack)
            {
                int position = audioService.getPosition();
                
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMilliseconds(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            
            if (audioService.isPlaying())
            {
                // Keep polling once a second while playing
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Pulls the state from the service directly, while onPlaybackStateChanged reacts to a
     * broadcast state. Both apply the same mapping, so a change to one should be copied to the
     * other.
     */
    private void syncWithService()
    {
        if (audioService == null) return;
        if (!isCurrentTrackPlaying())
        {
            setPlayingControls(false);
            stopBlinking();
            return;
        }

        setPlayingControls(audioService.isPlaying());
        PlaybackState state = audioService.getPlaybackState();
        CacheStatus newStatus;

        if (state == PlaybackState.Playing)
        {
            updateSeekBar();
            stopBlinking();
            newStatus = resolveCacheState(getCurrentFileName(), CacheStatus.PLAYING);
        }
        else if (state == PlaybackState.Paused)
        {
            startBlinking();
            newStatus = CacheStatus.PAUSED;
        }
        else if (state == PlaybackState.Stopped)
        {
            resetProgress();
            stopBlinking();
            newStatus = resolveCacheState(getCurrentFileName(), CacheStatus.STOPPED);
        }
        else
        {
            if (state == PlaybackState.Preparing)
            {
                stopBlinking();
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isRemote() && (cacheService == null || !cacheService.hasLocalFile(currentItem.uri)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }

        setStatusText(newStatus);
    }

    /**
     * Sets the bar and the current time back to zero. The total time is left as it was.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Always looks the seek bar up again, because onStop clears it. A prepared service on this
     * episode sets the bar's max, position and total from the service. Otherwise the bar shows the
     * position stored in the cache.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
        {
            return;
        }

        boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
        String currentTime = "0:00";
        
        boolean isReady = false;
        if (audioService.isPrepared())
        {
            if (isCurrentTrack) isReady = true;
        }
        
        if (isReady == true)
        {
            seekBar.setMax(audioService.getDuration());
            
            int position = audioService.getPosition();
            if (position > 0)
            {
               seekBar.setProgress(position);
               currentTime = TimeFormatter.formatMilliseconds(position);
            }
            else
            {
               seekBar.setProgress(0);
               currentTime = "0:00";
            }
    
            setCurrentTime(currentTime);
            int duration = audioService.getDuration();
            if (duration > 0)
            {
                setTotalTime(TimeFormatter.formatMilliseconds(duration));
            }
            else
            {
                setTotalTime("0:00");
            }
            
            if (audioService.isPlaying())
            {
                // Starts the once-a-second polling. The first update comes a second after this
                // sync.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            // Show the position saved in the cache
            AudioItem currentTrack = (playlist == null ? null : playlist.getItem(trackIndex));
            if (cacheService != null && currentTrack != null)
            {
                // The cache index is the position last stored for the uri in milliseconds. Values
                // of 0 or less reset the bar to the start.
                int position = cacheService.getCacheIndex(currentTrack.uri);
                if (position > 0)
                {
                   seekBar.setProgress(position);
                   currentTime = TimeFormatter.formatMilliseconds(position);
                }
                else
                {
                   seekBar.setProgress(0);
                   currentTime = "0:00";
                }
                setCurrentTime(currentTime);
            }
            else
            {
               seekBar.setProgress(0);
            }
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            
            // Only user drags count. The service seeks only when it is on this episode, but the
            // dragged position is stored in the cache in either case, so the next Play starts from
            // it through getSeekPosition.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
            {
                if (fromTouch)
                {
                    if (audioService != null)
                    {
                        boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
                        if (isCurrentTrack)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMilliseconds(progress));
                        if (cacheService != null)
                        {
                            cacheService.setItemPriority(getCurrentFileName(), progress);
                        }
                    }
                }
            }
        });
        
        boolean isPlaying = (audioService != null && audioService.isPlaying() && isCurrentTrack);
        setPlayingControls(isPlaying);
    }
    
    /**
     * Pauses only when the service is on this episode. The PAUSED status is written to the cache
     * before the command is sent.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null)
        {
            boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
            if (isCurrentTrack)
            {
                if (cacheService != null)
                {
                    cacheService.setItemStatus(getCurrentFileName(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
        
    }
    
    /**
     * Plays the shown episode. Local files, assets and downloaded remote files are played
     * directly, and other remote episodes are streamed or downloaded depending on mode. Each path
     * starts from the bar's current position.
     */
    private void playTrack(PlayMode playMode)
    {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        
        if (audioService != null)
        {
            // The service is first given this playlist as the podcast player and made active. This
            // happens before any check of the track type.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }
        
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) return;

        if (track.isLocalFile() || track.isAsset())
        {
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            
            // The seek position is sent with the command and also stored as the item's priority,
            // so the cache keeps it as the resume point.
            int seekPosition = getSeekPosition();
            intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
            if (cacheService != null)
            {
                cacheService.setItemPriority(track.uri, seekPosition);
            }
    
            setStatusText(CacheStatus.PLAYING);
            
            startAudioService(intent);
        }
        else if (!track.isLiveStream() && track.isRemote())
        {
            if (cacheService != null)
            {
                if (cacheService.hasLocalFile(track.uri))
                {
                    // The file has been downloaded, so play it as a local file:
                    Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
                    cacheService.setItemPriority(track.uri, seekPosition);
            
                    String currentFile = null; // If we don't have an audioService running we automatically know it's not the current item:
                    if (audioService != null) currentFile = audioService.getCurrentItem().uri;
                    boolean isCurrentItem = isCurrentFile(currentFile);
                    // Example: the service is already playing this same file from its cache, so
                    // the label shows STREAMING. Otherwise it shows PLAYING before the command is
                    // sent.
                    if (isCurrentItem && audioService.isPlayingCached())
                    {
                        setStatusText(CacheStatus.STREAMING);
                    }
                    else
                    {
                        setStatusText(CacheStatus.PLAYING);
                    }
                    
                    startAudioService(intent);
                }
                else
                {
                    // Not downloaded yet: stream it or download it, depending on the play mode
                    if (playMode == PlayMode.STREAM)
                    {
                        Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                        
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
                        cacheService.setItemPriority(track.uri, seekPosition);
                        
                        String currentFile = null; // If we don't have an audioService running we automatically know it's not the current item:
                        if (audioService != null) currentFile = audioService.getCurrentItem().uri;
                        boolean isCurrentItem = isCurrentFile(currentFile);
                        if (isCurrentItem && audioService.isStreaming())
                        {
                            setStatusText(CacheStatus.PLAYING);
                        }
                        else
                        {
                            setStatusText(CacheStatus.STREAMING);
                        }
                        
                        startAudioService(intent);
                    }
                    else
                    {
                        // Download mode needs a status that allows download, a non-empty uri and
                        // mounted external storage. Each failure of the last two shows a toast,
                        // and a status that forbids download does nothing.
                        if (isDownloadAllowed(track.uri))
                        {
                            String mediaUrl = track.uri;
                            if (mediaUrl != null && mediaUrl.length() > 0)
                            {
                                boolean mounted = StorageUtils.isExternalStorageAvailable();
                                if (mounted)
                                {
                                    int seekPosition = getSeekPosition();
                                    cacheService.setItemPriority(track.uri, seekPosition);
                                    
                                    PendingIntent playIntent = Podcast_1589786458_cdd21333b1.buildPlayPendingIntent(this, playlist, trackIndex, track.title, IdGenerator.nextId());
                                    boolean downloading = cacheService.startDownload(mediaUrl, false, true, playIntent);
                                    // startDownload returns false when the download could not be
                                    // started; once done, the download plays the track through
                                    // the list screen's play PendingIntent.
                                    if (!downloading) Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Puts the position stored for fileName on the bar and time label. A value of 0 or less leaves
     * them unchanged.
     */
    private void restoreCachedProgress(String fileName)
    {
        if (cacheService != null)
        {
            int index = cacheService.getCacheIndex(fileName);
            
            if (index > 0)
            {
                if (getSeekBar() != null)
                {
                    seekBar.setProgress(index);
                    setCurrentTime(TimeFormatter.formatMilliseconds(index));
                }
            }
        }
    }

    
    /**
     * Hides the download bar, looking it up lazily like the other views.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null)
        {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        
        if (downloadProgress != null)
        {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the total time label, found lazily. It is left as it was when the layout has no such
     * view.
     */
    private void setTotalTime(String timeString)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null)
        {
            timeTotal.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null)
        {
            timeCurrent.setText(timeString);
        }
    }


    private void setStatusMessage(String message)
    {
        if (statusText == null)
        {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        
        if (statusText != null)
        {
            statusText.setText(message);
        }
    }


    /**
     * The bar is hidden once progress reaches total. Example: 500 of 1000 shows it at half, 1000
     * of 1000 hides it.
     */
    private void updateDownloadProgress(int progress, int total)
    {
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        
        if (downloadProgress != null)
        {
            downloadProgress.setMax(total);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Ids of the context menu entries. They only need to differ from each other within this menu,
     * and onContextItemSelected switches on them.
     */
    static final int contextMenuDownloadAndPlayItem = 11;
    static final int contextMenuDownloadItem = 12;
    static final int contextMenuCancelItem = 13;
    static final int contextMenuStreamItem = 14;
    static final int contextMenuPlayItem = 15;
    static final int contextMenuPauseItem = 16;
    static final int contextMenuStopItem = 17;
    static final int contextMenuRewindItem = 18;
    static final int contextMenuDeleteItem = 19;

    /**
     * Keeps the download, cancel and delete items in step outside onPrepareOptionsMenu.
     * supportInvalidateOptionsMenu is called only when some visibility really changed, which
     * avoids needless menu rebuilds on every progress broadcast.
     */
    private void updateMenuItems()
    {
        if (cacheService == null || playlist == null)
        {
            boolean needInvalidate = false;
            if (downloadItem != null && downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (cancelItem != null && cancelItem.isVisible())
            {
                cancelItem.setVisible(false);
                needInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
            if (needInvalidate) supportInvalidateOptionsMenu();
            return;
        }
        
        String currentFile = getCurrentFileName();
        AudioItem item = playlist.getItem(trackIndex);
        boolean showDownload = false;
        // Download and cancel are offered only for downloadable tracks without a local file.
        if (item != null && item.isRemote())
        {
            boolean needsDownload = (!cacheService.hasLocalFile(currentFile));
            if (needsDownload) showDownload = true;
        }
        
        boolean needInvalidate = false;

        if (downloadItem != null)
        {
            boolean visible = downloadItem.isVisible();
            boolean visibleNew = (showDownload && isDownloadAllowed(currentFile));
            if (visible != visibleNew)
            {
                downloadItem.setVisible(visibleNew);
                needInvalidate = true;
            }
        }

        if (cancelItem != null)
        {
            boolean visible = cancelItem.isVisible();
            boolean visibleNew = (showDownload && isDownloading(currentFile));
            if (visible != visibleNew)
            {
                cancelItem.setVisible(visibleNew);
                needInvalidate = true;
            }
        }
        
        if (deleteItem != null)
        {
            boolean visible = deleteItem.isVisible();
            boolean visibleNew = (item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFileName()));
            if (visible != visibleNew)
            {
                deleteItem.setVisible(visibleNew);
                needInvalidate = true;
            }
        }
        
        if (needInvalidate) supportInvalidateOptionsMenu();
    }

    /**
     * Tints the play and pause icons and colors the time, status, track and date labels. An
     * argument of -1 means read the text color from the toolbar theme. If that attribute is
     * missing, the last stored color is applied again.
     */
    private void applyThemeColor(int themeColor)
    {
        if (themeColor == -1)
        {
            // Take the color from the toolbar theme
            int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
                this.themeColor = themeColor;
            }
        }
        else
        {
            this.themeColor = themeColor;
        }
        
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN replaces every drawn pixel of the icon with the color and keeps its alpha, so the
        // icon shape stays.
        if (play != null) play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(this.themeColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(this.themeColor);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(this.themeColor);
        
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(this.themeColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(this.themeColor);
    }
}
