/*
 * An Android activity that shows one episode from a podcast playlist, with play and pause buttons,
 * a seek bar, time and status labels, and menus to stream, download, cancel, delete, rewind and
 * share. onStart binds to two services and onStop releases them. AudioService plays the audio.
 * AudioCacheService tracks download status and keeps a saved position per episode URI. Three local
 * broadcast receivers, registered and unregistered in the same pair of methods, report playback,
 * downloader and cache events. The shown episode is trackIndex within playlist, and showTrack,
 * syncWithService and the receivers refresh the views from that pair. Most helpers check
 * audioService and cacheService for null, because either may not be connected yet. The seek bar's
 * progress goes to the cache as the item's priority and comes back through getCacheIndex, so the
 * next play starts from it.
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

import com.soldedex.andapps21.AudioService.PlaybackState;
import com.soldedex.andapps21.CacheItem.CacheStatus;

/**
 * Lifecycle order matters. onCreate inflates the controls and registers context menus. onStart
 * resolves the playlist, shows the track, binds both services and registers the receivers. onStop
 * saves the cache, unbinds and unregisters, and the same steps run again on the next start.
 */
@SuppressWarnings("deprecation")
public class Podcast_1589786373_241972e1dd_Episode extends AndromoActivity {
	/**
	 * Filled by audioConnection from the binder and set back to null on disconnect and in onStop.
	 * Every use has to allow for null.
	 */
	private AudioService audioService;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Filled by cacheConnection. While it is null, status queries report NONE or false, and the
	 * download actions fall back to intents sent to AudioCacheService.
	 */
	private AudioCacheService cacheService;

	/**
	 * Set when bindService is issued for the cache, before the connection arrives. Together with
	 * cacheBound it stops onStart from binding twice, and onStop clears both.
	 */
	private boolean cacheBindRequested;

	private boolean cacheBound;

	/**
	 * Toggled by the blinkTimer runnable, so the current-time label alternates between visible and
	 * invisible on each tick.
	 */
	private boolean blinkState;

	private ProgressBar downloadProgress;

	/**
	 * Only written by onToolbarSwatchReady when it receives a color other than -1. It is then used
	 * as the background of the controls and the header.
	 */
	private int swatchColor;

	/**
	 * -1 means no episode is shown yet. showTrack changes it only after the playlist has returned
	 * an item for the new index, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	private AudioServiceReceiver audioReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * STREAM until onStart replaces it with the preference from PodcastPreferences.getPlayMode.
	 * The play button and context item 15 use it, while item 14 always streams.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private View buttonsView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView statusText;

	private TextView timeCurrent;

	private TextView timeTotal;

	/**
	 * Default tint for the icons and labels. applyColors overwrites it with either the color it is
	 * given or the toolbar theme's text color.
	 */
	private int themeColor = 0xDFFFFFFF;

	/**
	 * Static and only read. It decides whether the download items may appear in the context menu
	 * and in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * The four options menu items are looked up in onCreateOptionsMenu and stay null until the
	 * menu is first built, which is why every updater checks them.
	 */
	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	private MenuItem gotoTrackItem;

	/**
	 * Comes from the playlist manager or is replaced by the service's own instance when both
	 * describe the same playlist, so index changes made by the service show up here.
	 */
	private Playlist playlist;

	/**
	 * Used only to post the status restore that runs 4500 ms after a DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	/**
	 * Analytics id for this activity, or -1 if not yet resolved.
	 */
	int analyticsId = -1;

	private boolean shareEnabled = true;

	private SeekBar seekBar;

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

	/**
	 * serviceBinding turns true as soon as bindService is called. serviceBound turns true only
	 * after the binder has yielded a non-null service. onStop clears both so that the next onStart
	 * binds again.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	
	/**
	 * The pause button and, while something is playing, the whole buttons container route to
	 * pausePlayback. pausePlayback does nothing unless the service is on this track.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Plays the shown track using the play mode from the preferences. setButtonsVisible installs
	 * this listener on the container when nothing is playing.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	public Podcast_1589786373_241972e1dd_Episode()
	{
		super();
	}

	/**
	 * Looks the seek bar up lazily and caches it. Callers then read the seekBar field directly
	 * once this returns non-null. onStop clears the field, so the view is looked up again after a
	 * restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Runs when the AudioService bind finishes. It takes the service from the binder's reference
	 * and then reconciles its own playlist with the one the service holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// An empty reference leaves serviceBound false and skips the reconciling below.
			if (audioService == null) return;
			serviceBound = true;
			
			updateSeekBar();
			
			// Four cases when this screen has a playlist. If the service's playlist is empty, the
			// service gets ours. If both are the same playlist, we adopt the service's copy. If
			// the service is busy with a different playlist, it is left alone. Otherwise the
			// service gets ours.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value this activity sends as PLAYER_TYPE in its
					// play and start intents. AudioServiceReceiver and the branch below check for
					// it.
					audioService.playerType = 2; 
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// The playlist is the same, but it may have changed,
					// so use the service's playlist
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.playbackState == PlaybackState.Preparing ||
					servicePlaylist.playbackState == PlaybackState.Playing ||
					servicePlaylist.playbackState == PlaybackState.Paused) {
					// If the service is active and playing a different playlist,
					// we should let that continue
				}
				else {
					// The service wasn't active, so use the current playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2; 
				}
				
				// Update the menu - the playback state may have changed
				supportInvalidateOptionsMenu();
				
				// When the service is paused on the very item shown here, the time label stops
				// blinking and stays visible.
				if (audioService != null) {
					// Update the blinker, if needed
					if (playlist.getCurrentIndex() == trackIndex &&
						audioService.playbackState == PlaybackState.Paused) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null &&
							currentItem.isSameItem(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}				
			}
			else {
				// The user might be viewing the playlist that the service is currently playing,
				// opened from another screen.
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own, the screen adopts the service's playlist only when
				// the service player has type 2. The playlist's ownerClassName must also equal
				// this class's name, or this class's name must contain its classNameFragment.
				if (servicePlaylist != null && servicePlaylist.size() > 0 && 
					audioService.getPlayerType() == 2) {
					String thisClassName = getClass().getName();
					if (thisClassName.equals(servicePlaylist.ownerClassName) || thisClassName.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						
						// The service has the same playlist as us, we can set the track
						int trackIndex = playlist.getCurrentIndex();
						showTrack(trackIndex);
					}					
				}							
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes every guard treat the service as absent until the next
			// bind.
			serviceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * An item is added only if its id is not in the menu yet, so each of the ids 11 to 19 appears
	 * at most once per menu.
	 */
	private static void addMenuItem(ContextMenu m, int id, int title)
	{
		if (m.findItem(id) == null) {
			m.add(0, id, 0, title);
		}
	}

