/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel, delete and share it. onStart binds AudioService for playback and
 * AudioCacheService for the download cache, and registers three local broadcast receivers; onStop
 * saves the cache, unbinds both services and unregisters the receivers. The field trackIndex picks
 * the item in playlist: loadTrack fills the views for it, and syncWithService, updateSeekBar and
 * the receivers keep the play/pause buttons, seek bar, status text and menu items in step with the
 * services. Commands go to a bound service by direct call, or as startService intents when the
 * service is not bound.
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

import java.util.Date;

public class Podcast_1589786762_b31b2a74a3_Episode extends AndromoActivity
{
	/**
	 * Static, so all instances share it. When false, onPrepareOptionsMenu hides download, cancel
	 * and delete, and the context menu leaves out its two download entries.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * Found lazily by setCurrentTime, setTotalTime and setStatusText. onStop sets statusView to
	 * null, so the next status update finds the view again.
	 */
	private TextView currentTimeView, totalTimeView, statusView;
	private SeekBar seekBar;
	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, which is why every method that
	 * toggles them checks for null first.
	 */
	private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
	private ProgressBar downloadProgress;
	private ImageButton playButton, pauseButton;
	/**
	 * Container around the buttons. setPlayPauseButtons gives it whichever listener matches the
	 * visible button, so a tap anywhere on it plays or pauses.
	 */
	private View buttonsView;
	
	/**
	 * The three receivers are registered in onStart only while null, and are unregistered and set
	 * back to null in onStop, so each start registers them exactly once.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * audioConnecting is set before bindService and audioBound once the connection delivers a
	 * service; together they keep onStart from binding twice while a bind is pending. blinkVisible
	 * is the phase flipped by the blinkTimer runnable.
	 */
	private boolean audioBound, audioConnecting, blinkVisible;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Null whenever the service is not bound. isCurrentTrackPlaying and isPlaylistPlaying return
	 * false in that case, so code guarded by them may call this field directly.
	 */
	private AudioService audioService;
	
	/**
	 * Same pattern as the audio flags, but for AudioCacheService.
	 */
	private boolean cacheBound, cacheConnecting;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioCacheService audioCacheService;
	
