/*
 * Shows a single podcast episode, picked from a shared playlist, with play and pause controls, a
 * seek bar, a status line, download progress and options and context menus for playing, streaming,
 * downloading, cancelling, rewinding and deleting. onStart takes the playlist from
 * Podcast_1590134149_be4e7fd18f_PlaylistManager and shows the saved or intent-supplied track. It
 * then binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * which onStop unregisters again along with unbinding both services. The two service references
 * are null until their connections arrive and after onStop, so helpers check them before use.
 * Service broadcasts and connection callbacks drive the refresh of buttons, seek bar, status text
 * and menu item visibility for the track held in trackIndex.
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
 * Activity whose state is the shown playlist, the shown track index and the two service
 * references; every control reads them afresh when it redraws.
 */
public class Podcast_1590134149_be4e7fd18f_Episode extends AndromoActivity
{


	/**
	 * Checks whether the parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Static and true here. It gates the download items in onCreateContextMenu and the whole
	 * download, cancel and delete block in onPrepareOptionsMenu; when false, that method hides all
	 * three options items.
	 */
	private static boolean downloadsEnabled = true;



	//
	// member variables
	//



	int analyticsId = -1;

	/**
	 * Index of the track shown on this screen.
	 */
	private int trackIndex = -1;

	/**
	 * Whether the share menu item is shown.
	 */
	private boolean showShareItem = true;

	/**
	 * Captured in onCreateOptionsMenu and null until the options menu has been built, so every
	 * visibility helper checks them before use.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Looked up lazily the first time a progress broadcast or hide request needs it.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers in pairs.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Cached view that is found on demand. onStop clears it so the next lookup finds the view
	 * again, and updateSeekBar re-finds it on every call.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Flipped by each blinker tick; it decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean statusVisible;


	/**
	 * The playlist whose track is shown here. It may differ from the
	 * playlist currently held by the audio service.
	 */
	private Playlist playlist;
	/**
	 * STREAM until onStart reads the saved preference; the play button and context item 15 pass it
	 * to playEpisode.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Set by onToolbarSwatchReady and used as the background of the controls and header layouts.
	 */
	private int toolbarColor;
	/**
	 * Bound to the thread that builds the activity (the main thread) and used to post the delayed
	 * status restore after a deletion.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * ARGB tint for icons and texts with alpha 0xdf. applyToolbarColor replaces it, and keeps it
	 * when no theme colour can be resolved.
	 */
	private int iconColor = 0xdfffffff;

	/**
	 * Single instances that updatePlayPauseButtons swaps onto buttonsView, so a tap on the
	 * container pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// AudioService
	private AudioService audioService;
	/**
	 * Binding is set as soon as bindService is requested and Bound when the connection arrives.
	 * Neither is cleared on a successful connect; onStop unbinds when either is set, so a bind
	 * that has not connected yet is released too.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceBound;
	/**
	 * Created and registered in onStart only while null; onStop unregisters it and sets it back to
	 * null, so each start registers exactly one.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * Reconciles this screen's playlist with the one the service already holds once the binder
	 * arrives.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceReference; when get() yields null the
			// callback returns before marking the service bound, so the screen keeps acting as if
			// it were unbound.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null)
				return;

			audioServiceBound = true;

			// Runs before the playlist checks below, so it compares against the playlist this
			// screen held when the connection arrived.
			updateSeekBar();

			// Three cases follow: the service has nothing, the service holds an equal playlist, or
			// the service holds some other playlist.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, so this screen's playlist is
				// installed.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Service has no playlist or an empty one, so set ours
					// as the current one.
					audioService.setPlaylist(playlist);
					// Player type 2 marks the episode player as owner; the same value goes into
					// the PLAY and START intents and is checked by the STATE_CHANGED handler and
					// by the ownership test further down.
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Our playlist matches the one already in the service,
					// so use the service's instance.
					playlist = servicePlaylist;
				}
				else
				{
					// Service has a playlist but it isn't ours. If the service
					// isn't preparing, playing or paused, set our playlist as
					// the current one; otherwise leave it alone.
					if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
							&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused)
					{
						// Only a playlist that is not preparing, playing or paused is replaced, so
						// audio from another screen keeps running.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Rebuilds the options menu so onPrepareOptionsMenu sees the now-set audioService
				// when it decides whether the go-to-track item is visible.
				supportInvalidateOptionsMenu();

				// If the current track is paused, blink the current time.

				if (audioService != null && playlist.getCurrentIndex() == trackIndex)
				{
					// The blink starts only when the service is paused and its current item is the
					// playlist's current item, which is also the shown track.
					if (audioService.playbackState == AudioService.PlaybackState.Paused)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							boolean paused = audioItem.isSameItem(audioService.getCurrentItem());
							if (paused)
								startStatusBlink();
						}
					}
				}
			}
			else
			{
				// Get the playlist currently in the service and check if it
				// belongs to this Activity. If it does, use it and show its
				// current track.

				Playlist servicePlaylist = audioService.getPlaylist();
				// Reached when the activity has no playlist yet; the service's playlist is adopted
				// only when it is non-empty and owned by this player type.
				if (servicePlaylist != null && servicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						// This activity's class name.
						String thisClassName = getClass().getName();

						// Ownership holds when the recorded owner class name equals this class's
						// name, or when this class's name contains the stored fragment.
						if (thisClassName.equals(servicePlaylist.ownerClassName) || thisClassName.contains(servicePlaylist.classNameFragment))
						{
							playlist = servicePlaylist;
							// Shows whichever track the service's playlist marks as current, which
							// also sets trackIndex.
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this when the connection is lost, not on unbindService.
			// audioServiceBinding keeps its value, so onStart will not bind again until onStop has
			// cleared both flags.
			audioServiceBound = false;
			audioService = null;
		}
	};

	// AudioCacheService
	private AudioCacheService audioCacheService;
	private boolean audioCacheBinding;
	private boolean audioCacheBound;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Selects the cache files and refreshes the shown track's status, saved position and menu
	 * items once the cache service is reachable.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			audioCacheBound = true;

			if (audioCacheService != null)
			{
				// Switches to the shared cache file, then preloads this podcast's file. onStart
				// repeats the pair when already bound, and the LOADED receiver reacts to either
				// name.
				audioCacheService.switchCurrentFile("audio_cache.dat");
				audioCacheService.preloadCache("Podcast_1590134149_be4e7fd18f_cache.dat");

				// Update the cache status and saved position of the shown track.

				if (playlist != null)
				{
					// trackIndex can be -1 or out of range here, in which case getItem gives no
					// item and only the menu items are refreshed.
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);

						// The saved position is restored unless the service is already on this
						// exact track, where updateSeekBar has shown its live position and a
						// stored value would overwrite it.
						boolean restoreProgress = true;
						if (audioService != null)
						{
							boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							if (thisPlaylist && audioService.currentTrackIndex == trackIndex)
								restoreProgress = false;
						}

						if (restoreProgress)
							restoreDownloadProgress(item.uri);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick shows or hides the current-time text, making it blink while paused;
	 * stopStatusBlink stops the timer and leaves the text visible.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null)
			{
				timeCurrentText.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Polls the service once a second to move the seek bar and time text while this track plays.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar == null || audioService == null)
				return;

			// Stops the loop when the service is neither playing nor paused.
			if (!audioService.isPlaying() && !audioService.isPaused())
				return;

			// Another playlist or track leaves this screen's bar untouched, but the loop keeps
			// rescheduling while the service plays.
			boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack = (isCurrent && audioService.currentTrackIndex == trackIndex);
			if (isCurrentTrack)
			{
				int seekProgress = audioService.getPosition();
				// A position of 0 or below shows the bar at the start with "0:00".
				if (seekProgress > 0)
				{
					seekBar.setProgress(seekProgress);
					setCurrentTimeText(TimeFormatter.formatMilliseconds(seekProgress));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}

			// Reposts only while playing, so a pause or stop ends the polling; updateSeekBar
			// starts it again when playback resumes.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Lazy lookup; returns null when the layout has no seek bar, and callers check for that before
	 * touching the field.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Prefers the cache's own status and falls back when the cache does not know the item.
	 * Example: while playing, a DOWNLOADED item shows DOWNLOADED; with the cache unbound the
	 * result is NONE, so the PLAYING fallback is shown.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus fallbackStatus)
	{
		// NONE means the item isn't known to the cache, so use the fallback.
		CacheItem.CacheStatus result;
		if (audioCacheService != null)
			result = audioCacheService.getItemStatus(fileUri);
		else
			result = CacheItem.CacheStatus.NONE;
		if (result == CacheItem.CacheStatus.NONE)
			result = fallbackStatus;
		return result;
	}

	private void applyToolbarColor(int color)
	{
		// -1 means no swatch colour, so the toolbar theme's text colour is used instead.
		if (color == -1)
		{
			// Pick the default color from the toolbar theme.
			int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			// An attribute id of 0 means the theme does not define it, and iconColor keeps its
			// previous value.
			if (id != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
			}
		}
		else
		{
			iconColor = color;
		}

		// SRC_IN keeps each icon's shape from its own alpha and paints it entirely in iconColor.
		ImageView view = findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		view = findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		// The same colour goes to the five text views of the header and controls so they match the
		// tinted icons.
		TextView textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(iconColor);

		textView = findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(iconColor);
	}

	/**
	 * Sends a play command and makes sure the activity is bound to receive the service's state.
	 */
	private void startAudioService(Intent intent)
	{
		// Delivered as a start command so the service acts on the intent's action and extras, and
		// a started service is not destroyed when onStop unbinds.
		startService(intent);

		// Already bound means no new connection callback will come, so the seek bar is refreshed
		// here instead.
		if (!audioServiceBound)
		{
			// Service isn't bound yet so bind it.
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Service is already bound; refresh the seek bar.
			updateSeekBar();
		}
	}