	private void applyColors(int color)
	{
		// -1 asks for the text color of the toolbar theme. If that attribute resolves to 0,
		// themeColor keeps its current value and that value is applied.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));	
				themeColor = color;			
			}
		}
		else {
			themeColor = color;
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			// SRC_IN replaces the icon's colors with themeColor and keeps the icon's alpha, so the
			// glyph shape is preserved.
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}

		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
	}

	private String getCurrentFile()
	{
		// Gives the shown episode's URI. With no playlist or no item at trackIndex it returns an
		// empty string, which isCurrentFile never treats as a match.
		if (playlist != null) {
			AudioItem customAudio = playlist.getItem(trackIndex);
			if (customAudio != null) {
				return customAudio.uri;
			}
		}

		return "";
	}

	/**
	 * Shows the go-to-current-track menu item when another track
	 * of this playlist is active in the service.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null) {
			boolean gotoTrackVisible = gotoTrackItem.isVisible();
			// The go-to item shows only when the service is bound, a track is shown, the service
			// holds this playlist and the playlist's current index differs from the shown one. The
			// menu is invalidated only when that visibility actually flips.
			boolean visible = audioService != null &&
				trackIndex != -1 && 
				isPlaylistActive() && 
				!isCurrentTrack();
			if (gotoTrackVisible != visible) {
				gotoTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isDownloading(String fileName)
	{
		// Only DOWNLOADING counts here. isQueuedOrDownloading below also counts QUEUED, and the
		// two menu paths use different ones for the cancel item.
		if (cacheService == null) return false;

		return cacheService.getItemStatus(fileName) ==
			CacheStatus.DOWNLOADING;
	}

	private boolean isQueuedOrDownloading(String fileName)
	{
		if (cacheService == null) return false;

		CacheStatus status = cacheService.getItemStatus(fileName);
		return status == CacheStatus.QUEUED ||
			status == CacheStatus.DOWNLOADING;
	}

	private boolean isCurrentFile(String fileName)
	{
		// Null and empty names never match. Any other name matches when it equals the shown
		// episode's URI.
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile()));
	}

	private boolean isCurrentTrack()
	{
		// Compares only the playlist's own current index with the shown index and does not consult
		// the service.
		boolean result =
			playlist != null &&
			playlist.getCurrentIndex() == trackIndex;
		return result;
	}
	
	private boolean isCurrentPlaying()
	{
		// True whenever the service holds this playlist and its currentTrackIndex is the shown
		// track, whether it is playing, paused or stopped.
		boolean result =
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex;
		return result;
	}
	
	private boolean isPlaylistActive()
	{
		// True when the service is bound and holds the same playlist, regardless of which track it
		// is on.
		boolean result =
			audioService != null && 
			playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	private void updateStatus(CacheStatus status)
	{
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY blank the label. Every other status shows its own label from
			// getLabel.
			if (status == CacheStatus.STOPPED ||
				status == CacheStatus.READY) {
				// Don't display these
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private CacheStatus resolveCacheState(String fileName, CacheStatus defaultStatus)
	{
		// Prefers the cache's status and falls back to the given default only when the cache
		// reports NONE or is unbound. For example, NONE with default PLAYING gives PLAYING, and
		// DOWNLOADED with the same default stays DOWNLOADED.
		CacheStatus result = cacheService != null ?
			cacheService.getItemStatus(fileName) : CacheStatus.NONE;
		
		if (result == CacheStatus.NONE) {
			result = defaultStatus;
		}
		
		return result;
	}

	private CacheStatus getCacheState(String fileName)
	{
		// Same lookup as resolveCacheState but with no fallback, so an unbound cache gives NONE.
		return cacheService != null ? cacheService.getItemStatus(fileName) :
			CacheStatus.NONE;
	}
	
	private void setStatusText(String text)
	{
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Starts the AudioService, which can then be used to play the episode
	 * in the background.
	 */
	private void startAudioService(Intent action)
	{
		// Starting the service before binding keeps it running on its own after onStop unbinds
		// this activity.
		startService(action);

		// When a bind is already in place, no new onServiceConnected will arrive, so the seek bar
		// is refreshed here instead.
		if (!serviceBound) {
			// Not bound yet, so bind now
			serviceBinding = true;
			bindService(action, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// The service is already bound, so update the state here
			updateSeekBar();
		}
	}

	/**
	 * Plays the currently selected track.
	 * @param playMode how to play the track when it isn't cached.
	 */
	private void playTrack(PlayMode playMode)
	{
		// Does nothing without a playlist or with an index the playlist rejects, for example -1
		// before any track is shown.
		if (playlist == null) return;
		if (!playlist.isValidIndex(trackIndex)) return;
		
		// The playlist is handed to a bound service before the PLAY intent is sent, so the
		// intent's track index refers to this playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2; 
			audioService.setActive(true);
		}
		
		AudioItem customAudio = playlist.getItem(trackIndex);
		if (customAudio == null) return;

		// Local files and assets play directly through the final else branch. Remote items that
		// are not live streams go through the cache checks below.
		if (!customAudio.isLocalFile() && 
			!customAudio.isAsset()) {
			
			if (!customAudio.isLiveStream() &&
				(
				customAudio.isRemote())
				) {
				// A remote episode cannot be played without the cache service, because the cache
				// decides between the local copy, streaming and downloading.
				if (cacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache,
						Toast.LENGTH_LONG).show();
					return;
				}
				// An episode that is already cached plays from the local copy. Its status reads
				// PLAYING unless the service is already on this file and reports that it is
				// streaming.
				if (cacheService.hasLocalFile(customAudio.uri)) {
					Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
				
					// The seek bar's progress, which may be a restored position, becomes SEEK_TO
					// and is also stored as the item's priority. If playback stops, the next view
					// restores it.
					int seek = getSeekPosition();
					playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seek);

					cacheService.setItemPriority(customAudio.uri, seek);
					CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) ?
								audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING :
							CacheStatus.PLAYING;
					updateStatus(status);
					
					startAudioService(playIntent);
					return;
				}
				
				// Stream mode plays straight from the network. The status is STREAMING unless the
				// service is already on this file and reports playing from cache.
				if (playMode == PlayMode.STREAM) {
					Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
				
					int seek = getSeekPosition();
					playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seek);

					cacheService.setItemPriority(customAudio.uri, seek);
					CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) ?
								audioService.isPlayingCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING :
							CacheStatus.STREAMING;
					updateStatus(status);
					
					startAudioService(playIntent);
					return;
				}
				else {
					// In the non-streaming mode, a download is queued that plays the track once
					// it is done (through the list screen's play PendingIntent), unless the file
					// is already queued, downloading, downloaded or playing. The position is
					// stored first.
					if (canDownload(customAudio.uri)) {
						String fromUri = customAudio.uri;
						if (fromUri != null && fromUri.length() > 0) {
							// Downloads need external storage, so without it only a toast is
							// shown.
							if (StorageUtils.isExternalStorageAvailable()) {
								int seekTo = getSeekPosition();
								cacheService.setItemPriority(customAudio.uri, seekTo);
								// A fresh id from IdGenerator is the request code, so this play
								// PendingIntent is not merged with an earlier one built for the
								// same intent.
								PendingIntent autoPlayIntent =
									Podcast_1589786373_241972e1dd.buildPlayPendingIntent(this, playlist, trackIndex,
										customAudio.title, IdGenerator.nextId());
								// startDownload returns false when the download could not be
								// started, and the user then gets a toast.
								if (!cacheService.startDownload(fromUri, false, true, autoPlayIntent)) {
									Toast.makeText(this, R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
		else {
			// Local and asset items need no cache, so the position is stored only when the cache
			// is bound and the status is shown as PLAYING.
			Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
				getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
		
			int seek = getSeekPosition();
			playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seek);

			if (cacheService != null) {
				cacheService.setItemPriority(customAudio.uri, seek);
			}
			updateStatus(CacheStatus.PLAYING);
			
			startAudioService(playIntent);
			return;
		}
	}
	
	private void pausePlayback()
	{
		// Acts only when the service holds this playlist and sits on this track. The cache status
		// is set to PAUSED before the PAUSE intent goes to the service.
		if (audioService != null && playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentTrackIndex == trackIndex) {

			if (cacheService != null) {
				cacheService.setItemStatus(getCurrentFile(), CacheStatus.PAUSED);
			}

			Intent pauseIntent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}
	
	private void setButtonsVisible(boolean visible)
	{
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// The flag means "playing". True shows pause, hides play and makes a tap on the
			// container pause. False does the reverse.
			buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Whether the specified URL can still be queued for download.
	 * 
	 * @param fromUri URL to check
	 */
	private boolean canDownload(String fromUri)
	{
		// With no cache service nothing can be queued. Every status except QUEUED, DOWNLOADING,
		// DOWNLOADED and PLAYING allows a download, for example STREAMING, PAUSED, CANCELLED or
		// NONE.
		if (cacheService == null) return false;
		
		CacheStatus status = cacheService.getItemStatus(fromUri);
		return status != CacheStatus.QUEUED &&
			status != CacheStatus.DOWNLOADING &&
			status != CacheStatus.DOWNLOADED && 
			status != CacheStatus.PLAYING;
	}
	
	/**
	 * Besides stopping the timer, the label is forced visible, because the timer may have stopped
	 * in its invisible phase.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrent != null) {
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		// Starts only when the time label has already been looked up, so calling this before
		// setCurrentTime has run does nothing.
		if (blinkTimer != null &&
			timeCurrent != null) {
			blinkTimer.start();

			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		// The bar goes back to zero and the label to "0:00". The maximum is left as it was.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void setCurrentTime(String text)
	{
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	/**
	 * @return the current seek bar progress
	 */
	private int getSeekPosition()
	{
		// Falls back to 0 when the layout has no seek bar, so playback then starts from the
		// beginning.
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void refreshStatus(String fileName)
	{
		// Without the cache service the label is left untouched instead of being cleared.
		if (cacheService != null) {
			CacheStatus status = cacheService.getItemStatus(fileName);
			updateStatus(status);
		}	}

	private void hideDownloadProgress()
	{
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates the visibility of the download menu items,
	 * based on the current download status.
	 */
	private void updateMenuItems()
	{
		// Changes are collected first so the menu is invalidated at most once per call.
		boolean invalidate = false;

		if (cacheService != null && playlist != null) {

			String fromUri = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// "Podcast" here means a remote item with no local copy. Only those get download and
			// cancel. Delete needs a remote item that does have a local copy.
			boolean isPodcast = item != null &&
				(
					item.isRemote()
				) &&
				!cacheService.hasLocalFile(fromUri);
			
			if (downloadItem != null) {
				boolean downloadVisible = downloadItem.isVisible();
				boolean visible = isPodcast && 
					canDownload(fromUri);
				if (downloadVisible != visible) {
					downloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelDownloadVisible = cancelDownloadItem.isVisible();
				// In this path cancel depends on DOWNLOADING alone. onPrepareOptionsMenu also
				// shows it for QUEUED, so the two can disagree until the menu is prepared again.
				boolean visible = isPodcast && 
					isDownloading(fromUri);
				if (cancelDownloadVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteVisible = deleteItem.isVisible();
				boolean visible = item != null && item.isRemote() &&
					cacheService.hasLocalFile(getCurrentFile());
				if (deleteVisible != visible) {
					deleteItem.setVisible(visible);
					invalidate = true;
				}
			}
		}
		else {
			// Without the cache or a playlist, all three download-related items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call rather than through getSeekBar, so a fresh
		// layout after a restart is picked up.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean inPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrent = inPlaylist &&
				audioService.currentTrackIndex == trackIndex;
	
			// When the service is prepared on this track, the bar takes the service's duration and
			// position. For example, duration 300000 and position 65000 give max 300000 and
			// progress 65000.
			if (audioService.isPrepared() &&
				isCurrent) {
				seekBar.setMax(audioService.getDuration());
				int timeElapsed = audioService.getPosition();
				String currentTime = "0:00";
				if (timeElapsed > 0) {
					seekBar.setProgress(timeElapsed);
					currentTime = TimeFormatter.formatMilliseconds(timeElapsed);
				}
				else {
					seekBar.setProgress(0);
				}
				setCurrentTime(currentTime);
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatMilliseconds(duration) : "0:00");
	
				if (audioService.isPlaying()) {
					// Starts the once-per-second refresh loop only while playing. The loop keeps
					// rescheduling itself from progressUpdater.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// Otherwise the position saved in the cache is shown. Zero or a negative value
				// resets the bar.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					int cachedPos = cacheService.getCacheIndex(item.uri);
					String currentTime = "0:00";
					if (cachedPos > 0) {
						seekBar.setProgress(cachedPos);
						currentTime = TimeFormatter.formatMilliseconds(cachedPos);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);
				}
				else {
					seekBar.setProgress(0);
				}
			}
	
			// Only user drags act. The service seeks only when it is on this track, but the label
			// and the stored position always follow the drag, so a later play starts there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean inPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrent = inPlaylist &&
							audioService.currentTrackIndex == trackIndex;
						if (isCurrent) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMilliseconds(progress));
						if (cacheService != null) {
							cacheService.setItemPriority(getCurrentFile(), progress);
						}
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
	
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
	
			// Pause shows only while the service is playing this exact track. Otherwise play
			// shows.
			setButtonsVisible((audioService.isPlaying() && isCurrent));
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
	
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			// Runs every 1000 ms while the service plays, and stops rescheduling once it pauses or
			// stops. Because onStop sets seekBar to null, a pending run after onStop ends the
			// loop.
			if (seekBar != null && audioService != null &&
				(audioService.isPlaying() || audioService.isPaused())) {
				boolean inPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrent = inPlaylist &&
					audioService.currentTrackIndex == trackIndex;
				// The bar moves only for this track, but the loop continues while another track
				// plays, so it picks up again if the service reaches this one.
				if (isCurrent) {
					int timeElapsed = audioService.getPosition();
					if (timeElapsed > 0) {
						seekBar.setProgress(timeElapsed);
						setCurrentTime(TimeFormatter.formatMilliseconds(timeElapsed));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
	
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each branch acts only on events about the episode shown here, matched by URI. LOADED is
	 * matched by cache file name instead.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				// The two names are the cache files that cacheConnection and onStart pass to
				// switchCurrentFile and preloadCache. Loading either one can change which menu
				// items apply.
				if (fileName != null &&
					(fileName.equals("audio_cache.dat") ||
					fileName.equals("Podcast_1589786373_241972e1dd_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					String currentFile = getCurrentFile();
					if (fromUri.equals(currentFile)) {
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// On a finished download or an item already in the cache, the progress bar goes
				// away and the status becomes DOWNLOADED. The playback position is saved as well.
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateMenuItems();
						updateStatus(CacheStatus.DOWNLOADED);
	
						// Store the downloaded status, with the playback position if known
						if (fromUri != null && cacheService != null && playlist != null) {
							// A position of -1 means the audio service is not on this track. The status is
							// then stored without touching the saved position.
							int currentPosition = (isCurrentPlaying() && audioService.isPrepared()) ? audioService.getPosition() : -1;
							// A position of 0 from a prepared service on this track is still
							// stored, because only -1 skips the position.
							if (currentPosition != -1) {
								cacheService.setItemPriorityAndStatus(fromUri, currentPosition, CacheStatus.DOWNLOADED);
							}
							else {
								cacheService.setItemStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}			
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a deleted notice, then 4500 ms later replaces it with the real state.
				// Playing or paused in the service wins, and otherwise the cache status for the
				// URI is used.
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatus(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused()) {
											updateStatus(CacheStatus.PAUSED);
										}
										else if (cacheService != null) {
											updateStatus(cacheService.getItemStatus(getCurrentFile()));
										}
									}
									else if (cacheService != null) {
										updateStatus(cacheService.getItemStatus(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						
						Toast.makeText(Podcast_1589786373_241972e1dd_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
				// A cancelled download shows CANCELLED and recomputes the menu items so download
				// appears again.
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateStatus(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty error message from the cache service is shown in full. Without one,
				// the generic ERROR label is used.
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
						// If the error message is not null or empty, display it
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						// Otherwise the status will just be ERROR
						else {
							updateStatus(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// The status extra must be the exact name of a CacheStatus constant, because
				// valueOf throws IllegalArgumentException for any other string.
				String file = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFile())) {
						String statusString = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
						if (statusString != null) {
							CacheStatus status = CacheStatus.valueOf(statusString);
							updateStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}

	}

	/**
	 * Mirrors the service's playback events onto this screen. State changes are applied only for
	 * this screen's player type and shown track, and other events are filtered by file, playlist
	 * or bound state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
				int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");

				// Matches only when the broadcast is for player type 2, the playlist's current
				// index is the shown track and the broadcast item is that same item. Anything else
				// falls to the reset branch below.
				if (playerType == 2 &&
					playlist != null && item != null &&
					playlist.getCurrentIndex() == trackIndex &&
					item.isSameItem(playlist.getCurrentItem())) {
					setButtonsVisible(PlaybackState.valueOf(stateName) == PlaybackState.Playing);

					CacheStatus status;
					// The time label blinks while playing or stopped and stays steady while
					// paused. The seek bar is refreshed on Playing, which also restarts the
					// progress loop.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						status = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
					}
					else if (PlaybackState.valueOf(stateName) == PlaybackState.Paused) {
						stopBlinking();
						status = CacheStatus.PAUSED;
					}
					else if (PlaybackState.valueOf(stateName) == PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						status = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
					}
					else if (PlaybackState.valueOf(stateName) == PlaybackState.Preparing) {
						// While preparing a remote item with no local copy, "buffering" is shown.
						// Returning early skips updateStatus, so the buffering text is not
						// overwritten.
						startBlinking();
						
						if (playlist != null) {
							AudioItem customAudio = playlist.getItem(trackIndex);
							if (customAudio != null &&
								(customAudio.isRemote()) &&
								(cacheService == null ||
								!cacheService.hasLocalFile(customAudio.uri))) {
								setStatusText(getString(R.string.buffering));
							}							
						}
						
						return;
					}
					else {
						return;
					}

					updateStatus(status);

					// Playing can move the playlist's current index, so the go-to item's
					// visibility is recomputed.
					if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				else {
					// A state for another player or another track puts this screen into its idle
					// look: bar at zero, play button shown and blinking time.
					resetProgress();
					setButtonsVisible(false);
					startBlinking();
				}
			}
			else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for the shown file move the bar and label and store the
				// position. After a restart, restoreProgress shows the same point.
				String file = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
				if (isCurrentFile(file)) {
					int pos = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMilliseconds(pos));
					}
					if (cacheService != null) {
						cacheService.setItemPriority(file, pos);
					}
				}
			}
			else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
				// The index defaults to -1, which showTrack ignores when the playlist has no item
				// there. The screen follows the service only while the service holds this
				// playlist.
				int track = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
				if (track != trackIndex && isPlaylistActive()) {
					// Switch to the new track
					showTrack(track);
				}
			}
			else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
				// Only shows ERROR while bound, so broadcasts that arrive during the bind window
				// are ignored.
				if (audioService != null) {
					updateStatus(CacheStatus.ERROR);
				}
			}
		}

	};

	/**
	 * Reports progress and end states of the file downloader for the shown episode's URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						long progressBytes = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
						// With a known total, the label shows "x of y" and the bar is scaled by
						// TimeFormatter.toProgressValue. The bar hides once progress reaches the
						// total. With total 0, only the downloaded size is shown.
						if (totalBytes > 0) {
							setStatusText(TimeFormatter.formatDownloadProgress(context, 
								progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
							int progress = TimeFormatter.toProgressValue(progressBytes);
							int total = TimeFormatter.toProgressValue(totalBytes);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress >= total ? View.GONE : View.VISIBLE);
							}
						}
						else {
							setStatusText(TimeFormatter.formatDownloadedSize(context, 
								progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// A cancel from the downloader shows CANCELLED, hides the bar and recomputes the
				// menu items.
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateStatus(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action)) {
				// Same message-or-label rule as the cache error, plus the progress bar is hidden.
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
						// If the error message is not null or empty, display it
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						}
						// Otherwise the status will just be ERROR
						else {
							updateStatus(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}

	}

	/**
	 * Runs when the cache bind finishes. It points the cache at its files, then brings the status,
	 * saved position and menu items up to date for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
			IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// The switch and the preload happen before any status lookup, so the lookups below
			// read the right files.
			if (cacheService != null) {
				cacheService.switchCurrentFile("audio_cache.dat");
				cacheService.preloadCache("Podcast_1589786373_241972e1dd_cache.dat");
				
				if (playlist != null) {
					AudioItem customAudio = playlist.getItem(trackIndex);
					if (customAudio != null) {
						String fromFile = customAudio.uri;
						refreshStatus(fromFile);

						// Only restore the saved progress when the service isn't playing this track;
						// otherwise the service's own position is shown.
						boolean isCurrent = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							audioService.currentTrackIndex == trackIndex;
	
						// When the service is on this track, its live position wins and the stored
						// one is not applied.
						if (!isCurrent) {
							restoreProgress(fromFile);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. cacheBindRequested stays set until onStop, so
			// onStart does not issue a second bind meanwhile.
			cacheBound = false;
			cacheService = null;
		}
	};

	private void restoreProgress(String fromUri)
	{
		if (cacheService != null) {
			int progress = cacheService.getCacheIndex(fromUri);
			// Only positive positions are applied. Zero or negative leaves the bar as it is.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMilliseconds(progress));
				}
			}
		}	}

	/**
	 * The runnable flips the label's visibility on each tick. startBlinking and stopBlinking drive
	 * the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (timeCurrent != null) {
					timeCurrent.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		});

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1589786373_241972e1dd_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
		
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The ids are the ones onCreateContextMenu adds: 11 download and play, 12 download, 13
		// cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Cases that break
		// fall through to the final return true.
		switch (item.getItemId())
		{
			case 14:
				{
					// Stream always uses STREAM here, while play at 15 follows the play-mode
					// preference.
					playTrack(PlayMode.STREAM);
				}
				break;
			case 15:
				playTrack(playMode);
				break;
			case 16:
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isPlaylistActive()) {
					Intent i = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;
			case 18:
				if (isPlaylistActive()) {
					// Rewind resets the service and stores 0 for the playlist's current item. The
					// visible bar is reset only when the service is on the shown track.
					audioService.seekTo(0);
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getCurrentItem();
							if (audioItem != null) {
								cacheService.setItemPriority(audioItem.uri, 0);
							}
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Like the non-streaming play path, the download carries a play
						// PendingIntent with a fresh request code. Without a bound cache, the same
						// request is sent as a DOWNLOAD intent with AUTOPLAY set.
						int requestCode = IdGenerator.nextId();
						PendingIntent autoPlayIntent =
							Podcast_1589786373_241972e1dd.buildPlayPendingIntent(this, playlist, trackIndex, 
								audioItem.title, requestCode);

						if (cacheService != null) {
							cacheService.startDownload(getCurrentFile(), false, true, autoPlayIntent);
						}
						else {
							// The cache service isn't bound, so ask it to download via an intent
							Intent i = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
							i.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
							i.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(i);
						}
						break;
					}
				}
				return true;
			case 12:
				if (cacheService != null) {
					// A plain download with no autoplay, sent directly or through an intent when
					// the cache is not bound.
					cacheService.downloadAudio(getCurrentFile(), false);
				}
				else {
					Intent i = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					i.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 19:
				if (cacheService != null) {
					// Delete works whether or not the cache is bound. The DELETED broadcast that
					// comes back updates the label and menus.
					cacheService.deleteItem(getCurrentFile());
				}
				else {
					Intent i = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();

		return true;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1589786373_241972e1dd_activity_title);

		// The controls layout is inflated into the ViewStub before any control is looked up, so
		// the findViewById calls below can find play, pause and buttons.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// A long press on the play button, the pause button or their container opens the context
		// menu built in onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The id is looked up once and reused by showTrack's analytics call.
		if (analyticsId == -1) {
			// Look up the analytics id for this activity
			analyticsId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1589786373_241972e1dd");
		}

		// Only the index is restored here. onStart shows it once the playlist has been resolved.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null &&
			trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1589786373_241972e1dd_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyColors use the toolbar theme's text color until onToolbarSwatchReady
		// supplies one.
		applyColors(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The menu is filled only when the cache is bound and a playlist exists. Otherwise only
		// the header is set.
		if (cacheService != null && playlist != null) {
			AudioItem customAudio = playlist.getItem(trackIndex);
			boolean isPodcast = customAudio != null &&
				(customAudio.isRemote()) &&
				!cacheService.hasLocalFile(getCurrentFile());

			if (isPodcast) {
				// Only display these item(s) if downloads are enabled
				if (downloadEnabled &&
					canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				
				// Streaming is offered only when the episode is not already streaming,
				// downloading, downloaded, playing or paused.
				boolean canStream = false;
				String fromUri = getCurrentFile();
				if (cacheService != null) {
					CacheStatus status = cacheService.getItemStatus(fromUri);
					canStream = status != CacheStatus.STREAMING &&
						status != CacheStatus.DOWNLOADING &&
						status != CacheStatus.DOWNLOADED &&
						status != CacheStatus.PLAYING && 
						status != CacheStatus.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentPlaying() &&
					audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentPlaying() &&
					(audioService.isPlaying() ||
					audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					if (!isCurrentPlaying() ||
						!audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}						
				}
				else {
					if (!isCurrentPlaying() ||
						!audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentPlaying() &&
						audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentPlaying() &&
						(audioService.isPlaying() ||
						audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}						
				}
			}

			// Rewind is offered only when the bar shows a position past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			// Delete is offered whenever a local copy exists.
			if (cacheService.hasLocalFile(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Find the 'go to current track' item, so that we can hide it if nothing
		// is playing.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			// Show Share directly in the action bar
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// The intent is stored so later reads of getIntent see it. The playlist changes only if
		// the manager has one, and the track changes only if TRACK_INDEX is present.
		if (intent != null) {
			setIntent(intent);

			Playlist playlist = Podcast_1589786373_241972e1dd_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					// -1 means the playlist has no current track, and the user gets a toast.
					int track = playlist.getCurrentIndex();
					if (track != -1) {
						showTrack(track);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null) {
						if (playlist != null) {
							AudioItem customAudio = playlist.getCurrentItem();
							if (customAudio != null) {
								cacheService.setItemPriority(customAudio.uri, 0);
							}
						}
					}
					if (getSeekBar() != null && isCurrentPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.stop:
				if (isPlaylistActive()) {
					startService(new Intent("com.soldedex.andapps21.audio.action.STOP", null,
							getApplicationContext(), AudioService.class));
				}
				break;
			case R.id.download:
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentFile(), false);
				}
				else {
					Intent i = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					i.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(i);
				}
				break;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFile());
				}
				else {
					Intent i = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					startService(i);
				}
				
				break;
			case R.id.share: {
					// Describe the current episode, with its details and URI
					String subject = Podcast_1589786373_241972e1dd_Episode.this.getTitle().toString();
					// The subject starts as the activity title. With a playlist it becomes the
					// episode text, which stays empty if the item is missing.
					if (playlist != null) {
						String shareText = "";
						AudioItem customAudio = playlist.getItem(trackIndex);
						if (customAudio != null) {
							String title = customAudio.title;
							String artist = customAudio.artist;
							String album = customAudio.album;
							String publishDate = customAudio.date;
							
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasPublishDate = publishDate != null && publishDate.length() > 0;

							// Builds "title (details)" from whichever parts exist. For example,
							// title "Ep 5", artist "Guest" and a parsed date give "Ep 5
							// (Guest, Mar 3)". The URI is then appended after a space.
							if (hasArtist || hasAlbum || hasPublishDate) {
								String details = title + " (";
								if (hasArtist) {
									details += artist;
									if (hasAlbum) {
										details += ", " + album;
									}
									if (hasPublishDate) {
										Date parsedDate = DateParser.parse(publishDate);
										if (parsedDate != null) {
											details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasAlbum) {
									details += album;
									if (hasPublishDate) {
										Date parsedDate = DateParser.parse(publishDate);
										if (parsedDate != null) {
											details += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}									
								}
								else if (hasPublishDate) {
									Date parsedDate = DateParser.parse(publishDate);
									if (parsedDate != null) {
										details += DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}

								title = details + ")";
							}

							shareText = title + " " + customAudio.uri;
						}
						subject = shareText;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);

					shareIntent.setType("text/plain");
					// The listening_to string wraps the subject, which is sent as plain text to
					// any app that accepts ACTION_SEND.
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));

					startActivity(shareIntent);
				}
				break;
			case R.id.preferences: {
					Intent i = new Intent(this, PodcastPreferences.class);
					startActivity(i);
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed each time the menu is prepared. The go-to item shows when the service holds
		// this playlist and the playlist's current index is set and differs from the shown track.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean visible = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.getCurrentIndex() != -1 &&
					playlist.getCurrentIndex() != trackIndex;
				gotoTrackItem.setVisible(visible);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// Unlike updateMenuItems, this path also depends on downloadEnabled and shows cancel for
		// QUEUED as well as DOWNLOADING.
		if (downloadEnabled &&
			cacheService != null &&
			playlist != null) {

			String fromUri = getCurrentFile();
				
			AudioItem customAudio = playlist.getItem(trackIndex);
			boolean isPodcast = customAudio != null &&
				(
					customAudio.isRemote()
				) &&
				!cacheService.hasLocalFile(fromUri);
			
			if (downloadItem != null) {
				boolean visible = isPodcast && 
					canDownload(fromUri);
				downloadItem.setVisible(visible);
			}
			if (cancelDownloadItem != null) {
				boolean visible = isPodcast && 
					isQueuedOrDownloading(fromUri);
				cancelDownloadItem.setVisible(visible);
			}
			if (deleteItem != null) {
				boolean visible = customAudio != null && customAudio.isRemote() &&
					cacheService.hasLocalFile(getCurrentFile());
				deleteItem.setVisible(visible);
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate, and onStart then uses it to redisplay the same episode.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The shown track comes from the restored index when there is one. Otherwise it comes from
		// the launching intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast_1589786373_241972e1dd_PlaylistManager.getCurrentPlaylist();
		}

		// Display the current track (from the saved instance state), if possible
		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1) {
						showTrack(newTrackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, not started. The binding is asynchronous, so
		// audioService stays null until audioConnection runs.
		if (!serviceBound &&
			!serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent("com.soldedex.andapps21.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			// Tags the bind with player type 2, the same value the receivers and the connection
			// check for.
			startIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, and BIND_IMPORTANT raises its priority
		// while bound. If it is already bound, only its files are switched again.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;

			// Start the cache service explicitly before binding to it
			Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Podcast_1589786373_241972e1dd_cache.dat");
		}
		
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets the field back, which prevents double registration.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}		
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}		
		if (cacheReceiver == null) {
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
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Runs before any connection has arrived on a fresh bind, so at that point it does nothing
		// until audioConnection calls it again.
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The cache state is saved before the reference is cleared below.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinding also covers a bind that was requested but has not connected yet. All flags are
		// cleared so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The cached views are cleared so they are looked up afresh. Clearing seekBar also ends
		// any pending progressUpdater loop.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Tints the player controls and the episode header with the toolbar swatch color,
	 * and applies the theme color to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// -1 means no swatch, so the backgrounds are left alone, but the theme color is still
		// applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
	
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.swatchColor);
			}
		}

		applyColors(themeColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	private void showTrack(int trackIndex)
	{
		// Returns without changing anything when there is no playlist or no item at the index, so
		// trackIndex only ever points at an existing item.
		if (playlist == null) return;
		AudioItem customAudio = playlist.getItem(trackIndex);

		if (customAudio == null) return;

		this.trackIndex = trackIndex;

		String title = customAudio.title;
		String description = customAudio.description;
		String publishDate = customAudio.date;
		// A date that parses is shown relative to now, measured in minutes. A date that does not
		// parse is shown as given.
		if (publishDate != null && publishDate.length() > 0) {
			Date parsedDate = DateParser.parse(publishDate);
			Date currentDate = new Date();
			if (parsedDate != null) {
				publishDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), 
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
		}

		TextView titleTv = (TextView) findViewById(R.id.title_text);
		if (titleTv != null) {
			titleTv.setText(title);
		}

		TextView trackTv = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The position is shown 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
			// x_of_y string.
			String trackText = getString(R.string.x_of_y,
				this.trackIndex + 1, playlist.size());
			if (trackTv != null) {
				trackTv.setText(trackText);
				trackTv.setVisibility(View.VISIBLE);
			}
		}
		else if (trackTv != null) {
			trackTv.setVisibility(View.GONE);
		}

		TextView dateTv = (TextView) findViewById(R.id.date_text);
		if (publishDate != null && publishDate.length() > 0) {
			if (dateTv != null) {
				dateTv.setText(publishDate);
				dateTv.setVisibility(View.VISIBLE);
			}
		}
		else if (dateTv != null) {
			dateTv.setVisibility(View.GONE);
		}

		TextView descriptionTv = (TextView) findViewById(R.id.description_text);
		if (descriptionTv != null) {
			descriptionTv.setText(description == null ?
				getString(R.string.no_description) : description);
		}

		TextView artistHeadingTv = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistTv = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeadingTv != null) {
				artistHeadingTv.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistTv != null) {
				artistTv.setText(artist);
				artistTv.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeadingTv != null) {
				artistHeadingTv.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistTv != null) {
				artistTv.setVisibility(View.GONE);
			}
		}

		refreshStatus(customAudio.uri);

		// The download bar stays only while this episode is still downloading, so it does not
		// linger when switching from an episode that was.
		if (getCacheState(customAudio.uri) != CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		restoreProgress(customAudio.uri);
		// Duration is in seconds and the bar is in milliseconds: 1800 seconds gives max 1800000,
		// matching the positions the service reports.
		if (customAudio.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(customAudio.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(customAudio.duration * 1000);
			}
		}

		// Menus and playback controls are brought up to date last, once trackIndex and the views
		// reflect the new episode.
		updateGotoItem();
		updateMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		AnalyticsUtils.getActivityName(this, analyticsId);
	}
	
	private void syncWithService()
	{
		// Mirrors the STATE_CHANGED handling but reads the state from the service directly, so a
		// newly shown track matches the service without waiting for a broadcast.
		if (audioService != null) {
			// If the service is not on this track, the screen shows play with a steady time label
			// and leaves the status from refreshStatus.
			if (!isCurrentPlaying()) {
				setButtonsVisible(false);
				stopBlinking();
				return;
			}
			setButtonsVisible(audioService.isPlaying());

			PlaybackState state = audioService.getPlaybackState();
			CacheStatus status;
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				
				status = resolveCacheState(getCurrentFile(), CacheStatus.PLAYING);
			}
			else if (state == PlaybackState.Paused) {
				stopBlinking();
				status = CacheStatus.PAUSED;
			}
			else if (state == PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
	
				status = resolveCacheState(getCurrentFile(), CacheStatus.STOPPED);
			}
			else if (state == PlaybackState.Preparing) {
				// Preparing shows buffering for remote items with no local copy and returns before
				// updateStatus, so that text stays.
				startBlinking();
				
				if (playlist != null) {
					AudioItem customAudio = playlist.getItem(trackIndex);
					if (customAudio != null &&
						(customAudio.isRemote()) &&
						(cacheService == null ||
						!cacheService.hasLocalFile(customAudio.uri))) {
						setStatusText(getString(R.string.buffering));
					}							
				}
				
				return;
			}
			else {
				return;
			}

			updateStatus(status);
		}
	}
}