	/**
	 * All receivers use this manager, so they only see broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Created with the activity on the main thread, so tasks posted to it (the delayed status
	 * restore after a delete) run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Null until onStart or onNewIntent gets it from the playlist manager. onServiceConnected may
	 * swap it for the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	
	/**
	 * Static helper that answers isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1589786762_b31b2a74a3_activity_title);
	}
	
	/**
	 * -1 means not yet resolved. onCreate looks it up once through AnalyticsUtils.
	 */
	int sourceId = -1;
	/**
	 * -1 means no episode shown. Only loadTrack changes it, and only when the playlist holds an
	 * item at the new index. It is saved under "Track" across recreation.
	 */
	private int trackIndex = -1;
	/**
	 * Replaced from PodcastPreferences on every onStart. The play button uses it, while the
	 * context menu's stream entry forces STREAM.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	private boolean showShareItem = true;
	/**
	 * tintColor is the default until applyColorTint finds a theme or title color. swatchColor
	 * holds the last background color given to onToolbarSwatchReady.
	 */
	private int tintColor = 0xDFFFFFFF, swatchColor;
	
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	protected boolean isParentReachable()
	{
		return parentHelper.isParentReachable(this, "material");
	}
	
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}
	
	@Override
	public void onBackPressed()
	{
		this.finish();
		super.onBackPressed();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		
    	// Must be set before onStart registers any receivers on it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    		
        setToolbarTitle(R.string.Podcast_1589786762_b31b2a74a3_activity_title);

        // The stub is replaced by the episode_controls layout. If the layout has no stub, vs is
        // null and the controls are not inflated.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
    	
        if (vs != null)
        {
        	vs.setLayoutResource(R.layout.episode_controls);
        	// The inflated controls keep the ids from episode_controls.
        	vs.setInflatedId(View.NO_ID);
        	View inflatedControls = vs.inflate();
        	
        	if (inflatedControls == null)
        		vs.setVisibility(View.GONE);
        }

    	// The buttons are registered for a context menu, so a long press opens the menu built in
    	// onCreateContextMenu.
    	if (playButton == null)
    		playButton = (ImageButton) findViewById(R.id.play);
    	
    	if (playButton != null)
    	{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
				
    	if (pauseButton == null)
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	
    	if (pauseButton != null)
    	{
    		pauseButton.setOnClickListener(pauseClickListener);
    		registerForContextMenu(pauseButton);
    	}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		
		// The id is looked up by the podcast activity's class name, for use in loadTrack's
		// analytics label.
		if (sourceId == -1)
			sourceId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3");
		
		// Restores the index saved by onSaveInstanceState. onStart then reloads it, and a restored
		// index takes precedence over the launching intent's TRACK_INDEX.
		if (savedInstanceState != null)
		{
			this.trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && this.trackIndex != -1)
			{
				loadTrack(this.trackIndex);
			}
		}
		
		if (playlist != null && this.trackIndex == -1)
		{
			Intent i = this.getIntent();
			
			if (i != null)
			{
				int index = i.getIntExtra("TRACK_INDEX", -1);
				
				playlist = Podcast_1589786762_b31b2a74a3_PlaylistManager.getPlaylist();
				loadTrack(index);
			}
		}
				
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// make sure the user can control the volume in our activity
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 tells applyColorTint to read the text color from the toolbar theme, if one is set.
		applyColorTint(-1);
    }
        
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the shown episode across recreation, including one reached through
        // goto_current_track or a TRACK_CHANGED broadcast.
        outState.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
    public void onNewIntent(Intent intent)
    {
    	if (intent != null)
    	{
    		// Replacing the stored intent makes later getIntent calls, such as the one in onStart,
    		// read the new TRACK_INDEX.
    		this.setIntent(intent);
 
 			// Keeps the previous playlist if the manager returns null.
 			Playlist p = Podcast_1589786762_b31b2a74a3_PlaylistManager.getPlaylist();
    			
 			if (p != null)
 				playlist = p;
    			
    		int index = intent.getIntExtra("TRACK_INDEX", -1);
    		
    		// -1 means the extra is absent, so the shown episode stays unchanged.
    		if (index != -1)
    		{
    			loadTrack(index);
    		}
    	}
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The playlist is fetched here the first time. An existing trackIndex is reloaded;
		// otherwise the intent's TRACK_INDEX is used, and -1 leaves the screen empty.
		if (playlist == null)
			playlist = Podcast_1589786762_b31b2a74a3_PlaylistManager.getPlaylist();
		
		if (playlist != null)
		{
			if (this.trackIndex != -1)
				loadTrack(this.trackIndex);
			else
			{
				Intent i = getIntent();
				
				if (i != null)
				{
					int index = i.getIntExtra("TRACK_INDEX", -1);
					
					if (index != -1)
						loadTrack(index);
				}
			}
		}
		
		// Read again on each start so a change made in the preferences screen takes effect on
		// return.
		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// BIND_AUTO_CREATE creates the service if needed. PLAYER_TYPE 2 is the same type that
		// playEpisode sends and that the receiver and connection check for.
		if (! audioBound && ! audioConnecting)
		{
			audioConnecting = true;
			
			Intent startIntent = new Intent("com.soldedex.andapps21.audio.action.START", null,
				this.getApplicationContext(), AudioService.class);
			
			startIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. If it is already bound, it is pointed at the cache files directly, in the same order
		// the connection callback uses.
		if (! cacheBound && ! cacheConnecting)
		{
			cacheConnecting = true;
			
			Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null,
				this.getApplicationContext(), AudioCacheService.class);
			
			this.startService(cacheIntent);
			this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null)
		{
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Podcast_1589786762_b31b2a74a3_cache.dat");
		}
		
		// Audio state, now-playing text, position, track and error broadcasts are heard only
		// between onStart and onStop.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		// Progress, completion, cancel and error broadcasts from the file downloader. Only those
		// for the shown file's URL are acted on.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			
			downloaderReceiver = new FileDownloaderReceiver();
			
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		
		// Cache service broadcasts. LOADED is matched by cache file name; the others are matched
		// by the shown file's URL.
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			
			cacheReceiver = new AudioCacheServiceReceiver();
			
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		
		// With the service still connecting, this only finds the seek bar. The audio connection
		// callback calls it again once audioService is set.
		updateSeekBar();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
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
		
		// Runs before the cache service reference is cleared below, so the save request can still
		// use the bound instance.
		AudioCacheService.requestSave(this, audioCacheService);
		
		// Unbinds even while only connecting, because bindService was already called. The flags
		// are reset so the next onStart binds again.
		if (audioBound || audioConnecting)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioConnecting = false;
			audioService = null;
		}
		
		// Same teardown for the cache service.
		if (cacheBound || cacheConnecting)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			audioCacheService = null;
		}
		
		// Unregistered here and set back to null, so onStart registers fresh receivers next time.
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
		
		// With seekBar null, progressUpdater stops rescheduling itself, which ends the one-second
		// polling while the activity is stopped.
		statusView = null;
		seekBar = null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Builds the long-press menu from the current cache status and playback state. Ids 11 to 19
	 * are handled in onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null)
			return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
				
		// With no cache service or no playlist, the menu shows only its header.
		if (audioCacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			
			// A remote item with no local copy gets download, cancel, stream, pause and stop
			// choices. A local file, asset or already downloaded item gets play, pause and stop.
			if (item != null && item.isRemote() && ! audioCacheService.hasLocalFile(getCurrentFileUrl()))
			{
				if (downloadsEnabled && isDownloadable(getCurrentFileUrl()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				
				if (isQueuedOrDownloading(getCurrentFileUrl()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				// Stream is offered unless the cache already reports the item as streaming,
				// downloading, downloaded, playing or paused. A NONE or QUEUED status still shows
				// it.
				String currentFileUrl = getCurrentFileUrl();
				CacheItem.CacheStatus status;
				boolean showStream = (audioCacheService != null
					&& (status = audioCacheService.getItemStatus(currentFileUrl)) != CacheItem.CacheStatus.STREAMING
					&& status != CacheItem.CacheStatus.DOWNLOADING
					&& status != CacheItem.CacheStatus.DOWNLOADED
					&& status != CacheItem.CacheStatus.PLAYING
					&& status != CacheItem.CacheStatus.PAUSED);
				
				if (showStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				
				// isCurrentTrackPlaying is true only with a bound service, so audioService is not
				// null when isPlaying is called.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// With no service, isCurrentTrackPlaying returns false, so the condition
				// short-circuits before audioService is used and Play is always added.
				if (audioService == null)
				{
					if (! isCurrentTrackPlaying() || ! audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (! isCurrentTrackPlaying() || ! audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind appears only when the seek bar is past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				
			// Delete appears whenever the cache holds a local copy of the shown file.
			if (audioCacheService.hasLocalFile(getCurrentFileUrl()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}
	
	/**
	 * Adds nothing when the id is already in the menu, so each entry appears at most once.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleResId);
	}
	
	/**
	 * Makes sure the time view ends visible, because the blink may have stopped while the view was
	 * hidden.
	 */
	private void stopStatusBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * -1 means take the text color from the toolbar theme; if that theme attribute resolves to 0,
	 * the current tintColor is kept. Any other value is stored and applied. An opaque-white title
	 * color equals -1 as an int, so it also takes the theme path.
	 */
	private void applyColorTint(int color)
	{
		if (color == -1)
		{
			// check for a custom tint //
			
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				tintColor = color;
			}
		}
		else
			tintColor = color;
		
		// These local views are looked up fresh and shadow the same-named fields, so the cached
		// fields are left as they are.
		ImageView playView = (ImageView) findViewById(R.id.play);
		
		if (playView != null)
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		
		if (pauseView != null)
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setTextColor(tintColor);
		
		TextView statusView = (TextView) findViewById(R.id.status_text);
		
		if (statusView != null)
			statusView.setTextColor(tintColor);
		
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setTextColor(tintColor);
		
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		
		if (trackTextView != null)
			trackTextView.setTextColor(tintColor);
		
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		
		if (dateTextView != null)
			dateTextView.setTextColor(tintColor);
	}
	
	/**
	 * Called with the toolbar's palette colors. A swatch of -1 leaves both backgrounds unchanged,
	 * but the tint is applied in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		if (swatchColor != -1)
		{
			this.swatchColor = swatchColor;
			
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(this.swatchColor);
			
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			
			if (headerLayout != null)
				headerLayout.setBackgroundColor(this.swatchColor);
		}
		
		applyColorTint(titleColor);
	}
	
	/**
	 * False without the cache service. Otherwise true for every status except QUEUED, DOWNLOADING,
	 * DOWNLOADED and PLAYING, so NONE, PAUSED, STREAMING, CANCELLED and ERROR allow a new
	 * download.
	 */
	private boolean isDownloadable(String fileUrl)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileUrl);
		return (status != CacheItem.CacheStatus.QUEUED
			&& status != CacheItem.CacheStatus.DOWNLOADING
			&& status != CacheItem.CacheStatus.DOWNLOADED
			&& status != CacheItem.CacheStatus.PLAYING);
	}
	
	/**
	 * Decides whether cancel is offered in the context menu and in onPrepareOptionsMenu. Both
	 * queued and running downloads count.
	 */
	private boolean isQueuedOrDownloading(String fileUrl)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileUrl);
		return (status == CacheItem.CacheStatus.QUEUED
			|| status == CacheItem.CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Used by updateMenuItems for the cancel item. Here a queued download does not count, only an
	 * active one.
	 */
	private boolean isDownloading(String fileUrl)
	{
		if (audioCacheService == null)
			return false;
		
		CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileUrl);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Every handled id returns true, even when a missing service or playlist means nothing was
	 * done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		
		switch (item.getItemId())
		{
			// Download with autoplay. The pending intent reopens the podcast at this track and
			// gets a fresh id from IdGenerator for each request.
			case(11):
				
				// download and play directly //
				
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(trackIndex);
					
					if (playlistItem != null)
					{
						int id = IdGenerator.nextId();
						PendingIntent autoPlayIntent = Podcast_1589786762_b31b2a74a3.createPendingIntent(this, playlist, trackIndex, playlistItem.title, id);
							
						// When bound, the service starts the download directly. Otherwise a
						// DOWNLOAD intent carries the URL, the autoplay flag and the pending
						// intent, so the started service can do the same work.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFileUrl(), false, true, autoPlayIntent);
						}
						else
						{
							Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(), AudioCacheService.class);
							
							cacheIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUrl());
							cacheIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", autoPlayIntent);
							this.startService(cacheIntent);
						}
						
						getActivityTitleForAnalytics();
					}
				}
				
				return true;
				
			// Plain download without autoplay, sent by direct call or by intent in the same way.
			case(12):
				
				// download //
				
				if (audioCacheService != null)
				{
					audioCacheService.downloadAudio(getCurrentFileUrl(), false);
				}
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				
				return true;
					
			// Cancel only works while the cache service is bound. Without it nothing is sent.
			case(13):
				
				// cancel download //
				
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUrl());
				
				return true;

			// Id 14 forces streaming whatever the preference says, while id 15 uses the mode read
			// from preferences in onStart.
			case(14):
			case(15):
				
				// play //
				
				PlayMode mode = (item.getItemId() == 14 ? PlayMode.STREAM : playbackMode);
				playEpisode(mode);
				getActivityTitleForAnalytics();
				return true;
				
			// Pause is sent only when the service is on this track of this playlist.
			case(16):
				
				// pause //
				
				if (isCurrentTrackPlaying())
					pausePlayback();

				return true;
				
			// Sends STOP whenever the service holds this playlist, even if it is on another of its
			// tracks.
			case(17):
				
				// stop //
				
				if (isPlaylistPlaying())
				{
					intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
					this.startService(intent);
				}
				
				return true;
				
			// Rewinds whichever track of this playlist the service is on, and resets that item's
			// stored cache position to 0. The shown seek bar is reset only when it belongs to that
			// track.
			case(18):
			
				// rewind //
				
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
							audioCacheService.setItemPriority(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
				
			// Delete goes through the bound service, or as a DELETE intent with the URL when
			// unbound. The DELETED broadcast then updates the status text.
			case(19):
				
				// delete //
				
				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentFileUrl());
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUrl());
					this.startService(intent);
				}
				
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * The references kept here are what onPrepareOptionsMenu, updateGotoTrackItem and
	 * updateMenuItems toggle later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is on, the share item is pinned to the action bar with its icon; otherwise
		// it is removed from the menu.
		if (showShareItem)
		{
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	/**
	 * goto_current_track is shown when the service holds this playlist, the playlist has a current
	 * index, and that index differs from the shown one. For example, the service on 3 with the
	 * screen on 5 shows it, while both on 5 hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				
				this.gotoTrackItem.setVisible(
					isSamePlaylist && currentIndex != -1 && currentIndex != trackIndex);				
			}
			else
				this.gotoTrackItem.setVisible(false);
		}
				
		// Download and cancel need a remote item with no local copy, plus the matching cache
		// status. Delete needs a remote item that has a local copy. Without downloads, the cache
		// service or the playlist, all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String currentFileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isRemote = (item != null && item.isRemote() && ! audioCacheService.hasLocalFile(currentFileUrl));
			
			if (downloadItem != null)
				this.downloadItem.setVisible(isRemote && isDownloadable(currentFileUrl));

			if (cancelDownloadItem != null)
				this.cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(currentFileUrl));

			if (deleteItem != null)
				this.deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(currentFileUrl));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent startIntent = null;
		
        switch (item.getItemId())
        {
        	// Does the same as context menu id 18.
        	case (R.id.rewind) :
        	
				if (isPlaylistPlaying())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
							audioCacheService.setItemPriority(currentItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				return true;
        	
        	case (R.id.stop):
        	
				if (isPlaylistPlaying())
				{
					Intent i = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
						this.getApplicationContext(), AudioService.class);
					this.startService(i);
				}
				
				return true;
        	
        	// Jumps the screen to the playlist's current index. -1 shows a toast, and which
        	// message appears depends on whether a playlist is loaded.
        	case (R.id.goto_current_track) :
        	
        		int currentTrack = (playlist != null ? playlist.getCurrentIndex() : -1);
        		
        		if (currentTrack != -1)
        			loadTrack(currentTrack);
        		else
        		{
        			int toastMessageId = (playlist != null ? R.string.no_current_track
						: R.string.error_no_playlist);

					Toast.makeText(this, toastMessageId, Toast.LENGTH_LONG).show();
				}
        		
        		return true;
        		
        	case(R.id.download) :
        	
        		if (audioCacheService != null)
        			audioCacheService.downloadAudio(getCurrentFileUrl(), false);
        		else
        		{
        			startIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
						this.getApplicationContext(), AudioCacheService.class);
        			
        			startIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUrl());
					startIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
        			this.startService(startIntent);
        		}
        		
        		return true;
        		
        	case(R.id.cancel_download) :
        	
        		if (audioCacheService != null)
        			audioCacheService.cancelDownload(getCurrentFileUrl());
        		
        		return true;
        		
        	case(R.id.delete) :
        	
        		if (audioCacheService != null)
        			audioCacheService.deleteItem(getCurrentFileUrl());
        		else
        		{
        			startIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
						this.getApplicationContext(), AudioCacheService.class);
        			
        			startIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUrl());
        			this.startService(startIntent);
        		}
        		
        		return true;

            // Starting the preferences screen happens at the end of the method. playbackMode is
            // read again in onStart when the user returns.
            case (R.id.preferences):
                startIntent = new Intent(this, PodcastPreferences.class);
                break;
            
			// Builds "title (artist, album, date) url", dropping parts that are missing. For
			// example, with only a date that parses, the text is "T (D) U", where D is the date
			// formatted with abbreviations.
			case (R.id.share):

				String fileUrl = "";
				String fileTitle = getTitle().toString();

				// Without a playlist, the activity title is shared with no URL. With a playlist
				// but no item at trackIndex, the title becomes empty.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(this.trackIndex);

					if (audioItem != null)
					{
						fileTitle = audioItem.title;
						fileUrl = audioItem.uri;

						String artist = audioItem.artist;
						String album = audioItem.album;

						String pubDate = audioItem.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasPubDate = (pubDate != null && pubDate.length() > 0);

						if (hasArtist || hasAlbum || hasPubDate)
						{
							fileTitle += " (";

							if (hasArtist)
							{
								fileTitle += artist;

								if (hasAlbum)
									fileTitle += ", " + album;

								if (hasPubDate)
								{
									Date pub = DateParser.parse(pubDate);

									if (pub != null)
									{
										fileTitle += ", "
											+ DateUtils.formatDateTime(

												this, pub.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
											);
									}
								}
							}
							else if (hasAlbum)
							{
								fileTitle += album;

								if (hasPubDate)
								{
									Date pub = DateParser.parse(pubDate);

									if (pub != null)
									{
										fileTitle += ", "
											+ DateUtils.formatDateTime(

												this, pub.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
											);
									}
								}
							}
							else if (hasPubDate)
							{
								Date pub = DateParser.parse(pubDate);

								if (pub != null)
								{
									fileTitle += DateUtils.formatDateTime(

										this, pub.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL
									);
								}
							}

							fileTitle += ")";
						}

						fileTitle += " ";
						fileTitle += fileUrl;
					}
					else
						fileTitle = "";
				}

				// The shared text is the listening_to string formatted with the built title.
				startIntent = new Intent(android.content.Intent.ACTION_SEND);
				startIntent.setType("text/plain");
				
				startIntent.putExtra(Intent.EXTRA_TEXT,
					this.getString(R.string.listening_to, fileTitle));
				
				break;
        }

		// Only preferences and share reach this point with an intent, because the other handled
		// ids have already returned. Unknown ids go to the superclass.
		if (startIntent != null)
		{
			startActivity(startIntent);
			return true;
		}

        return super.onOptionsItemSelected(item);
	}

	/**
	 * Looks the view up again after onStop has cleared the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * The cache service's stored index for the file is treated as milliseconds, like the seek bar.
	 * A value of 0 or less leaves the bar untouched.
	 */
	private void restoreSeekPosition(String currentFile)
	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getCacheIndex(currentFile);

			if (seekPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatMilliseconds(seekPosition));
			}
		}
	}
	
	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Callers that compare URLs
	 * also require a non-empty string, so an empty result never counts as the current file.
	 */
	private String getCurrentFileUrl()
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null)
				return audioItem.uri;
		}

		return "";
	}
	
	/**
	 * Visible when the service is bound, an episode is shown, the service holds this playlist, and
	 * the playlist's current index is not the shown one. The menu is rebuilt only when visibility
	 * actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean startingVisibility = gotoTrackItem.isVisible();
			boolean newVisibility = (audioService != null && this.trackIndex != -1
				&& isPlaylistPlaying() && ! isCurrentTrack());

			if (startingVisibility != newVisibility)
			{
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Acts only when the service is on this track of this playlist. The cache item is marked
	 * PAUSED before the PAUSE intent goes out, so the next status lookup reads paused.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null)
		{
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean onThisTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

			if (onThisTrack)
			{
				if (audioCacheService != null)
					audioCacheService.setItemStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);

				Intent pauseIntent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null,
					this.getApplicationContext(), AudioService.class);
				
				this.startService(pauseIntent);
			}
		}
	}
	
	/**
	 * True whenever the service holds this playlist with its current index on the shown track,
	 * whether it is playing, paused or stopped.
	 */
	private boolean isCurrentTrackPlaying()
	{
		if (audioService != null && playlist != null)
		{
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			return (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
		}
		
		return false;
	}
	
	/**
	 * Compares with the playlist's own current index, not the service's.
	 */
	private boolean isCurrentTrack()
	{
		if (playlist != null)
			return (playlist.getCurrentIndex() == this.trackIndex);
		
		return false;
	}
	
	/**
	 * True when the service holds this playlist, whichever of its tracks is active.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Returns 0 when there is no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}
	
	/**
	 * The intent is both started and used to bind, so an unbound screen gets a connection once the
	 * service exists. An already bound screen just refreshes the seek bar.
	 */
	private void startAudioService(Intent startAudioIntent)
	{
		startService(startAudioIntent);
		
		if (! audioBound)
		{
			audioConnecting = true;
			this.bindService(startAudioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}
	
	/**
	 * An index the playlist has no item for changes nothing, and trackIndex keeps its old value.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);

			if (currentItem != null)
			{
				this.trackIndex = trackIndex;

				String trackTitle = currentItem.title;
				String pubDate = currentItem.date;
				String itemDate = "";

				// A date that parses is shown relative to now with abbreviated units. One that
				// fails to parse is shown as the raw string.
				if (pubDate != null && pubDate.length() > 0)
				{
					Date date = DateParser.parse(pubDate);
					Date now = new Date();

					if (date != null)
					{
						itemDate = DateUtils.getRelativeTimeSpanString(
							
							date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
						itemDate = pubDate;
				}
				
				TextView currentTitleView = (TextView) findViewById(R.id.title_text);

				if (currentTitleView != null)
					currentTitleView.setText(trackTitle);

				TextView trackInfoView = (TextView) findViewById(R.id.track_text);
				String trackInfo = "";

				if (this.trackIndex != -1 && playlist != null)
				{
					// Shown one-based: index 0 of a 12-item playlist gives the arguments 1 and 12.
					trackInfo = getString(R.string.x_of_y,
						this.trackIndex + 1, playlist.size());

					if (trackInfoView != null)
					{
						trackInfoView.setText(trackInfo);
						trackInfoView.setVisibility(View.VISIBLE);
					}
				}
				else if (trackInfoView != null)
					trackInfoView.setVisibility(View.GONE);
				
				TextView dateTextView = (TextView) findViewById(R.id.date_text);

				if (itemDate != null && itemDate.length() > 0)
				{
					if (dateTextView != null)
					{
						dateTextView.setText(itemDate);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else if (dateTextView != null)
					dateTextView.setVisibility(View.GONE);
				
				String description = currentItem.description;
				
				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				
				if (descriptionView != null)
				{
					// Only a null description gets the placeholder text. An empty one is shown as
					// it is.
					if (description == null)
						description = this.getString(R.string.no_description);
					
					descriptionView.setText(description);
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);

				String artistString = "";
				
				if(artistString.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if(artistView != null)
					{
						artistView.setText(artistString);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if(artistView != null)
						artistView.setVisibility(View.GONE);
				}

				// Status comes from the cache, the progress bar stays only while the cache reports
				// DOWNLOADING, and a stored position is put back on the bar.
				refreshCacheStatus(currentItem.uri);

				if (getCacheState(currentItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				restoreSeekPosition(currentItem.uri);
				
				// The item duration is in seconds while the bar works in milliseconds. For
				// example, 1800 gives a total of 30:00 and a bar max of 1,800,000.
				if (currentItem.duration > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(currentItem.duration * 1000);
				}

				// Runs after the views are filled, so the menu state and the service's play state
				// reflect the newly shown track.
				updateGotoTrackItem();
				updateMenuItems();
				syncWithService();
				
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (")
					.append(AnalyticsUtils.getActivityName(this, sourceId))
					.append(")");
			}
		}
	}
	
	/**
	 * Without the cache service or the playlist, it hides all three items. Otherwise it recomputes
	 * each one, and invalidates the menu only if at least one visibility changed.
	 */
	private void updateMenuItems()
	{
		boolean shouldInvalidate = false;
		
		if (audioCacheService == null || playlist == null)
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				shouldInvalidate = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				shouldInvalidate = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				shouldInvalidate = true;
			}
			
			if (shouldInvalidate)
				supportInvalidateOptionsMenu();
			
			return;
		}
		
		String currentFileUrl = getCurrentFileUrl();
		AudioItem item = playlist.getItem(trackIndex);
		boolean isRemote = (item != null && item.isRemote() && ! audioCacheService.hasLocalFile(currentFileUrl));
		
		if (downloadItem != null)
		{
			boolean startingVisibility = downloadItem.isVisible();
			boolean newVisibility = (isRemote && isDownloadable(currentFileUrl));
			
			if (startingVisibility != newVisibility)
			{
				downloadItem.setVisible(newVisibility);
				shouldInvalidate = true;
			}
		}
		
		if (cancelDownloadItem != null)
		{
			boolean startingVisibility = cancelDownloadItem.isVisible();
			boolean newVisibility = (isRemote && isDownloading(currentFileUrl));
			
			if (startingVisibility != newVisibility)
			{
				cancelDownloadItem.setVisible(newVisibility);
				shouldInvalidate = true;
			}
		}
		
		if (deleteItem != null)
		{
			boolean startingVisibility = deleteItem.isVisible();
			boolean newVisibility = (item != null && item.isRemote() && audioCacheService.hasLocalFile(currentFileUrl));
			
			if (startingVisibility != newVisibility)
			{
				deleteItem.setVisible(newVisibility);
				shouldInvalidate = true;
			}
		}
		
		if (shouldInvalidate)
			supportInvalidateOptionsMenu();
	}
	
	/**
	 * Plays with the mode from preferences. It is attached to the play button, and to the
	 * container while the play button shows.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Kept as fields so setPlayPauseButtons can swap the same instances onto buttonsView.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	
	final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Does nothing if trackIndex is not valid for the playlist. The playlist is handed to a bound
	 * service first, so the PLAY intent's TRACK_INDEX refers to this playlist.
	 */
	private void playEpisode(PlayMode playbackMode)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(this.playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			AudioItem currentItem = playlist.getItem(trackIndex);

			if (currentItem != null)
			{
				// Local files and assets play straight away with no cache lookup. The seek bar
				// position goes into SEEK_TO and is also stored in the cache, so a restored 90000
				// starts 1:30 in.
				if (currentItem.isLocalFile() || currentItem.isAsset())
				{
					Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
						this.getApplicationContext(), AudioService.class);

					playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
					
					if (audioCacheService != null)
						audioCacheService.setItemPriority(currentItem.uri, seekPosition);
					
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(playIntent);
				}
				else if (! currentItem.isLiveStream() && currentItem.isRemote())
				{
					// Remote, non-live items need the cache service to choose a path: a local copy
					// plays, STREAM mode plays from the network, and any other mode downloads with
					// autoplay.
					if (audioCacheService != null)
					{
						// The cached copy plays. The status reads STREAMING only if the service is
						// already on this file and streaming; otherwise it reads PLAYING.
						if (audioCacheService.hasLocalFile(currentItem.uri))
						{
							Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
								this.getApplicationContext(), AudioService.class);

							playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);

							audioCacheService.setItemPriority(currentItem.uri, seekPosition);
							
							setStatusText((audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING
									: CacheItem.CacheStatus.PLAYING));
							
							startAudioService(playIntent);
						}
						else if (playbackMode == PlayMode.STREAM)
						{
							// Streams from the network. The status reads PLAYING if the service is
							// already on this file and playing from cache; otherwise it reads
							// STREAMING.
							Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
								this.getApplicationContext(), AudioService.class);

							playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();
							playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);

							audioCacheService.setItemPriority(currentItem.uri, seekPosition);
							
							setStatusText((audioService != null
								&& isCurrentFile(audioService.getCurrentItem().uri)
								&& audioService.isPlayingCached() ? CacheItem.CacheStatus.PLAYING
									: CacheItem.CacheStatus.STREAMING));
							
							startAudioService(playIntent);
						}
						else
						{
							// Download-then-play only starts when the item is downloadable, its
							// URI is non-empty and external storage is available. A download that
							// fails to start is reported with a toast, and nothing plays until the
							// pending intent fires.
							String fromUri = currentItem.uri;

							if(isDownloadable(fromUri))
							{
								if(fromUri != null && fromUri.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										int seekPosition = getSeekPosition();
										audioCacheService.setItemPriority(currentItem.uri, seekPosition);
										PendingIntent autoPlayIntent = Podcast_1589786762_b31b2a74a3.createPendingIntent(this, playlist, trackIndex, currentItem.title, IdGenerator.nextId());
										boolean downloading = audioCacheService.startDownload(fromUri, false, true, autoPlayIntent);
										
										if (! downloading)
											Toast.makeText(this,
												R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Exactly one of play or pause is visible, and the container's click does what the visible
	 * button would.
	 */
	private void setPlayPauseButtons(boolean showPauseButton)
	{
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			buttonsView.setOnClickListener((showPauseButton ? pauseClickListener : playClickListener));
		
		if (playButton != null)
			playButton.setVisibility((showPauseButton ? View.GONE : View.VISIBLE));

		if (pauseButton != null)
			pauseButton.setVisibility((showPauseButton ? View.VISIBLE : View.GONE));
	}

	/**
	 * Refreshes the seek bar and the buttons from the bound service. With no service it only finds
	 * the bar, and the connection callback calls it again.
	 */
	private void updateSeekBar()
	{
		boolean isCurrentFile = false;
		
		// Always looks the view up again, so a bar cleared by onStop is found anew.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null)
			{
				// Live values are used only when the service is prepared on this exact track.
				// Otherwise the cache's stored position is shown, or 0.
				isCurrentFile = (playlist != null && playlist.isSamePlaylist(
					audioService.getPlaylist()) && audioService.currentTrackIndex == this.trackIndex);

				if (audioService.isPrepared() && isCurrentFile)
				{
					seekBar.setMax(audioService.getDuration());
					int position = audioService.getPosition();
					String currentTimeStr = "0:00";

					if (position > 0)
					{
						seekBar.setProgress(position);
						currentTimeStr = TimeFormatter.formatMilliseconds(position);
					}
					else
						seekBar.setProgress(0);

					setCurrentTime(currentTimeStr);

					int duration = audioService.getDuration();
					String durationText = "0:00";
					
					if (duration > 0)
						durationText = TimeFormatter.formatMilliseconds(duration);
					
					setTotalTime(durationText);

					if (audioService.isPlaying())
					{
						// Starts the one-second polling loop in progressUpdater.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					AudioItem currentItem = (playlist != null ? playlist.getItem(trackIndex) : null);
					
					if (audioCacheService != null && currentItem != null)
					{
						int seekPosition = audioCacheService.getCacheIndex(currentItem.uri);
						String timeString = "0:00";
						
						if (seekPosition > 0)
						{
							seekBar.setProgress(seekPosition);
							timeString = TimeFormatter.formatMilliseconds(seekPosition);
						}
						else
							seekBar.setProgress(0);
						
						setCurrentTime(timeString);
					}
					else
						seekBar.setProgress(0);
				}

				// The listener is installed again on each refresh and reads the fields when it
				// fires, not when it is created.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					public void onStopTrackingTouch(SeekBar bar)
					{
					}

					// Only user drags count. The service seeks only when it is on this track, but
					// the position is always shown and stored in the cache, so a later play starts
					// there through getSeekPosition.
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							boolean isCurrentFile = (playlist != null && playlist.isSamePlaylist(
								audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);

							if (isCurrentFile)
								audioService.seekTo(progress);

							setCurrentTime(TimeFormatter.formatMilliseconds(progress));
							
							if (audioCacheService != null)
								audioCacheService.setItemPriority(getCurrentFileUrl(), progress);
						}
					}
				});

				// The pause button shows only while the service is playing this track.
				setPlayPauseButtons(audioService.isPlaying() && isCurrentFile);
			}
		}
	}
	
	/**
	 * Reschedules itself every second while the service is playing. It stops after a paused
	 * update, once onStop clears seekBar, or when the service is unbound.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentFile = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
				
				if (isCurrentFile)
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
				
				// A paused service gets one final position update and is not rescheduled.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}
	
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}
	
	/**
	 * STOPPED and READY leave the status blank. Every other status shows its own label.
	 */
	private void setStatusText(CacheItem.CacheStatus status)
    {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null)
        {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
            {
            	statusView.setText("");
            }
            else
            {
                statusView.setText(status.getLabel(this));
            }
        }
    }
	
	/**
	 * Free text such as buffering, download progress or error details, which replaces any status
	 * label.
	 */
	private void setStatusMessage(String statusText)
	{
		if (statusView == null)
			statusView = (TextView) findViewById(R.id.status_text);
		
		if (statusView != null)
			statusView.setText(statusText);
	}
	
	/**
	 * NONE when the cache service is unbound.
	 */
	private CacheItem.CacheStatus getCacheState(String fileUrl)
	{
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;

		if (audioCacheService != null)
			cacheStatus = audioCacheService.getItemStatus(fileUrl);
		
		return cacheStatus;
	}
	
	/**
	 * Leaves the status untouched when the cache service is unbound, rather than showing NONE.
	 */
	private void refreshCacheStatus(String fileUrl)
	{
		if (audioCacheService != null)
		{
			setStatusText(getCacheState(fileUrl));
		}
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Needs currentTimeView to have been looked up already, for example by setCurrentTime;
	 * otherwise nothing starts.
	 */
	private void startStatusBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);			
		}
	}
	
	/**
	 * Null or empty names never match, so a broadcast without a file is ignored.
	 */
	private boolean isCurrentFile(String currentFile)
	{
		return (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileUrl()));
	}
	
	/**
	 * Each tick flips the time view's visibility. blinkVisible starts false, so the first tick
	 * hides the view.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
					blinkVisible = ! blinkVisible;
				}
			}
		});
		
	/**
	 * Sets the bar and the time text back to the start without touching the service.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}
	
	/**
	 * Makes the controls match the service's state for the shown track. It does nothing when
	 * unbound, and shows play with no blink when the service is on another track.
	 */
	private void syncWithService()
	{
		if (audioService == null)
			return;
		if (! isCurrentTrackPlaying())
		{
			setPlayPauseButtons(false);
			stopStatusBlink();
			return;
		}

		setPlayPauseButtons(audioService.isPlaying());

		PlaybackState state = audioService.getPlaybackState();
		
		// Playing refreshes the bar and blinks, and its status prefers the cache's own status, for
		// example DOWNLOADED over PLAYING.
		if (state == PlaybackState.Playing)
		{
			updateSeekBar();
			startStatusBlink();
			
			setStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
			return;
		}
		else if (state == PlaybackState.Paused)
		{
			stopStatusBlink();
			setStatusText(CacheItem.CacheStatus.PAUSED);
			return;
		}
		else if (state == PlaybackState.Stopped)
		{
			resetProgress();
			startStatusBlink();
			setStatusText(resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
			return;
		}
		else if (state == PlaybackState.Preparing)
		{
			// While preparing a remote item with no local copy, the status shows buffering. Local
			// items keep their existing status.
			startStatusBlink();

			AudioItem currentItem = (playlist != null ? playlist.getItem(trackIndex) : null);
			
			if (currentItem == null)
				return;

			if (currentItem.isRemote() && (audioCacheService == null || ! audioCacheService.hasLocalFile(currentItem.uri)))
			{
				setStatusMessage(getString(R.string.buffering));
				return;
			}
		}
	}
	
	/**
	 * Returns the cache's status for the file unless it is NONE or the cache is unbound; in those
	 * cases defaultState is returned.
	 */
	private CacheItem.CacheStatus resolveCacheState(String fileUrl, CacheItem.CacheStatus defaultState)
	{
		CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;
		
		if (audioCacheService != null)
			cacheState = audioCacheService.getItemStatus(fileUrl);
		
		if (cacheState != CacheItem.CacheStatus.NONE)
			return cacheState;

		return defaultState;
	}
	
	/**
	 * A null service from the binder's serviceReference leaves audioBound false and skips all
	 * syncing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName className, IBinder rawBinder)
			{
				audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();

				if (audioService == null)
					return;

				audioBound = true;
				updateSeekBar();

				if (Podcast_1589786762_b31b2a74a3_Episode.this.playlist != null)
				{
					Playlist serviceList = audioService.getPlaylist();

					// An empty service playlist is replaced with this one. The same playlist makes
					// the screen adopt the service's instance, so their current index is shared. A
					// different playlist replaces the service's only when it is not preparing,
					// playing or paused.
					if (serviceList == null || serviceList.size() == 0)
					{
						audioService.setPlaylist(Podcast_1589786762_b31b2a74a3_Episode.this.playlist);
						audioService.playerType = 2;
					}
					else if (Podcast_1589786762_b31b2a74a3_Episode.this.playlist.isSamePlaylist(serviceList))
						Podcast_1589786762_b31b2a74a3_Episode.this.playlist = serviceList;
					else if (serviceList.playbackState != PlaybackState.Preparing
						&& serviceList.playbackState != PlaybackState.Playing
						&& serviceList.playbackState != PlaybackState.Paused)
					{
						audioService.setPlaylist(Podcast_1589786762_b31b2a74a3_Episode.this.playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu now that goto_current_track can be worked out.
					supportInvalidateOptionsMenu();

					// If the service is paused on the shown item, the time view is left steady
					// instead of blinking.
					if (audioService != null && playlist.getCurrentIndex() == Podcast_1589786762_b31b2a74a3_Episode.this.trackIndex)
					{
						if (audioService.playbackState == PlaybackState.Paused)
						{
							AudioItem item = playlist.getCurrentItem();
							
							if (item != null)
							{
								if (item.isSameItem(audioService.getCurrentItem()))
									stopStatusBlink();
							}
						}
					}
				}
				else
				{
					// Without its own playlist, the screen adopts the service's when it is player
					// type 2 and its owner class name equals this class or contains its fragment,
					// then shows the service's current index.
					Playlist serviceList = audioService.getPlaylist();

					if (serviceList != null && serviceList.size() > 0
						&& audioService.getPlayerType() == 2)
					{
						String screenClassName = Podcast_1589786762_b31b2a74a3_Episode.this.getClass().getName();

						if (screenClassName.equals(serviceList.ownerClassName)
							|| screenClassName.contains(serviceList.classNameFragment))
						{
							Podcast_1589786762_b31b2a74a3_Episode.this.playlist = serviceList;
							loadTrack(Podcast_1589786762_b31b2a74a3_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}

			public void onServiceDisconnected(ComponentName className)
			{
				audioBound = false;
				audioService = null;
			}
		};
		
	/**
	 * cacheBound is set even if the binder yields no service, so onStop still unbinds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
            public void onServiceConnected(ComponentName className, IBinder rawBinder)
			{
				audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
				cacheBound = true;

				if (audioCacheService != null)
				{
					// The shared cache file is selected first, then this podcast's cache file is
					// preloaded. The LOADED broadcast for either file updates the menu.
					audioCacheService.switchCurrentFile("audio_cache.dat");
					audioCacheService.preloadCache("Podcast_1589786762_b31b2a74a3_cache.dat");

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(Podcast_1589786762_b31b2a74a3_Episode.this.trackIndex);

						if (audioItem != null)
						{
							refreshCacheStatus(audioItem.uri);

							// The stored position is restored only when the service is not on this
							// track, because updateSeekBar shows the live position in that case.
							boolean isSamePlayingSong = (audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentTrackIndex == Podcast_1589786762_b31b2a74a3_Episode.this.trackIndex);

							if (! isSamePlayingSong)
								restoreSeekPosition(audioItem.uri);
						}

						updateMenuItems();
					}
				}
			}

			public void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				audioCacheService = null;
			}
		};
		
		/**
		 * Receives the audio broadcasts registered in onStart.
		 */
		public class AudioServiceReceiver extends BroadcastReceiver
		{
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();

				if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
					int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
					
					AudioItem audioItem = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
					
					// Only a player type 2 update for the item at the playlist's current index,
					// when that index is the shown track, updates the controls. Any other state
					// change resets the bar and shows play.
					if (playerType == 2 && playlist != null && audioItem != null &&
							playlist.getCurrentIndex() == trackIndex && audioItem.isSameItem(playlist.getCurrentItem()))
					{
						// The state extra must name a PlaybackState constant; Enum.valueOf throws
						// on null or on an unknown name.
						boolean isPlaying = (PlaybackState.valueOf(state) == PlaybackState.Playing);
						setPlayPauseButtons(isPlaying);

						CacheItem.CacheStatus cacheState;

						if (PlaybackState.valueOf(state) == PlaybackState.Playing)
						{
							cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING);
							updateSeekBar();
							startStatusBlink();
						}
						else if (PlaybackState.valueOf(state) == PlaybackState.Paused)
						{
							cacheState = CacheItem.CacheStatus.PAUSED;
							stopStatusBlink();
						}
						else if (PlaybackState.valueOf(state) == PlaybackState.Stopped)
						{
							cacheState = resolveCacheState(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED);
							resetProgress();
							startStatusBlink();
						}
						else
						{
							if (PlaybackState.valueOf(state) == PlaybackState.Preparing)
							{
								startStatusBlink();

								if (playlist != null)
								{
									AudioItem item = playlist.getItem(trackIndex);

									if (item != null && item.isRemote())
									{
										boolean hasLocalFile = (audioCacheService != null && audioCacheService.hasLocalFile(item.uri));

										if (! hasLocalFile)
											setStatusMessage(getString(R.string.buffering));
									}
								}
							}
							
							// Preparing and any other state return here, so the buffering message
							// or the old status stays and setStatusText is skipped.
							return;
						}
						
						setStatusText(cacheState);
						
						if (PlaybackState.valueOf(state) == PlaybackState.Playing)
							updateGotoTrackItem();
					}
					else
					{
						resetProgress();
						setPlayPauseButtons(false);
						startStatusBlink();
					}
				}
				else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action))
				{
					// Positions are applied only for the shown file. Each one also becomes the
					// cache's stored position, so it can be restored later.
					String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
					
					if (isCurrentFile(filename))
					{
						final int seekPosition = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
						
						if (getSeekBar() != null)
						{
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatMilliseconds(seekPosition));
						}
						
						if (audioCacheService != null)
							audioCacheService.setItemPriority(filename, seekPosition);
					}
				}
				else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action))
				{
					// The local trackIndex shadows the field. The screen follows the service to a
					// new index only while the service holds this playlist.
					int trackIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);

					if (trackIndex != Podcast_1589786762_b31b2a74a3_Episode.this.trackIndex && isPlaylistPlaying())
						loadTrack(trackIndex);
				}
				else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action))
				{
					// An error is shown only while the audio service is bound.
					if (audioService != null)
					{
						setStatusText(CacheItem.CacheStatus.ERROR);
					}
				}
			}
		}

		/**
		 * Receives the cache service broadcasts registered in onStart.
		 */
		public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();

				// Either cache file finishing its load can change which items have local copies,
				// so the menu is recomputed.
				if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
				{
					String file = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");

					if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast_1589786762_b31b2a74a3_cache.dat")))
						updateMenuItems();
				}
				else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action))
				{
					// A download of the shown file has begun, so download is hidden and cancel may
					// appear.
					String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

					if (fromUri != null && (fromUri.length() > 0) && fromUri.equals(getCurrentFileUrl()))
					{
						updateMenuItems();
					}
				}
				else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
				{
					// Both a finished download and an item already in the cache are handled as
					// DOWNLOADED for the shown file.
					String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

					if((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFileUrl()))
					{
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						if (audioCacheService != null && playlist != null)
						{
							// -1 means the audio service is not on this track, so only the status is
							// recorded. Otherwise the current playback position is stored with it.
							int seekPosition = -1;

							// isCurrentTrackPlaying being true guarantees audioService is not null
							// here.
							if (isCurrentTrackPlaying())
								seekPosition = audioService.getPosition();

							if (seekPosition != -1)
								audioCacheService.setItemPriorityAndStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
				else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
				{
					String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

					if((fromUri != null) && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFileUrl()))
					{
						// The deleted message stays for 4.5 seconds, then the runnable puts back a
						// status from the service or the cache and recomputes the menu. If both
						// services were unbound in the meantime, only the menu is recomputed, and
						// it then hides all three items.
						setStatusMessage(context.getString(R.string.status_deleted));

						if(handler != null)
						{
							handler.postDelayed(new Runnable()
								{
									public void run()
									{
										if (audioService != null)
										{
											if (audioService.isPlaying())
												setStatusText(CacheItem.CacheStatus.PLAYING);
											else if (audioService.isPaused())
												setStatusText(CacheItem.CacheStatus.PAUSED);
											else if (audioCacheService != null)
												setStatusText(audioCacheService.getItemStatus(getCurrentFileUrl()));
										}
										else if (audioCacheService != null)
										{
											setStatusText(audioCacheService.getItemStatus(getCurrentFileUrl()));
										}

										updateMenuItems();
									}
								}, 4500);
						}
						
						// The toast appears right away, apart from the delayed status update.
						Toast.makeText(Podcast_1589786762_b31b2a74a3_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
				else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action))
				{
					// Only a cancelled download of the shown file updates the status and menu.
					String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

					if (fromUri != null && fromUri.length() > 0)
					{
						if(fromUri.equals(getCurrentFileUrl()))
						{
							setStatusText(CacheItem.CacheStatus.CANCELLED);
							updateMenuItems();
						}
					}
				}
				else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
				{
					String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

					if (fromUri != null && fromUri.length() > 0)
					{
						if (fromUri.equals(getCurrentFileUrl()))
						{
							// A non-empty error message is shown in the error_message format;
							// otherwise the generic ERROR label is shown.
							String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");

							if (errorMessage != null && errorMessage.length() > 0)
								setStatusMessage(context.getString(R.string.error_message, errorMessage));
							else
								setStatusText(CacheItem.CacheStatus.ERROR);

							updateMenuItems();
						}
					}
				}
				else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action))
				{
					String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");

					if (fileUri != null && fileUri.length() > 0)
					{
						if (fileUri.equals(getCurrentFileUrl()))
						{
							String statusString = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
							
							if (statusString != null)
							{
								// The STATUS extra must name a CacheStatus constant; valueOf
								// throws on an unknown name.
								CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
								
								setStatusText(status);
								updateMenuItems();
							}
						}
					}
				}
			}
		}
		
		/**
		 * Receives download progress, cancel and error broadcasts from the file downloader, and
		 * acts only on the shown file's URL.
		 */
		public class FileDownloaderReceiver extends BroadcastReceiver
		{
			public void onReceive(Context context, Intent downloaderIntent)
			{
				String action = downloaderIntent.getAction();

				if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action))
				{
					String fromUri = downloaderIntent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

					if (fromUri != null && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFileUrl()))
					{
						long bytesRead = downloaderIntent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
						long totalBytes = downloaderIntent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);

						// With a known total, the text shows bytes read out of the total and the
						// progress bar fills up. With an unknown total (0), only the size read so
						// far is shown.
						if (totalBytes > 0)
						{
							setStatusMessage(TimeFormatter.formatDownloadProgress(context, bytesRead, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));

							// Both long byte counts are converted the same way, so the bar's int
							// max and its progress use one scale.
							int bytesDownloaded = TimeFormatter.toProgressValue(bytesRead);
							int fullSize = TimeFormatter.toProgressValue(totalBytes);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

							if (downloadProgress != null)
							{
								downloadProgress.setMax(fullSize);
								downloadProgress.setProgress(bytesDownloaded);
								// The bar hides itself once the progress reaches the full size.
								downloadProgress.setVisibility((bytesDownloaded < fullSize ? View.VISIBLE : View.GONE));
							}
						}
						else
						{
							setStatusMessage(TimeFormatter.formatDownloadedSize(context, bytesRead,
								context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
				else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action))
				{
					// A cancel hides the progress bar and lets the menu offer download again.
					String fromUri = downloaderIntent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

					if(fromUri != null && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFileUrl()))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
				else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action))
				{
					// Shows the downloader's error message if one is given, or the ERROR label,
					// then hides the bar and updates the menu.
					String fromUri = downloaderIntent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

					if(fromUri != null && (fromUri.length() > 0)
						&& fromUri.equals(getCurrentFileUrl()))
					{
						String errorMessage = downloaderIntent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						else
							setStatusText(CacheItem.CacheStatus.ERROR);
						
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
}
