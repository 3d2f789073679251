/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, stream,
 * download or delete it, keeping the seek bar, time texts, status line and menus in step with two
 * bound services: AudioService for playback and AudioCacheService for downloads and stored
 * positions. onStart loads the playlist, binds both services and registers three local broadcast
 * receivers, and onStop saves the cache, unbinds and unregisters them. While bound, the service
 * fields are set by the ServiceConnection callbacks and are null otherwise, so nearly every method
 * checks them first. showTrack fills the screen for trackIndex, then syncWithService and
 * updateProgress read live state from the player. The receivers ignore broadcasts whose file
 * differs from getCurrentFile(). Playback commands reach AudioService as intents with action
 * strings, while cache commands call the bound AudioCacheService directly or fall back to start
 * intents when it is not bound.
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

public class Podcast_1590134351_9bc330dec7_Episode extends AndromoActivity
{
	/**
	 * Comes from the playlist manager's current playlist, or is swapped for the service's own
	 * instance in onServiceConnected when isSamePlaylist matches, so that both share one object.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode, with -1 meaning none. showTrack changes it only after
	 * playlist.getItem returns an item, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	
	/**
	 * Replaced in onStart by the stored preference. startPlayback uses it to decide whether a
	 * remote item without a local copy is streamed or downloaded first.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	
	private int toolbarColor;
	/**
	 * Tint used by applyToolbarColor for the play and pause icons and the five header texts. It
	 * keeps this start value whenever the theme lookup yields no style.
	 */
	private int iconColorValue = 0xDFFFFFFF;
	
	/**
	 * audioBinding is set as soon as bindService is requested, so onStart does not bind a second
	 * time before onServiceConnected sets audioBound. onStop clears both flags.
	 */
	private boolean audioBound;
	private AudioService audioService;
	private ServiceConnection audioConnection;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Flipped by the blink runnable on every tick, so the current-time text alternates between
	 * visible and invisible while playback is paused.
	 */
	private boolean textBlinkVisible;
	
	/**
	 * Same pattern as the audio flags. cacheBinding is cleared only in onStop, so once a bind has
	 * been requested it alone is enough to skip another bind.
	 */
	private boolean audioBinding;
	private boolean cacheBound;
	private boolean cacheBinding;
	private boolean shareEnabled = true;
	
	private AudioCacheService audioCache;
	private ServiceConnection cacheConnection;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Used only to post the delayed status refresh that follows a DELETED broadcast.
	 */
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloadReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	
	/**
	 * Set to true in the static block and never changed in this class. When false it hides every
	 * download-related options item and the context menu's download entries.
	 */
	private static boolean downloadEnabled;
	
	private static ParentChecker parentChecker = new ParentChecker();
	
	static
	{
		downloadEnabled = true;
   	}
	
	/**
	 * Looks up the seek bar lazily, because onStop nulls the field. Callers check this getter and
	 * then use the field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		
		return seekBar;
	}
	
	/**
	 * The cache's status for the file takes priority, and the given fallback is used only when the
	 * cache reports NONE or is not bound. For example, while the player is Playing a file the
	 * cache marks DOWNLOADED, the result is DOWNLOADED; for a file the cache does not know, it is
	 * PLAYING.
	 */
	private CacheStatus resolveCacheState(String fileName, CacheStatus fallback)
	{
		CacheStatus status = (audioCache != null ? audioCache.getItemStatus(fileName) : CacheStatus.NONE);
		
		if (status != CacheStatus.NONE)
			return status;
		else
			return fallback;
	}
	