	/**
	 * Only adds an item to a menu if it *isn't* already there.
	 * @param menu Menu to add to.
	 * @param id ID of menu item to add.
	 * @param titleId String resource ID of the item's label text.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		// Both the remote and the local branches of onCreateContextMenu call this, and a found id
		// is left as it is.
		MenuItem mi = menu.findItem(id);
		if (mi == null)
			menu.add(0, id, 0, titleId);
	}

	/**
	 * STOPPED and READY clear the line; every other status shows its label from
	 * CacheItem.CacheStatus.getLabel.
	 */
	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
		{
			// statusText is looked up lazily and may be null when the layout lacks the view, in
			// which case nothing is shown.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
			{
				String statusStr = status.getLabel(this);
				statusText.setText(statusStr);
			}
		}
	}

	/**
	 * Requires a playlist and a valid trackIndex. Local or asset items play directly. Remote items
	 * that are not live streams play from the cache when stored, stream in STREAM mode, or start a
	 * download otherwise. Any other item gets no command.
	 */
	private void playEpisode(PlayMode playMode)
	{
		if (playlist != null)
		{
			if (!playlist.isValidIndex(trackIndex))
				return;

			// Installing the playlist here, before the command, lets the STATE_CHANGED and
			// TRACK_CHANGED broadcasts from the service match this screen.
			if (audioService != null)
			{
				// Make this playlist the service's current one.

				audioService.setPlaylist(playlist);
				// setActive(true) is sent together with player type 2 before the play command goes
				// out.
				audioService.playerType = 2;
				audioService.setActive(true);
			}

			Intent intent;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				// Local items are played directly. Remote files are played
				// from the cache if they are there, otherwise they are
				// streamed or downloaded depending on the play mode.

				if (audioItem.isLocalFile() || audioItem.isAsset())
				{
					// The PLAY command carries the track index, player type 2 and the seek-bar
					// position in milliseconds, so playback starts where the bar stands.
					intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

					// setItemPriority is how this class records a start position for a URI;
					// restoreDownloadProgress and updateSeekBar read a position back through
					// getCacheIndex.
					int seekTo = getSeekPosition();
					intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);

					// Remember the start position for this item.
					if (audioCacheService != null)
						audioCacheService.setItemPriority(audioItem.uri, seekTo);

					// The status is set before any broadcast arrives; STATE_CHANGED and
					// STATUS_CHANGE messages later replace it.
					setStatusText(CacheItem.CacheStatus.PLAYING);

					startAudioService(intent);
				}
				else if (!audioItem.isLiveStream() && audioItem.isRemote())
				{
					if (audioCacheService != null)
					{
						// Cache access requires the bound cache service; when unbound a toast is
						// shown and nothing is played.
						boolean fileExistInCache = audioCacheService.hasLocalFile(audioItem.uri);

						if (fileExistInCache)
						{
							// File is in the download cache, play it from there.
							intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekPosition();
							intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);

							// Remember the start position for this item.
							audioCacheService.setItemPriority(audioItem.uri, seekTo);

							boolean playing = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri));
							// A stored file normally shows PLAYING, but if the service is on this
							// URI and reports streaming, STREAMING is shown.
							CacheItem.CacheStatus status = (playing && audioService.isStreaming()) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
							setStatusText(status);

							startAudioService(intent);
						}
						else
						{
							// STREAM plays the remote URI straight away; any other mode goes to
							// the download branch below.
							if (playMode == PlayMode.STREAM)
							{
								intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

								int seekTo = getSeekPosition();
								intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);

								// Remember the start position for this item.
								audioCacheService.setItemPriority(audioItem.uri, seekTo);

								boolean playing = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri));
								// The reverse of the cached case: streaming is assumed unless the
								// service is on this URI and playing from the cache.
								CacheItem.CacheStatus status = (playing && audioService.isPlayingCached()) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
								setStatusText(status);

								startAudioService(intent);
							}
							else
							{
								// Download mode only starts a download when the item is not
								// already queued, downloading, downloaded or playing. The list
								// screen's play PendingIntent is passed with it, so the track
								// plays once downloaded, unlike the menu's plain download.
								if (isDownloadable(audioItem.uri))
								{
									String fileUri = audioItem.uri;
									if (fileUri != null && fileUri.length() > 0)
									{
										// Without external storage no download is attempted and a
										// toast is shown.
										boolean canSave = StorageUtils.isExternalStorageAvailable();
										if (canSave)
										{
											// The seek position is stored before the download so
											// playback after download can begin where the bar
											// stands.
											int seekPos = getSeekPosition();
											audioCacheService.setItemPriority(audioItem.uri, seekPos);

											// A fresh IdGenerator id is passed along with the
											// playlist and index, so each request gets its own
											// play PendingIntent.
											PendingIntent playAudioIntent = Podcast_1590134149_be4e7fd18f.createPlayIntent(this, playlist, trackIndex, audioItem.title, IdGenerator.nextId());
											boolean started = audioCacheService.startDownload(fileUri, false, true, playAudioIntent);
											// A false return from startDownload is the only
											// failure reported here, as a toast.
											if (!started)
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										else
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						// Without a bound cache service remote items can neither be looked up nor
						// streamed from here.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible; the listener on the surrounding buttons view
	 * matches what is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		// The container's tap follows the state: pause while playing, play otherwise.
		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * True unless the item is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so NONE, STOPPED, PAUSED
	 * and the rest count as downloadable; false while the cache service is unbound.
	 */
	private boolean isDownloadable(String fileUri)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileUri);
		return (status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED)
				&& status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Fills every header field for the track at index and refreshes cache status, seek bar, menus
	 * and play state. An index with no item leaves the screen and trackIndex unchanged.
	 */
	private void showTrack(int index)
	{
		// Display information about the track, including whether
		// or not it is currently playing.

		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// trackIndex is set first because getCurrentFileUri, updateMenuItems and refreshUi
				// further down all read it.
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = item.date;
				String dateVal = "";

				// Convert the item's date string into a java.util.Date
				// object. Then display the time elapsed e.g. "30 minutes ago".

				if (date != null && date.length() > 0)
				{
					// DateParser returning null means the raw date string is shown unchanged.
					Date datetime = DateParser.parse(date);
					Date now = new Date();
					// Relative span with minute resolution and abbreviated units and months,
					// measured against the current time.
					if (datetime != null)
						dateVal = DateUtils.getRelativeTimeSpanString(datetime.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateVal = date;
				}

				TextView textView = findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(title);

				textView = findViewById(R.id.track_text);
				String trackLabel = "";
				if (trackIndex != -1 && playlist != null)
				{
					// Passes a one-based position and the playlist size, e.g. index 2 in a 10-item
					// playlist gives 3 and 10.
					trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null)
					{
						textView.setText(trackLabel);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = findViewById(R.id.date_text);
				if (dateVal != null && dateVal.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(dateVal);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = findViewById(R.id.description_text);
				if (textView != null)
				{
					// Only null falls back to the no-description text; an empty description is
					// shown as is.
					if (description == null)
						description = getString(R.string.no_description);
					textView.setText(description);
				}

				String artistVal = "";

				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				textView = findViewById(R.id.artist_text);

				if (artistVal != null && artistVal.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (textView != null)
					{
						textView.setText(artistVal);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// Update cache status-related things (progress,
				// status string, and menu items).

				updateCacheStatus(item.uri);
				// The progress bar stays up only for a file that is downloading; PROGRESS
				// broadcasts show it again as they arrive.
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				// Shows any stored position before refreshUi, which replaces it with the live
				// position when the service is on this track.
				restoreDownloadProgress(item.uri);

				// Duration is in seconds while the bar works in milliseconds, e.g. 1800 s gives a
				// maximum of 1,800,000. With no duration the previous total and maximum stay until
				// the player supplies them.
				if (item.duration > 0)
				{
					String totalTimeStr = TimeFormatter.formatSeconds(item.duration);
					setTotalTimeText(totalTimeStr);

					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				// Menu visibility depends on trackIndex, so it is refreshed only after the new
				// index is set.
				updateGotoTrackItem();
				updateMenuItems();

				// Refresh the play state display.

				refreshUi();

				{
					String title2 = getActivityTitleForAnalytics();
					String screen = "Podcast (" + AnalyticsUtils.getActivityName(this, analyticsId) + ")";
				}
			}
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever track it is on;
	 * isCurrentTrackPlaying also requires the track to match.
	 */
	private boolean isPlayingThisEpisode()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Only DOWNLOADING counts; a QUEUED item returns false, unlike isQueuedOrDownloading.
	 */
	private boolean isDownloading(String fileUri)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileUri);
		return (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Compares against the playlist's own current index, not the service's track index.
	 */
	private boolean isCurrentTrack()
	{
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * False while the cache service is unbound, so no cancel entry is offered then.
	 */
	private boolean isQueuedOrDownloading(String fileUri)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileUri);
		return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * Matches playlist and track only; the service may be paused, stopped or preparing, so callers
	 * also check isPlaying or isPaused.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty URI never matches, even when getCurrentFileUri also yields an empty string.
	 */
	private boolean isCurrentFile(String fileUri)
	{
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
	}

	/**
	 * NONE stands for an unbound cache as well as for an item the cache does not know.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fileUri)
	{
		CacheItem.CacheStatus status;
		if (audioCacheService != null)
			status = audioCacheService.getItemStatus(fileUri);
		else
			status = CacheItem.CacheStatus.NONE;
		return status;
	}

	/**
	 * Acts only when the service is on the shown track; otherwise a pause request does nothing.
	 */
	private void pausePlayback()
	{
		boolean isCurrentTrack = (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex);

		if (isCurrentTrack)
		{
			// The PAUSED status is written to the cache before the PAUSE command is sent.
			if (audioCacheService != null)
				audioCacheService.setItemStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

			// Sent as a start command carrying the PAUSE action; the STATE_CHANGED broadcast that
			// follows updates the buttons.
			Intent intent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * 0 when no seek bar exists, so play commands then start from the beginning.
	 */
	private int getSeekPosition()
	{
		int progress = 0;
		if (getSeekBar() != null)
			progress = seekBar.getProgress();
		return progress;
	}

	/**
	 * Shows free text such as buffering, progress or error messages, unlike setStatusText which
	 * maps a cache status to a label.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex; the broadcast
	 * handlers skip empty incoming URIs before comparing with it.
	 */
	private String getCurrentFileUri()
	{
		String fileUri = "";

		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				fileUri = item.uri;
		}

		return fileUri;
	}

	/**
	 * With the cache unbound the status text is left as it was.
	 */
	private void updateCacheStatus(String fileUri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getItemStatus(fileUri);
			setStatusText(status);
		}
	}

	/**
	 * Hides the bar only when the view exists in the layout.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Reads the position stored for the URI; 0 or below leaves the seek bar and time text
	 * untouched.
	 */
	private void restoreDownloadProgress(String fileUri)
	{
		// Show the play position saved in the cache for this file.

		if (audioCacheService != null)
		{
			// getCacheIndex returns the position in milliseconds that setItemPriority stored.
			int seekPos = audioCacheService.getCacheIndex(fileUri);
			if (seekPos > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPos);

					String curPosStr = TimeFormatter.formatMilliseconds(seekPos);
					setCurrentTimeText(curPosStr);
				}
			}
		}
	}

	/**
	 * Shows the go-to-track item when the service holds this playlist and the playlist's current
	 * track is not the one shown.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean isVisible = gotoTrackItem.isVisible();
			// trackIndex -1 means nothing is shown yet, so there is no other track to go to.
			boolean showGotoItem = (audioService != null
					&& trackIndex != -1
					&& isPlayingThisEpisode()
					&& !isCurrentTrack());
			// The menu is invalidated only when visibility actually changes, which avoids a
			// rebuild on every broadcast.
			if (isVisible != showGotoItem)
			{
				gotoTrackItem.setVisible(showGotoItem);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotalText == null)
			timeTotalText = findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setText(text);
	}

	/**
	 * Keeps the download, cancel and delete options in step with the cache state while the menu is
	 * open, invalidating only when something changed.
	 */
	private void updateMenuItems()
	{
		// The options to download and delete this item are only visible if
		// this item *is* downloadable and there's a cache service to use.

		if (audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			boolean refreshMenu = false;
			boolean showDownloadable = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Download options apply only to remote items that have no local copy yet.
			if (audioItem != null && audioItem.isRemote())
				showDownloadable = !audioCacheService.hasLocalFile(fileUri);

			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				// Both conditions must hold: no local file, and not already queued, downloading,
				// downloaded or playing.
				boolean showDownloadItem = (showDownloadable && isDownloadable(fileUri));
				if (isVisible != showDownloadItem)
				{
					downloadItem.setVisible(showDownloadItem);
					refreshMenu = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean showCancelDownload = (showDownloadable && isDownloading(fileUri));
				if (isVisible != showCancelDownload)
				{
					cancelDownloadItem.setVisible(showCancelDownload);
					refreshMenu = true;
				}
			}

			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				// Delete is offered only for remote items whose copy is stored locally.
				boolean showDeleteItem = audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri());
				if (isVisible != showDeleteItem)
				{
					deleteItem.setVisible(showDeleteItem);
					refreshMenu = true;
				}
			}

			if (refreshMenu)
				supportInvalidateOptionsMenu();
		}
		else
		{
			// No cache service or no playlist hides all three download-related items.
			boolean refreshMenu = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				refreshMenu = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				refreshMenu = true;
			}

			if (refreshMenu)
				supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentText == null)
			timeCurrentText = findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setText(text);
	}

	/**
	 * Brings the buttons, blink and status text in line with the service; with the service unbound
	 * it returns early and the UI keeps its last state.
	 */
	private void refreshUi()
	{
		if (audioService == null)
			return;
		// Another playlist or track in the service shows the play button with a steady time text.
		if (!isCurrentTrackPlaying())
		{
			updatePlayPauseButtons(false);
			stopStatusBlink();
			return;
		}

		// The play/pause buttons follow the service while it is on this track. The state branches
		// below then set the seek bar, the blink and the status text.
		updatePlayPauseButtons(audioService.isPlaying());

		// Each playback state below sets the seek bar, the blink and the status line its own way.
		AudioService.PlaybackState playState = audioService.getPlaybackState();
		if (playState == AudioService.PlaybackState.Playing)
		{
			// Update position and duration (since they could change at any time).

			updateSeekBar();

			stopStatusBlink();

			String fileUri = getCurrentFileUri();
			CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
			// While playing, a cache status such as DOWNLOADED or STREAMING wins over plain
			// PLAYING.
			CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileUri, status);

			setStatusText(cacheStatus);
		}
		else if (playState == AudioService.PlaybackState.Paused)
		{
			// Blink the current time while paused.

			startStatusBlink();

			CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
			setStatusText(status);
		}
		else if (playState == AudioService.PlaybackState.Stopped)
		{
			// A stopped track returns the bar to the start and shows the cache status, or STOPPED
			// when the cache has none.
			resetSeekBar();
			stopStatusBlink();

			String fileUri = getCurrentFileUri();
			CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
			CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileUri, status);

			setStatusText(cacheStatus);
		}
		else if (playState == AudioService.PlaybackState.Preparing)
		{
			// Show "Buffering..." for remote files that aren't in the cache.

			stopStatusBlink();

			if (playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null)
				{
					// Buffering is shown only for remote items with no local copy; local and
					// cached items keep their current status text.
					boolean buffering = item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri));
					if (buffering)
					{
						String statusString = getString(R.string.buffering);
						setStatusMessage(statusString);
					}
				}
			}
		}
	}

	/**
	 * Resets the bar to the start and the time text to "0:00", even when the bar cannot be found.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Takes duration and position from the service when it is on this track; otherwise shows the
	 * stored cache position. It then attaches the change listener and sets the buttons.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call, so a replaced layout after a restart is picked up.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null && audioService != null)
		{
			boolean thisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrent = (thisPlaylist && audioService.currentTrackIndex == trackIndex);

			// The service's duration and position are used only when it reports prepared and is on
			// this exact track.
			if (audioService.isPrepared() && isCurrent)
			{
				// The player has a duration value from the track that we can
				// use to update the seekbar (because it is actually playing
				// the current track within this playlist).

				seekBar.setMax(audioService.getDuration());

				int seekProgress = audioService.getPosition();
				if (seekProgress > 0)
				{
					seekBar.setProgress(seekProgress);

					String curPosStr = TimeFormatter.formatMilliseconds(seekProgress);
					setCurrentTimeText(curPosStr);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// Update the total time text.

				String totalTimeStr = "0:00";
				// A duration of 0 or less keeps the "0:00" total.
				int totalTime = audioService.getDuration();
				if (totalTime > 0)
					totalTimeStr = TimeFormatter.formatMilliseconds(totalTime);

				setTotalTimeText(totalTimeStr);

				// Keep updating the seekbar's progress every second if
				// the current track is playing.

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// With no playlist the item is null and the bar falls to 0 without touching the
				// time text.
				AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

				if (audioCacheService != null && item != null)
				{
					// A stored position above 0 is shown; 0 or less resets the bar and text.
					int cacheIndex = audioCacheService.getCacheIndex(item.uri);
					if (cacheIndex > 0)
					{
						// We have a cache position stored, so set the progress
						// to it.

						seekBar.setProgress(cacheIndex);

						String curPosStr = TimeFormatter.formatMilliseconds(cacheIndex);
						setCurrentTimeText(curPosStr);
					}
					else
					{
						// Reset the seekbar back to the beginning.

						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// A new listener is attached on each call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new seekBarChangeListener());

			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}

	/**
	 * BlinkTimer.start begins toggling the time text through the runnable given above.
	 */
	private void startStatusBlink()
	{
		if (statusBlinker != null)
			statusBlinker.start();
	}

	private void stopStatusBlink()
	{
		// Does nothing until timeCurrentText has been looked up, since the text must be set back
		// to VISIBLE after the blinker stops.
		if (statusBlinker != null && timeCurrentText != null)
		{
			statusBlinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Analytics title taken from the podcast's activity title resource.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1590134149_be4e7fd18f_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}



	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/**
	 * Returns the class names of this activity's parent activities.
	 */

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string-array resource rather than code.
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}





	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}


	@Override
	protected boolean isParentReachable()
	{
		// navigationHelper checks reachability of the parent with the "material" argument.
		return navigationHelper.isParentReachable(this, "material");
	}





	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}





	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}


	/**
	 * Handles a selection from the audio context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handles the context menu ids 11 to 19 that onCreateContextMenu adds; 14 and 15, and 11
		// when it starts a download, break to the end, the rest return directly.
		Intent intent;

		switch(item.getItemId())
		{
			// Download and play; when there is no playlist or item, it skips the download and
			// still returns true.
			case 11:

				//
				// Download and play - Start the download with autoplay set to true so that the file is
				// played back after the download.
				//

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// A fresh notification id for the play PendingIntent that runs once the
						// download is done.
						int notificationId = IdGenerator.nextId();
						String title = audioItem.title;
						PendingIntent playAudioIntent = Podcast_1590134149_be4e7fd18f.createPlayIntent(this, playlist, trackIndex, title, notificationId);
						// When unbound, a DOWNLOAD command with the URI, autoplay flag and play
						// PendingIntent starts the cache service to do the work.
						if (audioCacheService != null)
							audioCacheService.startDownload(getCurrentFileUri(), false, true, playAudioIntent);
						else
						{
							// Service isn't bound; start it with a download request.
							intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
							intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", playAudioIntent);
							startService(intent);
						}
						// Leaves the switch and reaches the shared return at the end.
						break;
					}
				}

				return true;

			// Plain download without autoplay, handed to the service directly or through a
			// DOWNLOAD command when unbound.
			case 12:

				//
				// Just download the file, don't start to play it afterwards.
				//

				if (audioCacheService != null)
					audioCacheService.downloadAudio(getCurrentFileUri(), false);
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case 13:

				//
				// Stop the download.
				//

				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;

			case 14:

				//
				// Stream the file now.
				//

				playEpisode(PlayMode.STREAM);
				// Streams now regardless of the preferred play mode.
				break;

			case 15:

				//
				// Play the file using the preferred play mode.
				//

				playEpisode(playMode);
				break;

			case 16:

				//
				// Pause the item if it's playing.
				//

				if (isCurrentTrackPlaying())
					pausePlayback();

				return true;

			case 17:

				//
				// Stop the item if it's playing.
				//

				if (isPlayingThisEpisode())
				{
					intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;

			// Rewind seeks the service to 0 whenever it holds this playlist, even on another
			// track.
			case 18:

				//
				// Rewind to the beginning.
				//

				if (isPlayingThisEpisode())
				{
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						// The stored position reset belongs to the playlist's current item, which
						// may differ from the shown track.
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setItemPriority(audioItem.uri, 0);
					}

					// The bar is reset only when the shown track is the one the service is on.
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}

				return true;

			case 19:

				//
				// Delete the item from the cache if it exists.
				//

				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentFileUri());
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}

				return true;

			default:

				return super.onContextItemSelected(item);
		}

		// Shared exit for the cases that break out of the switch.
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Inflates the controls, wires buttons and context menus, resolves the analytics id and
	 * restores the saved track index; onStart loads the playlist and shows the track.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1590134149_be4e7fd18f_activity_title);

		// The stub is filled with the episode controls layout; a null inflation result hides it.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// The inflated layout keeps the id from its own root view.
			stub.setInflatedId(View.NO_ID);
			// Inflation replaces the stub, so the play, pause and buttons views can be found only
			// after this call.
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the container opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// -1 means the id has not been resolved yet for this instance.
		if (analyticsId == -1)
			analyticsId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f");

		// After a restart only the track index comes back; the playlist and service state are
		// recovered in onStart.
		if (savedInstanceState != null)
		{
			// Restore the track that was shown before.

			trackIndex = savedInstanceState.getInt("Track");

			// playlist is still null at this point in a new instance, so showTrack waits for
			// onStart.
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1)
		{
			// Starting this Activity via its Intent. We can display
			// the info view right away.

			Intent episodeIntent = getIntent();
			if (episodeIntent != null)
			{
				int argTrackIndex = episodeIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1590134149_be4e7fd18f_PlaylistManager.getCurrentPlaylist();
				showTrack(argTrackIndex);
			}
		}

		// Load the content ad.
		LinearLayout contentAdContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdContainer);

		// Let the volume keys control the music stream.

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks for the toolbar theme's text colour until onToolbarSwatchReady supplies a
		// swatch.
		applyToolbarColor(-1);
	}

	/**
	 * Called when the context menu is about to be displayed.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the audio context menu from cache status, local-copy presence and the service's
		// state.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without a bound cache service or a playlist, the menu has only its header.
		if (audioCacheService != null && playlist != null)
		{
			boolean fileIsRemote = false;
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote())
				fileIsRemote = !audioCacheService.hasLocalFile(getCurrentFileUri());

			// A remote item with no local copy offers download, cancel, stream, pause and stop;
			// otherwise play, pause and stop are offered.
			if (fileIsRemote)
			{
				// Download entries appear only when downloads are enabled and the item is not
				// already queued, downloading, downloaded or playing.
				if (downloadsEnabled)
				{
					if (isDownloadable(getCurrentFileUri()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
				}

				// Cancel appears while the item is queued as well as while it is downloading.
				if (isQueuedOrDownloading(getCurrentFileUri()))
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

				String fileUri = getCurrentFileUri();
				boolean canStream = false;
				if (audioCacheService != null)
				{
					CacheItem.CacheStatus itemStatus = audioCacheService.getItemStatus(fileUri);
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded, playing or paused; QUEUED or NONE allow it.
					canStream = (itemStatus != CacheItem.CacheStatus.STREAMING &&
							itemStatus != CacheItem.CacheStatus.DOWNLOADING &&
							itemStatus != CacheItem.CacheStatus.DOWNLOADED &&
							itemStatus != CacheItem.CacheStatus.PLAYING &&
							itemStatus != CacheItem.CacheStatus.PAUSED);
				}
				if (canStream)
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);

				// Pause appears only while this track is playing; stop also while it is paused.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// With the service unbound isCurrentTrackPlaying is false, so play is always added
				// and isPlaying is never reached.
				if (audioService == null)
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);

					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind appears only when the bar is past the start; after onStop the field is null
			// until looked up again.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Delete follows only the local file's presence, whatever the cache status.
			if (audioCacheService.hasLocalFile(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}




	/**
	 * Inflates the options menu and keeps the items whose visibility changes; onPrepareOptionsMenu
	 * and updateMenuItems set their visibility later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final int MENU_RESOURCE = R.menu.podcast_episode_options_menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MENU_RESOURCE, menu);

		// Any of these ids missing from the menu resource leaves its field null, and the helpers
		// skip it.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Show the share menu item only if it is enabled.

		if (showShareItem)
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
	 * Loads the content ad again when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Load the content ad.
		LinearLayout contentAdContainer = findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdContainer);
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}


	/**
	 * Called when this Activity instance is relaunched with a new Intent.
	 * @param intent New Intent that led to relaunching this Activity.
	 */
	@Override
	public void onNewIntent(android.content.Intent intent)
	{
		// Save the new Intent that led to relaunching this Activity.

		if (intent != null)
		{
			// Replaces the stored intent so later getIntent calls, such as in onStart, read the
			// new track index.
			setIntent(intent);

			// Use the current playlist if there is one.

			Playlist currentPlaylist = Podcast_1590134149_be4e7fd18f_PlaylistManager.getCurrentPlaylist();
			// A missing current playlist keeps the one already shown.
			if (currentPlaylist != null)
				playlist = currentPlaylist;

			// -1 means no index was given, and the shown track stays.
			int argTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (argTrackIndex != -1)
				showTrack(argTrackIndex);
		}
	}

	/**
	 * Handles a selection from the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that open a screen (preferences, share) break to the shared startActivity; all
		// others return directly.
		Intent intent;

		// delete, download and cancel_download mirror context items 19, 12 and 13.
		switch (item.getItemId())
		{
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteItem(getCurrentFileUri());
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.downloadAudio(getCurrentFileUri(), false);
				else
				{
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case R.id.cancel_download:
				//
				// Cancel current download
				//
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());
				return true;

			case R.id.stop:
				if (isPlayingThisEpisode())
				{
					intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
				// Same rewind as context item 18: seek to 0, clear the playlist current item's
				// stored position, and reset the bar only when this track is playing.
				if (isPlayingThisEpisode())
				{
					audioService.seekTo(0);

					// Reset the saved position of the current item.

					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setItemPriority(audioItem.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					// -1 means the playlist has no current track, which is reported with a toast.
					int playlistTrackIndex = playlist.getCurrentIndex();
					if (playlistTrackIndex != -1)
						showTrack(playlistTrackIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;

			// Opens the podcast preferences, where the play mode read in onStart is kept.
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			// Builds the share text as title, an optional bracketed list of artist, album and
			// formatted date, then the URI; e.g. title T, artist A and album B give "T (A, B) "
			// followed by the URI.
			case R.id.share:

				String shareTitle;
				String shareUrl = "";
				// With no playlist the activity title is shared without a URI; with a playlist but
				// no item the text is empty.
				shareTitle = getTitle().toString();

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						shareUrl = audioItem.uri;
						shareTitle = audioItem.title;

						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean useArtist = (artist != null && artist.length() > 0);
						boolean useAlbum = (album != null && album.length() > 0);
						boolean useDate = (date != null && date.length() > 0);

						// The bracket is added only when at least one of artist, album or date is
						// non-empty; a date DateParser cannot read is left out.
						if (useArtist || useAlbum || useDate)
						{
							String uiTitle = shareTitle + " (";
							if (useArtist)
							{
								uiTitle += artist;

								if (useAlbum)
									uiTitle += ", " + album;

								if (useDate)
								{
									Date datetime = DateParser.parse(date);
									if (datetime != null)
										uiTitle += ", " + DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (useAlbum)
							{
								uiTitle += album;

								if (useDate)
								{
									Date datetime = DateParser.parse(date);
									if (datetime != null)
										uiTitle += ", " + DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (useDate)
							{
								Date datetime = DateParser.parse(date);
								if (datetime != null)
									uiTitle += DateUtils.formatDateTime(this, datetime.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}

							uiTitle += ")";
							shareTitle = uiTitle;
						}
						// The URI always follows the title after a space once an item exists.
						shareTitle += " ";
						shareTitle += shareUrl;
					}
					else
						shareTitle = "";
				}

				// Sent as plain text through the system share chooser, wrapped in the listening_to
				// string.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
				break;

			default:
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				return super.onOptionsItemSelected(item);
		}

		// Reached only by the preferences and share cases.
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Runs before each display of the options menu and sets visibility from scratch; the goto
	 * check here also requires a playlist current index other than -1.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean visible = false;
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				// Example: service holding this playlist at track 4 while track 2 is shown makes
				// the item visible.
				visible = (thisPlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
				gotoTrackItem.setVisible(visible);
			}
			else
				gotoTrackItem.setVisible(false);
		}

		// Download items need downloads enabled, a bound cache service and a playlist; otherwise
		// all three are hidden.
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
				String fileUri = getCurrentFileUri();
				boolean showDownloadable = false;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isRemote())
					showDownloadable = !audioCacheService.hasLocalFile(fileUri);

				if (downloadItem != null)
				{
					boolean showDownloadItem = (showDownloadable && isDownloadable(fileUri));
					downloadItem.setVisible(showDownloadItem);
				}

				if (cancelDownloadItem != null)
				{
					boolean showCancelDownload = (showDownloadable && isQueuedOrDownloading(fileUri));
					cancelDownloadItem.setVisible(showCancelDownload);
				}

				if (deleteItem != null)
				{
					boolean showDeleteItem = audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri());
					deleteItem.setVisible(showDeleteItem);
				}
		}
		else
		{
			// Reached when downloads are disabled, the cache service is unbound or there is no
			// playlist.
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores only trackIndex; onCreate reads it back under the same "Track" key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Save the current track index so we can show the correct
		// track in case the device's screen was rotated.

		super.onSaveInstanceState(outState);

		// Key must match the one onCreate reads.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Loads the playlist and shows the track before binding, so the connection callbacks find
	 * trackIndex set. It then reads the play mode, binds both services, registers the receivers
	 * and syncs the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Load the current track index and make sure it shows
		// correctly so that progress bar settings, etc. are set.

		if (playlist == null)
			playlist = Podcast_1590134149_be4e7fd18f_PlaylistManager.getCurrentPlaylist();

		// A restored index wins over the intent's TRACK_INDEX extra; the intent is read only while
		// trackIndex is -1.
		if (playlist != null)
		{
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				// An index of -1 in the intent shows nothing until a broadcast or the service
				// connection selects a track.
				Intent episodeIntent = getIntent();
				if (episodeIntent != null)
				{int argTrackIndex = episodeIntent.getIntExtra("TRACK_INDEX", -1);
					if (argTrackIndex != -1)
						showTrack(argTrackIndex);
				}
			}
		}

		// Get the current play mode to see if the user wants to stream or download files.

		playMode = PodcastPreferences.getPlayMode(this);

		// Both flags guard against a second bind while one is pending or held; onStop clears them.
		if (!audioServiceBound && !audioServiceBinding)
		{
			audioServiceBinding = true;

			// bindService with BIND_AUTO_CREATE creates the service without delivering this START
			// action; only the connection is made here.
			Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, getApplicationContext(), AudioService.class);

			// Identify which player is the caller so the service knows where the command originated.
			intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			// onServiceConnected on audioServiceConnection runs later on the main thread, after
			// onStart has returned.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running downloads after
		// onStop unbinds it.
		if (audioCacheBound == false && audioCacheBinding == false)
		{
			audioCacheBinding = true;

			Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// BIND_IMPORTANT asks the system to treat the cache service's process as important as
			// this one while bound.
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
		{
			// Service already running, so switch to the correct save file and
			// preload the cache file.

			if (audioCacheBound && audioCacheService != null)
			{
				// Same file pair as the connection callback, applied here because no new callback
				// comes while the binding is kept.
				audioCacheService.switchCurrentFile("audio_cache.dat");
				audioCacheService.preloadCache("Podcast_1590134149_be4e7fd18f_cache.dat");
			}
		}

		// Create the listener that we'll be notified with when the audio
		// service broadcasts events. We'll use it to show play state
		// changes in the UI's control buttons.
		if (audioServiceReceiver == null)
		{
			// The action filter lists the five broadcasts AudioServiceReceiver handles or
			// receives, plus the default category.
			IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		// Before the service connects audioService is null, so this only looks up the seek bar;
		// the connection callback calls it again.
		updateSeekBar();
	}

	/**
	 * Tears down in reverse of onStart: asks the cache to save, unbinds both services and
	 * unregisters the three receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Ask the cache service to save its state.

		AudioCacheService.requestSave(this, audioCacheService);

		// Unbind from the services and remove the listeners.

		if (audioServiceBound || audioServiceBinding)
		{
			// Unbinding releases a pending bind as well as an established one, so onStart can bind
			// afresh.
			unbindService(audioServiceConnection);

			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}

		if (audioCacheBound || audioCacheBinding)
		{
			unbindService(audioCacheConnection);

			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Dropped so the next lookups find the views again after the activity comes back.
		statusText = null;
		seekBar = null;
	}

	/**
	 * Applies the toolbar swatch colors to the player controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int iconColor)
	{
		// A background of -1 leaves the controls and header backgrounds as they are.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);

			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null)
				headerLayout.setBackgroundColor(toolbarColor);
		}

		// An icon colour of -1 falls back to the toolbar theme's text colour inside
		// applyToolbarColor.
		applyToolbarColor(iconColor);
	}

	/**
	 * Supplies the layout that holds the stub, header and content ad container used in onCreate.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}



	/**
	 * Plays using the preferred mode read in onStart, so a tap may start a download instead of
	 * playback.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view)
		{
			playEpisode(playMode);

			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the service is on the shown track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Only user drags act; programmatic setProgress calls from the updaters fall through without
	 * effect.
	 */
	private class seekBarChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// When the user moves the seekbar, seek the player if it is on
			// this track and remember the position in the cache.

			if (fromUser == true && audioService != null)
			{
				// The player is sought only when it is on this exact track; otherwise the drag
				// only sets the position for the next play.
				boolean isCurrentTrack = (playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& audioService.currentTrackIndex == trackIndex);

				if (isCurrentTrack)
					audioService.seekTo(progress);

				// Example: dragging to 90000 shows the time for 90 seconds and stores 90000 for
				// this URI.
				setCurrentTimeText(TimeFormatter.formatMilliseconds(progress));

				// The stored position is what restoreDownloadProgress and the play intents' seek
				// value reflect later.
				if (audioCacheService != null)
					audioCacheService.setItemPriority(getCurrentFileUri(), progress);
			}
		}

		/**
		 * Touch start and stop need no handling because every user change is handled in
		 * onProgressChanged.
		 */
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	}

	/**
	 * Maps the audio service's state, position, track and error broadcasts onto the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// State changes update the controls fully for the shown track and reset them for any
			// other.
			if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
			{
				// The track is now playing, paused or stopped so set the button
				// state correctly.

				String stateStr = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
				// Player type 0 is the default when the extra is missing, which never matches
				// player type 2.
				int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
				AudioItem currentAudioItem = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
				// Decided from the broadcast and the playlist alone, without the service
				// reference: player type 2, playlist current index equal to the shown track, and
				// the broadcast item equal to the playlist's current item.
				boolean isCurrentTrack = (playerType == 2
						&& playlist != null
						&& currentAudioItem != null
						&& playlist.getCurrentIndex() == trackIndex
						&& currentAudioItem.isSameItem(playlist.getCurrentItem()));
				if (isCurrentTrack)
				{
					// Enum.valueOf needs the STATE extra to name a PlaybackState constant exactly.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					boolean playing = (state == AudioService.PlaybackState.Playing);
					updatePlayPauseButtons(playing);

					if (state == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopStatusBlink();

						String fileUri = getCurrentFileUri();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						// As in refreshUi, a cache status such as DOWNLOADED wins over plain
						// PLAYING.
						CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileUri, status);
						setStatusText(cacheStatus);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startStatusBlink();

						CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
						setStatusText(status);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopStatusBlink();

						String fileUri = getCurrentFileUri();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
						CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileUri, status);
						setStatusText(cacheStatus);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopStatusBlink();

						// Show "Buffering..." for remote files that aren't in the cache.

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								// Buffering text is shown only for remote items with no local
								// copy; others keep the current status line.
								boolean buffering = item.isRemote() &&
										(audioCacheService == null || !audioCacheService.hasLocalFile(item.uri));

								if (buffering)
								{
									String statusString = getString(R.string.buffering);
									setStatusMessage(statusString);
								}
							}
						}
					}

					// Once playing, update the "go to current track" menu item.

					if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing)
					{
						// The go-to-track item is refreshed only when the new state is Playing.
						updateGotoTrackItem();
					}
				}
				else
				{
					// Not the episode we're currently looking at, so make
					// sure the seek bar and buttons are reset.
					resetSeekBar();
					// Any state change for another track or player resets the bar and buttons and
					// stops the blink here.
					updatePlayPauseButtons(false);
					stopStatusBlink();
				}
			}
			else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are matched by the FILE extra against the shown item's URI, not
				// by playlist or track index.
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
				boolean isCurrentFile = isCurrentFile(fileUri);
				if (isCurrentFile)
				{
					// Update the seekbar's progress to the value the service is
					// now playing.

					int position = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);

						String curPosStr = TimeFormatter.formatMilliseconds(position);
						setCurrentTimeText(curPosStr);
					}

					// The broadcast position is also stored, so the shown position survives
					// leaving and reopening this screen.
					if (audioCacheService != null)
						audioCacheService.setItemPriority(fileUri, position);
				}
			}
			else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action))
			{
				// Show the new track if it isn't the one already shown.
				int newTrackIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
				// A track change is followed only when the service holds this playlist and the new
				// index differs from the shown one.
				if (newTrackIndex != trackIndex && isPlayingThisEpisode())
					showTrack(newTrackIndex);
			}
			else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action))
			{
				// An error occurred whilst trying to play the file.
				if (audioService != null)
					setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors from the file downloader for the shown file
	 * only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Only show progress for the file shown on this screen.
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				// Broadcasts for other files, or without a URI, are ignored.
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					long downloadedBytes = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown, so only the downloaded amount is
					// shown.
					if (totalBytes > 0)
					{
						// We know the file's size, so show the download progress
						// in the status text.

						String statusStr = TimeFormatter.formatDownloadProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
						// The status line takes the downloaded and total sizes, formatted through
						// the downloading_x_of_y_bytesize string.
						setStatusMessage(statusStr);

						// Update the download progress bar.

						int progress = TimeFormatter.toProgressValue(downloadedBytes);
						int max = TimeFormatter.toProgressValue(totalBytes);

						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);

							// Show the progress bar until the download completes.

							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// The size isn't known yet, so only show the amount
						// downloaded so far.

						String statusStr = TimeFormatter.formatDownloadedSize(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
						// Without a total the progress bar is left as it is.
						setStatusMessage(statusStr);
					}

					// Each progress step refreshes the menus so cancel appears while downloading.
					updateMenuItems();
				}
			}
			else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					// A cancelled download clears the bar and brings back the download option.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()))
				{
					// A non-empty error message from the downloader is shown as is; otherwise the
					// generic ERROR label.
					String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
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
	/**
	 * Handles cache service broadcasts: file loads, download start and completion, deletions,
	 * cancellations, errors and status changes, each for the shown URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				if (fileName != null)
				{
					// Only the two cache files selected by this screen trigger a menu refresh.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1590134149_be4e7fd18f_cache.dat"))
						updateMenuItems();
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					// A download start for the shown file refreshes the menus so download hides
					// and cancel can show.
					if (fileUri.equals(getCurrentFileUri()))
						updateMenuItems();
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and a file already in the cache get the same handling.
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFileUri()))
					{
						// The bar is hidden first, then menus and status switch to the downloaded
						// state.
						hideDownloadProgress();

						// Force updating the cache item menus so that the file can be
						// streamed, played, downloaded and/or deleted as needed.

						updateMenuItems();

						// The status text shows DOWNLOADED before the status is stored in the
						// cache below.
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						// Store the downloaded status, with the play position if known.

						if (audioCacheService != null && playlist != null)
						{
							// -1 marks that the service is not on this track, so only the status
							// is stored. Otherwise its position, even 0, is stored with the status.
							int playPosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
							// A stored position of 0 counts as known, so rewinding to the start is
							// kept together with the new status.
							if (playPosition != -1)
								audioCacheService.setItemPriorityAndStatus(fileUri, playPosition, CacheItem.CacheStatus.DOWNLOADED);
							else
								audioCacheService.setItemStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					// Deletion of the shown file shows a short message, then restores the real
					// status after a delay.
					if (fileUri.equals(getCurrentFileUri()))
					{
						// Briefly show that the file has been deleted, then show
						// its current status again.

						setStatusMessage(context.getString(R.string.status_deleted));

						// After 4500 ms the runnable reads the services as they are then, so if
						// onStop has cleared them it only updates the menu items.
						if (uiHandler != null)
						{
							uiHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// Playing or paused states override whatever status the cache
									// reports once the deleted message times out.
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatusText(CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheItem.CacheStatus.PAUSED);
										else
										{
											if (audioCacheService != null)
												setStatusText(audioCacheService.getItemStatus(getCurrentFileUri()));
										}
									}
									else if (audioCacheService != null)
										setStatusText(audioCacheService.getItemStatus(getCurrentFileUri()));

									updateMenuItems();
								}
							}, 4500);
						}

						String deletedMessage = context.getString(R.string.downloaded_file_deleted);
						// The toast uses the activity as context, alongside the status line
						// message.
						Toast.makeText(Podcast_1590134149_be4e7fd18f_Episode.this, deletedMessage, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFileUri()))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFileUri()))
					{
						// A non-empty error message is shown as is; otherwise the generic ERROR
						// label appears.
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
				// The cache status of a file changed; show it if it's this file.

				String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
				if (fileUri != null && fileUri.length() > 0)
				{
					if (fileUri.equals(getCurrentFileUri()))
					{
						String status = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
						if (status != null)
						{
							// Enum.valueOf needs the STATUS extra to name a CacheStatus constant
							// exactly.
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
							setStatusText(cacheStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

}