	/**
	 * 0xFFFFFFFF is treated as "take the color from the theme": the toolbar_theme attribute is
	 * resolved, and its themed text color becomes the tint. If that attribute resolves to 0,
	 * iconColorValue keeps its previous value. Any other value is used as the tint directly. Only
	 * iconColorValue is applied below; the reassigned parameter is not used after this block.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == 0xFFFFFFFF)
		{
			int styleResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			
			if (styleResourceId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResourceId));
				iconColorValue = color;
			}
		}
		else
			iconColorValue = color;
		
		// SRC_IN keeps the icon's shape and replaces its pixels with the tint, so both buttons
		// take the same color as the texts.
		ImageView img = findViewById(R.id.play);
		
		if (img != null)
			img.setColorFilter(iconColorValue, PorterDuff.Mode.SRC_IN);
		
		img = findViewById(R.id.pause);
		
		if (img != null)
			img.setColorFilter(iconColorValue, PorterDuff.Mode.SRC_IN);
		
		TextView textView = findViewById(R.id.time_current);
		
		if (textView != null)
			textView.setTextColor(iconColorValue);
		
		textView = findViewById(R.id.status_text);
		
		if (textView != null)
			textView.setTextColor(iconColorValue);
		
		textView = findViewById(R.id.time_total);
		
		if (textView != null)
			textView.setTextColor(iconColorValue);
		
		textView = findViewById(R.id.track_text);
		
		if (textView != null)
			textView.setTextColor(iconColorValue);
		
		textView = findViewById(R.id.date_text);
		
		if (textView != null)
			textView.setTextColor(iconColorValue);
	}

	/**
	 * Starts playback in the preferred mode, not a forced one; the context menu's Stream entry is
	 * the only path that forces STREAM.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			startPlayback(playbackMode);
			
			getActivityTitleForAnalytics();
		}
	}
	
	private PlayClickListener playListener = new PlayClickListener();
	
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}
	
	private PauseClickListener pauseListener = new PauseClickListener();
	
	/**
	 * The service is started before it is bound, so with Android's start/bind rules it keeps
	 * running after this activity unbinds in onStop. When already bound, onServiceConnected will
	 * not fire again, so the progress display is refreshed here instead.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		
		if (!audioBound)
		{
			audioBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			updateProgress();
	}
	
	/**
	 * Skips ids already in the menu, so building the same context menu again never shows an entry
	 * twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) != null)
			return;
		
		menu.add(0, id, 0, titleId);
	}
	
	private void updateStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		
		if (statusText != null)
		{
			// STOPPED and READY show an empty status line; every other status shows the label it
			// supplies.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Tries the item in three ways: local files and assets play directly; remote non-live items
	 * either play from the cache's local copy, stream in STREAM mode, or are queued for download
	 * in any other mode. Any remote item with no cache bound gets an error toast. Nothing happens
	 * when the playlist is missing or trackIndex is not a valid index.
	 */
	private void startPlayback(PlayMode playMode)
	{
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		
		// The PLAY intents below carry only an index into a playlist, so a bound service is first
		// given this playlist, player type 2 and an active flag.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		
		if (item != null)
		{
			// Items on the device need neither the cache nor a mode check.
			if (item.isLocalFile() || item.isAsset())
			{
				Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex );
				playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
				// Playback starts where the seek bar is, which may be a dragged position or one
				// restored from the cache. The same position is stored as the cache's item
				// priority for this uri.
				int seekTo = getSeekPosition();
				playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
				
				if (audioCache != null)
					audioCache.setItemPriority(item.uri, seekTo);
				
				updateStatusText(CacheStatus.PLAYING);
				startAudioService(playIntent);
			}
			else if (!item.isLiveStream() && item.isRemote())
			{
				if (audioCache != null)
				{
					// A local copy is played whatever the mode. The label says PLAYING unless the
					// service is already streaming this same file.
					if (audioCache.hasLocalFile(item.uri))
					{
						Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
						
						if (audioCache != null)
							audioCache.setItemPriority(item.uri, seekTo);
						
						CacheStatus status = CacheItem.CacheStatus.PLAYING;
						
						// For example, if the service is still streaming this uri from an earlier
						// tap and the download has since finished, the label stays STREAMING until
						// the next state broadcast corrects it.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
							status = CacheStatus.STREAMING;
						
						updateStatusText(status);
						startAudioService(playIntent);
					}
					else if (playMode == PlayMode.STREAM)
					{
						Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
						int seekTo = getSeekPosition();
						playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
						
						if (audioCache != null)
							audioCache.setItemPriority(item.uri, seekTo);
						
						CacheStatus status = CacheItem.CacheStatus.STREAMING;
						
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached())
							status = CacheStatus.PLAYING;
						
						updateStatusText(status);
						startAudioService(playIntent);
					}
					else if (isDownloadable(item.uri))
					{
						String uri = item.uri;
						
						if (uri != null && uri.length() > 0)
						{
							if (StorageUtils.isExternalStorageAvailable())
							{
								if (audioCache != null)
									audioCache.setItemPriority(item.uri, getSeekPosition());
								
								// Each request gets a fresh id from IdGenerator.nextId, and the
								// pending intent built with it goes to startDownload. A false
								// return from startDownload becomes a toast.
								PendingIntent pendingIntent = Podcast_1590134351_9bc330dec7.createServicePendingIntent(this, playlist, trackIndex, item.title, IdGenerator.nextId());
								if (audioCache.startDownload(uri, false, true, pendingIntent) == false)
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							else
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Exactly one of the two buttons is visible at a time. Views are looked up lazily because the
	 * controls come from a ViewStub inflated in onCreate.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		// tapping the controls area pauses while playing and plays otherwise
		if (buttonsView != null)
			buttonsView.setOnClickListener( isPlaying ? pauseListener : playListener );
		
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
	 * Returns false when no cache is bound. Otherwise it returns true for every status except
	 * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, PAUSED, ERROR or CANCELLED items can
	 * be downloaded again.
	 */
	private boolean isDownloadable(String fileName)
	{
		if (audioCache == null)
			return false;
		
		CacheStatus status = audioCache.getItemStatus(fileName);
		
		return (
			status != CacheStatus.QUEUED &&
			status != CacheStatus.DOWNLOADING &&
			status != CacheStatus.DOWNLOADED &&
			status != CacheStatus.PLAYING);
	}
	
	/**
	 * Fills the header, date, description and status for the given index, restores the seek
	 * position and duration, refreshes the menus and then syncs with the player. With no playlist
	 * or no item at that index, it returns before touching trackIndex or any view.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null)
			return;
		
		AudioItem item = playlist.getItem(trackIndex);

		if (item == null)
			return;
		
		this.trackIndex = trackIndex;
		
		String title = item.title;
		String description = item.description;
		// artist is never assigned anything else in this method, so the artist block further down
		// always takes its hide branch.
		String artist = "";
    	
        String dateString = "";
        
        // A parsed date is shown as a relative span such as an abbreviated "2 days ago", resolved
        // to at least a minute. A date that fails to parse is shown as the raw string, and an
        // empty one hides the date view.
        if (item.date != null && item.date.length() > 0)
        {
        	Date publishDate = DateParser.parse(item.date);
        	Date currentDate = new Date();
        	
        	if (publishDate != null)
        		dateString = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        	else
        		dateString = item.date;
        }

		// setup UI
		TextView textView = findViewById(R.id.title_text);
		
		if (textView != null)
			textView.setText(title);

		// track #: hide if no playlist available
    	String trackText = null;
    	
    	textView = findViewById(R.id.track_text);
    	
    	if (this.trackIndex != -1 && playlist != null)
    		trackText =  getString(R.string.x_of_y, this.trackIndex+1, playlist.size());
    	
    	if (trackText != null)
    	{
    		if (textView != null)
    		{
    			textView.setText(trackText);
    			textView.setVisibility(View.VISIBLE);
    		}
    	}
    	else if (textView != null)
    		textView.setVisibility(View.GONE);
    	
    	textView = findViewById(R.id.date_text);
    	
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
    	
    	textView = findViewById(R.id.description_text);
    	
    	if (textView != null)
    	{
    		// Only null falls back to the no_description string; an empty description is shown as
    		// an empty text.
    		if (description == null)
    			description = getString(R.string.no_description);
    		
    		textView.setText(description);
    	}
    	
    	TextView headingTextView = findViewById(R.id.artist_heading);
    	View artistLine = findViewById(R.id.artist_line);
    	TextView artistTextView = findViewById(R.id.artist_text);
    	
    	if (artist.length() > 0)
    	{
    		if (headingTextView != null)
    			headingTextView.setVisibility(View.VISIBLE);
    		
    		if (artistLine != null)
    			artistLine.setVisibility(View.VISIBLE);
    		
    		if (artistTextView != null)
    		{
    			artistTextView.setText(artist);
    			artistTextView.setVisibility(View.VISIBLE);
    		}
    	}
    	else
    	{
    		if (headingTextView != null)
    			headingTextView.setVisibility(View.GONE);
    		
    		if (artistLine != null)
    			artistLine.setVisibility(View.GONE);
    		
    		if (artistTextView != null)
    			artistTextView.setVisibility(View.GONE);
    	}
    	
		refreshStatus( item.uri );
		
		// The download bar stays visible only while the cache says this file is downloading, so
		// moving to another episode does not leave a stale bar.
		if (getCacheState(item.uri) != CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// The cached position goes in first; if the service is on this track, syncWithService and
		// the next updateProgress replace it with the live one.
		restoreProgress( item.uri );

		// Durations are whole seconds here, while the seek bar works in milliseconds: a duration
		// of 1800 gives a maximum of 1,800,000, which matches the millisecond positions from the
		// service and the cache.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}
		
		updateGotoTrackMenu();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		String label = "Podcast (" + AnalyticsUtils.getActivityName(this, analyticsId) + ")";
	}
	
	/**
	 * True when the service holds this playlist, whatever track it is on and whether it is playing
	 * or not.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String fileName)
	{
		if (audioCache == null)
			return false;
		
		return (audioCache.getItemStatus(fileName) == CacheStatus.DOWNLOADING);
	}

	/**
	 * Compares against the playlist's own current index, not the service's, so it can differ from
	 * isPlayingCurrentTrack.
	 */
	private boolean isCurrentTrack()
	{
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}
	
	private boolean isQueuedOrDownloading(String fileName)
	{
		if (audioCache == null)
			return false;
		
		CacheStatus status = audioCache.getItemStatus(fileName);
		
		return (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Despite its name, it is true whenever the service holds this playlist and sits on the shown
	 * index, including while paused or stopped.
	 */
	private boolean isPlayingCurrentTrack()
	{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}
	
	/**
	 * Null or empty names never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String fileName)
	{
		if (fileName != null && fileName.length() > 0)
			return fileName.equals(getCurrentFile());
		else
			return false;
	}
	
	private CacheItem.CacheStatus getCacheState(String fileName)
	{
		if (audioCache != null)
			return audioCache.getItemStatus(fileName);
		else
			return CacheStatus.NONE;
	}
	
	/**
	 * Pausing only applies when the service is on this exact track. The cache is marked PAUSED
	 * before the PAUSE intent is sent, so status reads in between already see PAUSED.
	 */
	private void pausePlayback()
	{
		if (audioService == null || !isPlaylistActive() || audioService.currentTrackIndex != trackIndex)
			return;
		
		if (audioCache != null)
			audioCache.setItemStatus(getCurrentFile(), CacheStatus.PAUSED);

		Intent pauseIntent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(pauseIntent);
	}
	
	/**
	 * Returns the seek bar progress in milliseconds, or 0 before the controls exist or after
	 * onStop.
	 */
	private int getSeekPosition()
	{
		if (getSeekBar() != null)
			return seekBar.getProgress();
		else
			return 0;
	}
	
	private void setStatusText(String text)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		
		if (statusText != null)
			statusText.setText(text);
	}
	
	/**
	 * Every receiver filters its broadcasts against this uri. It returns "" when there is no
	 * playlist or no item, so nothing matches.
	 */
	private String getCurrentFile()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null)
				return item.uri;
		}
		
		return "";
	}
	
	private void refreshStatus(String fileName)
	{
		if (audioCache == null)
			return;
		
		CacheStatus status = audioCache.getItemStatus( fileName );
		
		updateStatusText(status);
	}
	
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	
	/**
	 * The cache index is formatted as milliseconds and placed on the seek bar. Only positive
	 * values are applied, so 0 leaves whatever the bar already shows.
	 */
	private void restoreProgress(String fileName)
	{
		if (audioCache == null)
			return;
		
		int seekToPosition = audioCache.getCacheIndex( fileName );

		if (seekToPosition > 0)
		{
			if (getSeekBar() != null)
			{
				seekBar.setProgress(seekToPosition);
				setCurrentTime(TimeFormatter.formatMilliseconds(seekToPosition));
			}
		}
	}
	
	/**
	 * The "go to current" item is shown when the service holds this playlist and its current index
	 * differs from the shown track. The options menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGotoTrackMenu()
	{
		if (gotoCurrentItem == null)
			return;
		
		boolean wasVisible = gotoCurrentItem.isVisible();
		boolean visible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
		
		if (wasVisible != visible)
		{
			gotoCurrentItem.setVisible(visible);
			supportInvalidateOptionsMenu();
		}
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}
	
	/**
	 * Shows Download for remote files without a local copy whose status allows a download, Cancel
	 * only while DOWNLOADING, and Delete once a local copy exists. Each item's old and new
	 * visibility are compared, and the menu is invalidated at most once. onPrepareOptionsMenu also
	 * counts QUEUED for Cancel when the menu is rebuilt.
	 */
	private void updateMenuItems()
	{
		boolean needsRedraw = false;
		
		if (audioCache != null && playlist != null)
		{
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Download and cancel require an item that is downloadable and not yet stored locally.
			boolean canDownload = (item != null && item.isRemote() && !audioCache.hasLocalFile(fileName));

			if (downloadItem != null)
			{
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = (canDownload && isDownloadable(fileName));
				
				if (wasVisible != visible)
				{
					downloadItem.setVisible(visible);
					needsRedraw = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible = (canDownload && isDownloading(fileName));
				
				if (wasVisible != visible)
				{
					cancelDownloadItem.setVisible(visible);
					needsRedraw = true;
				}
			}

			if (deleteItem != null)
			{
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = (item != null && item.isRemote() && audioCache.hasLocalFile(getCurrentFile()));
				
				if (wasVisible != visible)
				{
					deleteItem.setVisible(visible);
					needsRedraw = true;
				}
			}
		}
		else if (downloadItem != null || cancelDownloadItem != null || deleteItem != null)
		{
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				needsRedraw = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				needsRedraw = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				needsRedraw = true;
			}
		}
		
		if (needsRedraw)
			supportInvalidateOptionsMenu();
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}
	
	/**
	 * Pulls the player's state on demand, the same way the STATE_CHANGED broadcast pushes it. When
	 * the service is on another track or playlist, this screen shows Play and no blinking. Paused
	 * starts blinking. Stopped resets the seek bar. Playing and Stopped take their label from the
	 * cache, falling back to PLAYING or STOPPED.
	 */
	private void syncWithService()
	{
		if (audioService == null)
			return;
		if (!isPlayingCurrentTrack())
		{
			updatePlayPauseButtons(false);
			stopBlinking();
			return;
		}
		
		boolean isPlaying = audioService.isPlaying();

		updatePlayPauseButtons(isPlaying);
		
		PlaybackState state = audioService.getPlaybackState();
		
		if (state == PlaybackState.Playing)
		{
			updateProgress();
			stopBlinking();
			
			String fileName = getCurrentFile();
			CacheItem.CacheStatus status = resolveCacheState(fileName, CacheStatus.PLAYING);
			updateStatusText(status);
		}
		else if (state == PlaybackState.Paused)
		{
			startBlinking();
			updateStatusText(CacheStatus.PAUSED);
		}
		else if (state == PlaybackState.Stopped)
		{
			resetSeekBar();
			stopBlinking();
			
			String fileName = getCurrentFile();
			CacheItem.CacheStatus status = resolveCacheState(fileName, CacheStatus.STOPPED);
			updateStatusText(status);
		}
		else if (state == PlaybackState.Preparing)
		{
			// Buffering is shown only for remote items without a local copy. Otherwise the
			// previous status text stays, because no status is applied in this branch.
			stopBlinking();
			
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				
				if (item != null && item.isRemote() && (audioCache == null || !audioCache.hasLocalFile(item.uri)))
					setStatusText(getString(R.string.buffering));
			}
		}
	}
	
	/**
	 * Sets the bar and the time text to zero but leaves the maximum, so the total time shown from
	 * showTrack or updateProgress remains.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	
	// toggles the current time text on and off while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Does nothing until currentTimeText has been looked up by setCurrentTime; the
			// visibility is applied first and the flag flipped after, so the next tick does the
			// opposite.
			if (currentTimeText == null)
				return;
			
			currentTimeText.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
			textBlinkVisible = !textBlinkVisible;
		}
	});
	
	/**
	 * Polls the service once a second while it is playing. It does not reschedule once playback
	 * stops or pauses, so a pause leaves one final position update. It also stops when the seek
	 * bar field is null, which is the case after onStop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused()))
				return;
			
			boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack = (isPlaylistActive && audioService.currentTrackIndex == trackIndex);
			
			if (isCurrentTrack)
			{
				int position = audioService.getPosition();
				
				// A zero position shows "0:00". Otherwise the time text is formatted from the same
				// milliseconds that go on the bar.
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
				seekBar.postDelayed(progressRunnable, 1000);
		}
	};
	
	/**
	 * Re-finds the seek bar on every call. When the service is not prepared or is on another
	 * track, the cached position for the shown item is displayed. Otherwise the service's duration
	 * and position are shown and polling starts. In both cases the change listener and the
	 * play/pause buttons are set up again at the end.
	 */
	private void updateProgress()
	{
		int position;
		String timeText;
		
		seekBar = findViewById(R.id.seekbar);

		if (seekBar == null || audioService == null)
			return;
		
		final boolean isPlaylistActive = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
		final boolean isCurrentTrack = (isPlaylistActive && audioService.currentTrackIndex == trackIndex);
		
		// For example, if the service is playing track 3 and the user views track 5, the bar shows
		// track 5's cached position, and the total from showTrack stays.
		if (!audioService.isPrepared() || !isCurrentTrack)
		{
			AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null);
			
			if (audioCache == null || item == null)
			{
				seekBar.setProgress(0);
			}
			else
			{
				position = audioCache.getCacheIndex(item.uri);
				
				if (position > 0)
				{
					seekBar.setProgress(position);
					timeText = TimeFormatter.formatMilliseconds(position);
				}
				else
				{
					timeText = "0:00";
					seekBar.setProgress(0);
				}
				
				setCurrentTime(timeText);
			}
		}
		else
		{
			// The maximum comes from the service here, so it replaces the value showTrack derived
			// from item.duration.
			seekBar.setMax(audioService.getDuration());
			
			position = audioService.getPosition();
			
			if (position > 0)
			{
				seekBar.setProgress(position);
				timeText = TimeFormatter.formatMilliseconds(position);
			}
			else
			{
				timeText = "0:00";
				seekBar.setProgress(0);
			}
			
			setCurrentTime(timeText);
			
			int duration = audioService.getDuration();
			
			if (duration > 0)
				timeText = TimeFormatter.formatMilliseconds(duration);
			else
				timeText = "0:00";
			
			setTotalTime(timeText);
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressRunnable, 1000);
		}
		
		// Reacts only to drags by the user. It seeks the player only when the service is on this
		// track. Otherwise it just moves the time text and records the position as cache priority,
		// so a later startPlayback begins there via getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser == false || audioService == null)
					return;

				boolean isPlaylistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean isCurrentTrack = (isPlaylistActive && audioService.currentTrackIndex == trackIndex);

				if (isCurrentTrack)
					audioService.seekTo(progress);

				setCurrentTime(TimeFormatter.formatMilliseconds(progress));

				if (audioCache != null)
					audioCache.setItemPriority(getCurrentFile(), progress);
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

		// Pause is shown only when the service is playing this playlist at the shown index.
		boolean playing = audioService.isPlaying();
		boolean showPause = (playing && isPlaylistActive && audioService.currentTrackIndex == trackIndex);
		updatePlayPauseButtons(playing && showPause);
	}
	
	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}
	
	/**
	 * Needs the time view to exist and makes it visible again, so stopping mid-blink never leaves
	 * the text hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	} 

	/**
	 * Handles AudioService broadcasts. STATE_CHANGED updates buttons, blinking, progress and
	 * status for this item only. POSITION_CHANGED moves the bar for the shown file. TRACK_CHANGED
	 * follows the service to another track of this playlist, and ERROR shows the error status.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
			{
				String newState = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
				int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
				// A state counts as this screen's only for player type 2, with the playlist's
				// current index on the shown track and the broadcast item equal to the playlist's
				// current item. Any other state resets this screen to idle.
				boolean isCurrentItem = (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem()));
				
				if (!isCurrentItem)
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}

				// Enum.valueOf throws on a null or unknown state name, so the sender must pass a
				// PlaybackState name.
				PlaybackState state = PlaybackState.valueOf(newState);
				boolean isPlaying = (state == PlaybackState.Playing);
				updatePlayPauseButtons(isPlaying);

				// Stays null for Preparing, so the buffering text set in that branch is not
				// overwritten below.
				CacheStatus status = null;

				if (state == PlaybackState.Playing)
				{
					updateProgress();

					stopBlinking();
					String fileName = getCurrentFile();

					status = resolveCacheState( fileName, CacheStatus.PLAYING );
				}
				else if (state == PlaybackState.Paused)
				{
					startBlinking();
					status = CacheStatus.PAUSED;
				}
				else if (state == PlaybackState.Stopped)
				{
					resetSeekBar();
					stopBlinking();
					String fileName = getCurrentFile();

					status = resolveCacheState( fileName, CacheStatus.STOPPED );
				}
				else if (state == PlaybackState.Preparing)
				{
					stopBlinking();

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null && audioItem.isRemote() && (audioCache == null || !audioCache.hasLocalFile(audioItem.uri)))
							setStatusText(getString(R.string.buffering));
					}
				}

				if (status != null)
				{
					updateStatusText(status);

					// The "go to current" item depends on which track is playing, so it is
					// rechecked only when playback has actually started.
					if (state == PlaybackState.Playing)
						updateGotoTrackMenu();
				}
			}
			else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action))
			{
				// The same position updates the seek bar and is kept as cache priority, so it
				// survives after the activity stops.
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");

				if (!isCurrentFile(fileName))
					return;

				int seekPosition = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);

				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.formatMilliseconds(seekPosition));
				}

				if (audioCache != null)
					audioCache.setItemPriority(fileName, seekPosition);
			}
			else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{

			}
			else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the player only when it holds this playlist; a TRACK_CHANGED from
				// another playlist leaves the screen where it is.
				int newTrackIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);

				if (newTrackIndex != trackIndex && isPlaylistActive())
					showTrack(newTrackIndex);
			}
			else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action))
			{
				// Shown only while bound, with no file check, so any player error while connected
				// shows here.
				if (audioService != null)
					updateStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}
	
	/**
	 * Handles download progress, cancel and error broadcasts for the shown file. Each case also
	 * refreshes the download menu items.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;
				
				long progressBytes = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
				
				// With a known total, the status shows "x of y" and the bar is scaled through
				// toProgressValue, which turns both byte counts into int values. The bar hides
				// once progress reaches max. With an unknown total of 0, only the downloaded size
				// is shown.
				if (totalBytes > 0)
				{
					String text = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					setStatusText(text);
					
					int progress = TimeFormatter.toProgressValue(progressBytes);
					int max = TimeFormatter.toProgressValue(totalBytes);
					
					if (downloadProgress == null)
						downloadProgress = findViewById(R.id.download_progress);
					
					if (downloadProgress != null)
					{
						downloadProgress.setMax(max);
						downloadProgress.setProgress(progress);
						downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
					}
				}
				else
				{
					String text = TimeFormatter.formatDownloadedSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
					setStatusText(text);
				}

				updateMenuItems();
			}
			else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;
				
				// A cancelled download clears the bar and shows CANCELLED; the file's cache status
				// is left to the cache service.
				updateStatusText(CacheItem.CacheStatus.CANCELLED);
				hideDownloadProgress();
				
				updateMenuItems();
			}
			else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;
				
				// A non-empty message from the downloader replaces the generic ERROR label.
				String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				
				if (error != null && error.length() > 0)
					setStatusText(context.getString(R.string.error_message, error));
				else
					updateStatusText(CacheItem.CacheStatus.ERROR);
				
				hideDownloadProgress();
				
				updateMenuItems();
			}
		}
	}
	
	/**
	 * Handles cache service broadcasts. Most refresh the status line and download menu items for
	 * the shown file. DOWNLOADED and ALREADY_IN_CACHE store the final status, and DELETED shows a
	 * short notice before the normal status returns.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				// Only loads of the two cache files this activity selects in its cache connection
				// and onStart matter; loads of other files are ignored.
				boolean isCacheFile = (fileName != null &&
						(fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1590134351_9bc330dec7_cache.dat")));
				
				if (isCacheFile)
					updateMenuItems();
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;
				
				updateMenuItems();
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;

				hideDownloadProgress();
				updateMenuItems();
					
				updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
				
				if (audioCache != null && playlist != null)
				{
					// -1 marks "service not on this track". On this track, its current position is
					// stored together with DOWNLOADED so playback can resume from the local copy;
					// otherwise only the status changes.
					int currentPosition = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
					
					if (currentPosition != -1)
						audioCache.setItemPriorityAndStatus(fileName, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
					else
						audioCache.setItemStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Handled exactly like DOWNLOADED: an existing local copy is treated as a finished
				// download.
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;

				hideDownloadProgress();
				updateMenuItems();
					
				updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
				
				if (audioCache != null && playlist != null)
				{
					int currentPosition = (isPlayingCurrentTrack() ? audioService.getPosition() : -1);
					
					if (currentPosition != -1)
						audioCache.setItemPriorityAndStatus(fileName, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
					else
						audioCache.setItemStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
			{
				// The deleted notice stays for 4500 ms. Then the status is recomputed from the
				// player when it is playing or paused, or from the cache otherwise, and the menu
				// items are refreshed.
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;
				
				setStatusText(context.getString(R.string.status_deleted));
				
				if (handler != null)
				{
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (audioService != null)
							{
								if (audioService.isPlaying())
									updateStatusText(CacheItem.CacheStatus.PLAYING);
								else if (audioService.isPaused())
									updateStatusText(CacheItem.CacheStatus.PAUSED);
								else if (audioCache != null)
									updateStatusText(audioCache.getItemStatus(getCurrentFile()));
							}
							else if (audioCache != null)
								updateStatusText(audioCache.getItemStatus(getCurrentFile()));
							
							updateMenuItems();
						}
					}, 4500);
				}

				Toast.makeText(Podcast_1590134351_9bc330dec7_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;
				
				updateStatusText(CacheItem.CacheStatus.CANCELLED);
				updateMenuItems();
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;
				
				String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				
				if (error != null && error.length() > 0)
					setStatusText(context.getString(R.string.error_message, error));
				else
					updateStatusText(CacheItem.CacheStatus.ERROR);
				
				updateMenuItems();
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
				
				if (fileName == null || fileName.length() <= 0 || !fileName.equals(getCurrentFile()))
					return;
				
				String statusText = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
				
				if (statusText == null)
					return;
				
				// Enum.valueOf throws on names that are not CacheStatus values; only a null status
				// string is skipped above.
				CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
				updateStatusText(status);
				updateMenuItems();
			}
		}
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * The music controls and the episode header get the swatch color as their background unless it
	 * is 0xFFFFFFFF. The icon color is always passed on, where 0xFFFFFFFF again means use the
	 * theme's toolbar text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorValue, int iconColorValue)
	{
		if (colorValue != 0xFFFFFFFF)
		{
			toolbarColor = colorValue;
			
			LinearLayout layout = findViewById(R.id.music_controls);
			
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
			
			layout = findViewById(R.id.episode_header);
			
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarColor(iconColorValue);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	/**
	 * Uses the one static checker shared by all instances of this activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	int analyticsId = -1;
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1590134351_9bc330dec7_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}
	
	/**
	 * finish() runs before the default back handling.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Adopts the manager's current playlist when there is one, and keeps the old one otherwise. An
	 * intent without TRACK_INDEX updates the stored intent but leaves the shown track unchanged.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		setIntent(intent);
		
		Playlist playlist = Podcast_1590134351_9bc330dec7_PlaylistManager.getCurrentPlaylist();
		
		if (playlist != null)
			this.playlist = playlist;
		
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		
		if (trackIndex != -1)
			showTrack(trackIndex);
	}
	
	/**
	 * Builds the controls, wires the click listeners and context menus, and creates both service
	 * connections. Binding itself happens in onStart, so the connections must exist before onStart
	 * runs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast_1590134351_9bc330dec7_activity_title);
		
		ViewStub stub = findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID, ViewStub keeps whatever id the inflated layout root declares instead of
			// giving it a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = findViewById(R.id.play);
		
		if (playButton != null)
		{
			// Play, pause and the buttons area all open the same context menu, built by
			// onCreateContextMenu from the current state.
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		audioConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				// The binder holds a reference that may come back null; in that case the
				// connection is ignored and audioBound stays false.
				audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

				if (audioService == null)
					return;

				audioBound = true;

				updateProgress();

				if (playlist != null)
				{
					Playlist activePlaylist = audioService.getPlaylist();
					boolean restored = true;

					// If the service already holds the same playlist, its instance is used, so
					// current index and state are shared. A different playlist that is preparing,
					// playing or paused is left alone. A null, empty or idle one is replaced by
					// this activity's playlist with player type 2.
					if (activePlaylist != null && activePlaylist.size() != 0)
					{
						if (playlist.isSamePlaylist(activePlaylist))
						{
							playlist = activePlaylist;
						}
						else if (activePlaylist.playbackState != PlaybackState.Preparing &&
								activePlaylist.playbackState != PlaybackState.Playing &&
								activePlaylist.playbackState != PlaybackState.Paused)
						{
							// another playlist is loaded but idle, so it can be replaced
							restored = false;
						}
					}
					else
						restored = false;

					if (!restored)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();

					// Reopening the screen on a paused episode restores the blinking time, but
					// only when the playlist's current item is the one the service holds.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex)
					{
						if (audioService.playbackState == PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							AudioItem serviceCurrentItem = audioService.getCurrentItem();

							if (currentItem != null && currentItem.isSameItem(serviceCurrentItem))
								startBlinking();
						}
					}
				}
				else
				{
					// take over the service's playlist if it belongs to this activity
					Playlist activePlaylist = audioService.getPlaylist();

					// Without its own playlist, the activity takes the service's playlist only for
					// player type 2, and only when this class's name equals the owner class name
					// or contains the stored fragment. It then shows the service's current track.
					if (activePlaylist != null && activePlaylist.size() > 0 && audioService.getPlayerType() == 2)
					{
						String thisClassName = Podcast_1590134351_9bc330dec7_Episode.this.getClass().getName();

						if (!thisClassName.equals(activePlaylist.ownerClassName) && !thisClassName.contains(activePlaylist.classNameFragment))
							return;

						playlist = activePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// Called when the service process goes away unexpectedly, not on unbindService;
				// onStop clears the same fields itself.
				audioBound = false;
				audioService = null;
			}
		};

		// Once the cache connects, the cache files are selected and the shown item's status is
		// refreshed. The cached position is restored only when the player is not on this track,
		// because updateProgress already shows the live position in that case.
		cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioCache = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				cacheBound = true;

				if (audioCache != null)
				{
					// The same two calls run again in onStart when the cache is still bound, so
					// the cache always points at these files while the screen is visible.
					audioCache.switchCurrentFile( "audio_cache.dat" );
					audioCache.preloadCache("Podcast_1590134351_9bc330dec7_cache.dat");

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							refreshStatus(audioItem.uri);

							boolean isSamePlaylist = (audioService != null &&
									playlist.isSamePlaylist(audioService.getPlaylist()) && (
									audioService.currentTrackIndex == trackIndex));

							if (!isSamePlaylist)
								restoreProgress( audioItem.uri );
						}

						updateMenuItems();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				audioCache = null;
			}
		};

		// The activity id is resolved once per instance from the podcast's class name and is also
		// used in showTrack.
		if (analyticsId == -1)
			analyticsId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1590134351_9bc330dec7");

		// Only the index is restored from the bundle; the track is shown by onStart, which calls
		// showTrack whenever trackIndex is not -1.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}
		
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1590134351_9bc330dec7_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}
		
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
		// Volume keys on this screen adjust the music stream, not the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 0xFFFFFFFF selects the theme's toolbar text color as the tint, before any swatch
		// arrives.
		applyToolbarColor(0xFFFFFFFF);
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Only the index is saved; the playlist itself is fetched again from the manager in
		// onStart.
		state.putInt("Track", trackIndex);
	}
	
	/**
	 * Loads the playlist if missing and shows the saved or requested track. It reads the play
	 * mode, binds the player, and starts and binds the cache with BIND_IMPORTANT. It then
	 * registers the three receivers. The final updateProgress returns at once until the player
	 * connection sets audioService.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (playlist == null)
		{
			playlist = Podcast_1590134351_9bc330dec7_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null)
		{
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();
		
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (index != -1)
						showTrack(index);
				}
			}
		}

		playbackMode = PodcastPreferences.getPlayMode(this);
		
		// The player is only bound here, not started; startAudioService starts it when playback
		// begins.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBinding)
		{
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && audioCache != null)
		{
			audioCache.switchCurrentFile( "audio_cache.dat" );
			audioCache.preloadCache("Podcast_1590134351_9bc330dec7_cache.dat");
		}

		// Each receiver field is nulled in onStop, so receivers are registered again on every
		// start and never twice.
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
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();

			if (downloadReceiver != null)
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
		}
		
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
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Shows cached or live progress at once when the player connection survived from an
		// earlier start; otherwise onServiceConnected calls it later.
		updateProgress();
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

	/**
	 * Saves the cache while it is still referenced, then unbinds both services and unregisters the
	 * receivers. The view fields are nulled so they are looked up again, which also stops
	 * progressRunnable through its null check.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		AudioCacheService.requestSave(this, audioCache);

		// The binding flag also counts, because unbindService is needed even when the connection
		// never reported back.
		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}
		
		if (cacheBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}
		
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (downloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Keeps references to the goto, download, cancel and delete items so updateMenuItems can
	 * change them later without rebuilding the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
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
			menu.removeItem(R.id.share);
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Preferences and Share fall through to startActivity at the end. Every other handled item
	 * returns on its own without starting an activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		
		switch (item.getItemId())
		{
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
				
			case R.id.share:
				// The shared text is built as "title (artist, album, date) uri", with each part
				// present only when non-empty and the date only when it parses. For example, a
				// title of "Ep 5" with only an album "Live" gives "Ep 5 (Live) " followed by the
				// uri.
				String subject = "";
				String title = getTitle().toString();
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					
					if (audioItem != null)
					{
						subject = audioItem.title;
						
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						
						if (hasArtist || hasAlbum || hasDate)
						{
							subject += " (";
							
							if (hasArtist)
							{
								subject += artist;
								
								if (hasAlbum)
									subject += ", " + album;
								
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									
									if (parsedDate != null)
										subject += ", " + DateUtils.formatDateTime(Podcast_1590134351_9bc330dec7_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum)
							{
								subject += album;
								
								if (hasDate)
								{
									Date parsedDate = DateParser.parse(date);
									
									if (parsedDate != null)
										subject += ", " + DateUtils.formatDateTime(Podcast_1590134351_9bc330dec7_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);
								
								if (parsedDate != null)
									subject += DateUtils.formatDateTime(Podcast_1590134351_9bc330dec7_Episode.this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							
							subject += ")";
						}
						
						subject += " " + audioItem.uri;
					}
					
					title = subject;
				}
				
				// A plain text ACTION_SEND is started directly, without a chooser.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			
			// With the cache bound, downloadAudio is called directly; otherwise a DOWNLOAD intent
			// with AUTOPLAY false starts the cache service to do it.
			case R.id.download:
				if (audioCache != null)
				{
					audioCache.downloadAudio(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(intent);
				}
				
				return true;
				
			case R.id.cancel_download:
				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentFile());
				}
				
				return true;
				
			case R.id.delete:
				if (audioCache != null)
				{
					audioCache.deleteItem(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				
				return true;
			
			// Jumps to the playlist's current index. -1 means nothing is current, and a toast is
			// shown.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				return true;
				
			// Seeks the player to 0 whenever it holds this playlist, even when it is on another
			// track. The cache priority reset uses the playlist's current item, and the bar is
			// reset only when the service is on this track.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					
					if (audioCache != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						
						if (currentItem != null)
							audioCache.setItemPriority(currentItem.uri, 0);
					}
					
					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				
				return true;
			
			// STOP is sent only when the service holds this playlist, so another playlist's
			// playback is never stopped from here.
			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
		}
		
		startActivity(intent);
		
		return true;
	}
	
	/**
	 * Recomputes every visibility each time the menu is prepared, which is triggered by
	 * supportInvalidateOptionsMenu. Unlike updateMenuItems, Cancel also shows for QUEUED files.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// For example, with playlist current index 2, shown track 4 and the service
				// holding this playlist, "go to current" is visible; on track 2, or with index -1,
				// it is hidden.
				gotoCurrentItem.setVisible(isPlaylistActive && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
				gotoCurrentItem.setVisible(false);
		}
		
		// Download, cancel and delete all need the cache and a playlist, and are hidden together
		// when either is missing or downloads are disabled.
		if (!downloadEnabled || audioCache == null || playlist == null)
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		else
		{
			String fileName = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = (item != null && item.isRemote() && !audioCache.hasLocalFile(fileName));
			
			if (downloadItem != null)
			{
				boolean visible = (canDownload && isDownloadable(fileName));
				
				downloadItem.setVisible(visible);
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = (canDownload && isQueuedOrDownloading(fileName));
			
				cancelDownloadItem.setVisible(visible);
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible(item != null && item.isRemote() && audioCache.hasLocalFile(getCurrentFile()));
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Builds the context menu from the current state. Items that are not remote, already stored
	 * locally or missing offer playback controls. Remote items without a local copy offer
	 * download, cancel and stream entries plus pause and stop. Rewind and Delete are added for
	 * both kinds. Without a cache or playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCache == null || playlist == null)
			return;

		AudioItem item;

		item = playlist.getItem(trackIndex);

		if (item == null || !item.isRemote() || audioCache.hasLocalFile(getCurrentFile()))
		{
			if (audioService == null)
			{
				if ( !isPlayingCurrentTrack() || !audioService.isPlaying() )
					addMenuItem(menu, MenuItems.Play, R.string.audio_context_menu_play);
			}
			else
			{
				if ( !isPlayingCurrentTrack() || !audioService.isPlaying() )
					addMenuItem(menu, MenuItems.Play, R.string.audio_context_menu_play);

				if ( isPlayingCurrentTrack() && audioService.isPlaying() )
					addMenuItem(menu, MenuItems.Pause, R.string.audio_context_menu_pause);

				if ( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) )
					addMenuItem(menu, MenuItems.Stop, R.string.audio_context_menu_stop);
			}
		}
		else
		{
			// Download and Play and Download appear together, under the same rule isDownloadable
			// applies.
			if (downloadEnabled && isDownloadable(getCurrentFile()))
			{
				addMenuItem(menu, MenuItems.DownloadAndPlay, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MenuItems.Download, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFile()))
				addMenuItem(menu, MenuItems.CancelDownload, R.string.audio_context_menu_cancel_download);

			boolean canStream = false;
			String currentFile = getCurrentFile();
			
			if (audioCache != null)
			{
				CacheStatus status = audioCache.getItemStatus(currentFile);

				// Stream is offered only when the item is not already streaming, downloading,
				// downloaded, playing or paused.
				canStream = (status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED);
			}

			if (canStream)
				addMenuItem(menu, MenuItems.Stream, R.string.audio_context_menu_stream);

			if (isPlayingCurrentTrack() && audioService.isPlaying() )
				addMenuItem(menu, MenuItems.Pause, R.string.audio_context_menu_pause);

			if ( isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()) )
				addMenuItem(menu, MenuItems.Stop, R.string.audio_context_menu_stop);
		}

		// Rewind shows only when the bar is past 0, and the bar is null after onStop.
		boolean showRewind = (seekBar != null && seekBar.getProgress() > 0);

		if (showRewind)
			addMenuItem(menu, MenuItems.Rewind, R.string.audio_context_menu_rewind);

		if (audioCache.hasLocalFile(getCurrentFile()))
			addMenuItem(menu, MenuItems.Delete, R.string.audio_context_menu_delete);
	}

	/**
	 * Ids of the context menu items added by onCreateContextMenu and handled in
	 * onContextItemSelected.
	 */
	final class MenuItems
	{
		final static int DownloadAndPlay = 11;
		final static int Download = 12;
		final static int CancelDownload = 13;
		final static int Stream = 14;
		final static int Play = 15;
		final static int Pause = 16;
		final static int Stop = 17;
		final static int Rewind = 18;
		final static int Delete = 19;
	}

	/**
	 * Download and Play, Play and Stream break out of the switch and reach the analytics call at
	 * the end. Every other handled item returns on its own.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent;

		switch (menuItem.getItemId())
		{
			case MenuItems.DownloadAndPlay:
			{
				if (playlist == null)
					return true;

				AudioItem item = playlist.getItem(trackIndex);

				if (item == null)
					return true;

				// A fresh notification id is used for each request. The pending intent goes either
				// to startDownload on the bound cache or, unbound, to a DOWNLOAD intent with
				// AUTOPLAY true and AUTOPLAY_INTENT.
				int notificationId = IdGenerator.nextId();
				PendingIntent pendingIntent = Podcast_1590134351_9bc330dec7.createServicePendingIntent(this, playlist, trackIndex, item.title, notificationId);

				if (audioCache != null)
				{
					audioCache.startDownload(getCurrentFile(), false, true, pendingIntent);
				}
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
			}
			break;

			case MenuItems.Play:
				startPlayback(playbackMode);
				break;

			case MenuItems.Download:
				if (audioCache != null)
				{
					audioCache.downloadAudio(getCurrentFile(), false);
				}
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case MenuItems.CancelDownload:
				if (audioCache != null)
					audioCache.cancelDownload(getCurrentFile());

				return true;

			case MenuItems.Stream:
				startPlayback(PlayMode.STREAM);
				break;

			case MenuItems.Pause:
				// The check is repeated here because the menu may have been built before the
				// player changed track.
				if (isPlayingCurrentTrack())
					pausePlayback();

				return true;

			case MenuItems.Stop:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);

					startService(stopIntent);
				}

				return true;

			// Same rules as the options menu's rewind: seeking needs only the playlist to be
			// active, while the bar reset needs the service on this track.
			case MenuItems.Rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (audioCache != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();

						if (item != null)
							audioCache.setItemPriority(item.uri, 0);
					}

					if (getSeekBar() != null && isPlayingCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;

			case MenuItems.Delete:
				if (audioCache != null)
				{
					audioCache.deleteItem(getCurrentFile());
				}
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);

					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}

				return true;

			default:
				return super.onContextItemSelected(menuItem);
		}

		getActivityTitleForAnalytics();
		return true;
	}
}
