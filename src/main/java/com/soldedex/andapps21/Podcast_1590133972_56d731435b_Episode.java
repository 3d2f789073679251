/*
 * Shows one episode of a podcast playlist and controls its playback, download and cache state from
 * one screen. onStart loads the shared playlist, binds the audio playback service and the audio
 * cache service, and registers three local broadcast receivers. onStop requests a cache save,
 * unbinds both services and unregisters the receivers. The playlist, the displayed trackIndex and
 * the two service references are shared by every handler, and any of them may be null because
 * broadcasts, menu callbacks and service connections arrive in no fixed order, so most methods
 * check them first. Service broadcasts update the status label, seek bar, download progress bar,
 * play and pause buttons and menu items, while user actions go back out as direct service calls or
 * as service intents.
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

import com.soldedex.andapps21.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode; the listener and receiver classes are inner classes so they
 * can read and change this activity's fields and views directly.
 */
public class Podcast_1590133972_56d731435b_Episode extends AndromoActivity {
	/**
	 * Starts the displayed track with the current playMode, which onStart refreshes from the
	 * podcast preferences; setControlsVisible puts this listener on the buttons area while the
	 * track is not playing.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			Podcast_1590133972_56d731435b_Episode.this.startPlayback(Podcast_1590133972_56d731435b_Episode.this.playMode);
			Podcast_1590133972_56d731435b_Episode.this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Pauses only when the audio service holds this playlist and is on the displayed track; any
	 * other click does nothing.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			Podcast_1590133972_56d731435b_Episode.this.pausePlayback();
		}
	}

	/**
	 * Reports the file downloader's progress, cancellation and errors for the displayed episode;
	 * each handled broadcast is ignored unless its FROM_URI extra equals the current track's uri.
	 * The DOWNLOADED action registered in onStart matches none of the branches here; the cache
	 * receiver's DOWNLOADED branch is what hides the bar and shows the downloaded status.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				// The null and length checks keep a missing or blank uri extra from matching the
				// current track.
				if ((fromUri != null) && (fromUri.length() > 0) &&
						(fromUri.equals(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()))) {
					long progressBytes = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
					// Both byte counts default to 0 when the extra is missing. With a known total,
					// such as 2,000,000 of 8,000,000 bytes, the label shows both sizes and the bar
					// is set from the two converted values; with a total of 0 the size counts as
					// unknown, only the received bytes are shown and the bar is left as it was.
					if (totalBytes > 0) {
						Podcast_1590133972_56d731435b_Episode.this.setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						// setDownloadProgress hides the bar once the converted progress reaches
						// the converted total, so the last progress broadcast can remove it.
						Podcast_1590133972_56d731435b_Episode.this.setDownloadProgress(TimeFormatter.toProgressValue(progressBytes), TimeFormatter.toProgressValue(totalBytes));
					} else {
						Podcast_1590133972_56d731435b_Episode.this.setStatusText(TimeFormatter.formatDownloadedSize(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}
					// The download, cancel and delete items depend on the cache status, which
					// changes while a download runs, so they are checked again on every progress
					// step.
					Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
				}
			} else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						(fromUri.equals(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()))) {
					// Cancellation and error both hide the progress bar before the menu refresh,
					// so the bar does not stay on screen after the download ends.
					Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(CacheStatus.CANCELLED);
					Podcast_1590133972_56d731435b_Episode.this.hideDownloadProgress();
					Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
				}
			} else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						(fromUri.equals(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()))) {
					String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
					// A non-empty message from the downloader replaces the generic ERROR label;
					// without one the label comes from CacheStatus.ERROR.
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Podcast_1590133972_56d731435b_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(CacheStatus.ERROR);
					}
					Podcast_1590133972_56d731435b_Episode.this.hideDownloadProgress();
					Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
				}
			}
		}
	}

	/**
	 * Follows the audio cache service. LOADED refreshes the menus when one of this screen's two
	 * cache index files has been loaded; every other handled action is filtered to the displayed
	 * track's uri, with STATUS_CHANGE reading it from the FILE extra instead of FROM_URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				if (fileName != null) {
					// These are the two names that cacheConnection and onStart pass to
					// switchCurrentFile and preloadCache; a LOADED broadcast for any other file
					// leaves the menus alone.
					if (fileName.equals("audio_cache.dat")||
								fileName.equals("Podcast_1590133972_56d731435b_cache.dat")) {
						Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
					}
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						(fromUri.equals(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()))) {
					Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						(fromUri.equals(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()))) {
					// DOWNLOADED and ALREADY_IN_CACHE are handled the same way. The status is
					// saved last, through saveCacheStatus, which also stores the playback position
					// when the audio service is on this track.
					Podcast_1590133972_56d731435b_Episode.this.hideDownloadProgress();
					Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
					Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(CacheStatus.DOWNLOADED);
					Podcast_1590133972_56d731435b_Episode.this.saveCacheStatus(fromUri, CacheStatus.DOWNLOADED);
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						(fromUri.equals(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()))) {
					// The deleted text stays for 4500 ms (4.5 s); the delayed task then replaces
					// it with the playback state, or with the cache's status for the file when
					// nothing is playing or paused.
					Podcast_1590133972_56d731435b_Episode.this.setStatusText(context.getString(R.string.status_deleted));
					if (Podcast_1590133972_56d731435b_Episode.this.mainHandler != null) {
						Podcast_1590133972_56d731435b_Episode.this.mainHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// The services are checked when the task runs, not when it was
								// posted, because onStop may have unbound them in the meantime; if
								// the cache service is gone and nothing is playing or paused, the
								// deleted text stays.
								if (Podcast_1590133972_56d731435b_Episode.this.audioService != null) {
									if (Podcast_1590133972_56d731435b_Episode.this.audioService.isPlaying()) {
										Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(CacheStatus.PLAYING);
									} else if (Podcast_1590133972_56d731435b_Episode.this.audioService.isPaused()) {
										Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(CacheStatus.PAUSED);
									} else {
										if (Podcast_1590133972_56d731435b_Episode.this.cacheService != null) {
											Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(Podcast_1590133972_56d731435b_Episode.this.cacheService.getItemStatus(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()));
										}
									}
								} else {
									if (Podcast_1590133972_56d731435b_Episode.this.cacheService != null) {
										Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(Podcast_1590133972_56d731435b_Episode.this.cacheService.getItemStatus(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()));
									}
								}
								Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
							}
						}, 4500);
					}
					// The toast appears at once, separate from the delayed status update.
					Toast.makeText(Podcast_1590133972_56d731435b_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						(fromUri.equals(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()))) {
					Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(CacheStatus.CANCELLED);
					Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						(fromUri.equals(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()))) {
					String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						Podcast_1590133972_56d731435b_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(CacheStatus.ERROR);
					}
					Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) &&
						(fileName.equals(Podcast_1590133972_56d731435b_Episode.this.getCurrentFileName()))) {
					String status = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
					if (status != null) {
						// Enum.valueOf throws IllegalArgumentException for a name that is not a
						// CacheStatus constant, so the STATUS extra must be the exact constant
						// name.
						CacheStatus cacheStatus = CacheStatus.valueOf(status);
						Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(cacheStatus);
						Podcast_1590133972_56d731435b_Episode.this.updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Follows the audio service's state, position, track and error broadcasts and copies them to
	 * this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
				int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
				// The state is applied only when the broadcast is for player type 2, this screen
				// has a playlist, the playlist's current index is the displayed track, and the
				// broadcast item is the same as the playlist's current item. Any other
				// combination, such as another player or another track playing, resets the seek
				// bar, shows the play button and stops the blinking time label.
				if (playerType == 2 &&
						Podcast_1590133972_56d731435b_Episode.this.playlist != null && currentItem != null
						&& Podcast_1590133972_56d731435b_Episode.this.playlist.getCurrentIndex() == Podcast_1590133972_56d731435b_Episode.this.trackIndex
						&& currentItem.isSameItem(Podcast_1590133972_56d731435b_Episode.this.playlist.getCurrentItem())) {
					// PlaybackState.valueOf needs the exact constant name, so the STATE extra must
					// be present and must match a constant or the call throws.
					Podcast_1590133972_56d731435b_Episode.this.handlePlaybackState(AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						// Once playback starts, the go-to-current-track menu item may need to be
						// shown or hidden.
						Podcast_1590133972_56d731435b_Episode.this.updateGotoTrackItem();
					}
				} else {
					Podcast_1590133972_56d731435b_Episode.this.resetSeekBar();
					Podcast_1590133972_56d731435b_Episode.this.setControlsVisible(false);
					Podcast_1590133972_56d731435b_Episode.this.stopBlinking();
				}
			} else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
				String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
				// Positions are in milliseconds, so 65000 means one minute five seconds into the
				// file; only the displayed file's position is shown.
				if (Podcast_1590133972_56d731435b_Episode.this.isCurrentFile(fileName)) {
					int seekPosition = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
					if (Podcast_1590133972_56d731435b_Episode.this.getSeekBar() != null) {
						Podcast_1590133972_56d731435b_Episode.this.seekBar.setProgress(seekPosition);
						Podcast_1590133972_56d731435b_Episode.this.setCurrentTime(TimeFormatter.formatMilliseconds(seekPosition));
					}
					if (Podcast_1590133972_56d731435b_Episode.this.cacheService != null) {
						// Each reported position is also passed to the cache service as this uri's
						// priority.
						Podcast_1590133972_56d731435b_Episode.this.cacheService.setItemPriority(fileName, seekPosition);
					}
				}
			} else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
				// The default -1 is used when the extra is missing. The screen follows the new
				// track only when its own playlist is the one the service plays, so viewing
				// another podcast's episode is not disturbed.
				int trackIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1590133972_56d731435b_Episode.this.trackIndex && isPlayingPlaylist()) {
					Podcast_1590133972_56d731435b_Episode.this.showTrack(trackIndex);
				}
			} else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
				// An error with no bound audio service is ignored; otherwise only the status label
				// changes.
				if (Podcast_1590133972_56d731435b_Episode.this.audioService == null) {
					return;
				}
				Podcast_1590133972_56d731435b_Episode.this.showCacheStatus(CacheStatus.ERROR);
			}
		}
	}

	/**
	 * -1 means not yet resolved; onCreate looks the id up once, using the podcast list's class
	 * name.
	 */
	int activityId = -1;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private Playlist playlist;
	/**
	 * Stays -1 until showTrack accepts an index that has an item; it is saved in
	 * onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;	// Index of current track selected for display
	private boolean shareEnabled = true;
	private PlayMode playMode = PlayMode.STREAM;	// Default play mode - stream
	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set when
	 * onServiceConnected gets a non-null service. onStart binds only when both are false, and
	 * onStop unbinds when either is true and then clears both.
	 */
	private boolean serviceBinding;
	private boolean serviceBound;
	private AudioCacheService cacheService;
	/**
	 * cacheStarted and cacheBound play the same roles for the cache service connection.
	 */
	private boolean cacheStarted;
	private boolean cacheBound;
	// UI
	private TextView statusView;
	/**
	 * Views are looked up lazily by the helpers that use them; statusView and seekBar are cleared
	 * in onStop, so the next lookup finds them again.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private MenuItem gotoCurrentTrackItem;
	/**
	 * Flipped on every blink tick, so the current time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity on the main thread, so tasks posted to it, such as the delayed
	 * status refresh after a delete, run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The colour used for icons and labels; applyThemeColor replaces it with its argument or with
	 * the toolbar theme's text colour.
	 */
	private int themeColor = -536870913;
	/**
	 * The last swatch colour from onToolbarSwatchReady, used as the background of the controls and
	 * the episode header.
	 */
	private int toolbarColor;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// UI click listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static, so all instances of this screen share one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; while it is false, those
	 * two never offer the download entries.
	 */
	private static boolean downloadEnabled = true;


	/**
	 * Looks the seek bar up only while the field is null, which is the case again after onStop
	 * clears it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache service's status for the file wins unless it is NONE. For example, during playback
	 * a file whose cache status is DOWNLOADED shows DOWNLOADED, while a file unknown to the cache,
	 * or any file while no cache service is bound, shows the fallback such as PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String file, CacheStatus fallback) {
		CacheStatus status = (cacheService != null) ? cacheService.getItemStatus(file) : CacheStatus.NONE;
		return (status != CacheStatus.NONE) ? status : fallback;
	}


	/**
	 * A colour of -1 asks for the toolbar theme's text colour; if the theme attribute cannot be
	 * resolved (id 0), themeColor keeps its previous value. Any other colour is stored as given.
	 * The play and pause icons are tinted with SRC_IN, which keeps their shape and replaces their
	 * colour, and five labels get the same text colour; views missing from the layout are skipped.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeLabel = (TextView)findViewById(R.id.time_current);
		if (currentTimeLabel != null) {
			currentTimeLabel.setTextColor(themeColor);
		}
		TextView statusLabel = (TextView)findViewById(R.id.status_text);
		if (statusLabel != null) {
			statusLabel.setTextColor(themeColor);
		}
		TextView totalTimeLabel = (TextView)findViewById(R.id.time_total);
		if (totalTimeLabel != null) {
			totalTimeLabel.setTextColor(themeColor);
		}
		TextView trackLabel = (TextView)findViewById(R.id.track_text);
		if (trackLabel != null) {
			trackLabel.setTextColor(themeColor);
		}
		TextView dateLabel = (TextView)findViewById(R.id.date_text);
		if (dateLabel != null) {
			dateLabel.setTextColor(themeColor);
		}
	}

	/**
	 * The intent goes through startService on every call so the service gets the PLAY command.
	 * Binding happens only when not already bound; when it is already bound, onServiceConnected
	 * will not run again, so the progress UI is refreshed here instead.
	 */
	private void startAndBind(Intent serviceIntent) {
		startService(serviceIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateProgressUi();
		}
	}

	// Helper function - only add the specified menu item if it is not already present
	private static void addMenuItem(ContextMenu menu, int contextMenuItemId, int menuTextResourceId) {
		if (menu.findItem(contextMenuItemId) == null) {
			menu.add(Menu.NONE, contextMenuItemId, Menu.NONE, menuTextResourceId);
		}
	}

	/**
	 * STOPPED and READY clear the label; every other status shows the text that
	 * CacheStatus.getLabel returns for it.
	 */
	private void showCacheStatus(CacheStatus status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The maximum is set before the progress because ProgressBar clamps progress to its current
	 * maximum. For example, (50, 100) shows the bar half full and visible, while (100, 100) hides
	 * it.
	 */
	private void setDownloadProgress(int value, int maximum) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(maximum);
			downloadProgress.setProgress(value);
			if (value >= maximum) {	// Download complete
				downloadProgress.setVisibility(View.GONE);
			} else {
				downloadProgress.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Maps a playback state from a broadcast onto the controls; refreshPlaybackUi has the same
	 * branches but reads the state from the service, and the two sets of branches match.
	 */
	private void handlePlaybackState(AudioService.PlaybackState state) {
		// Only Playing shows the pause button; Paused, Stopped and Preparing show the play button.
		setControlsVisible(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			updateProgressUi();
			stopBlinking();
			CacheStatus status = resolveCacheStatus(getCurrentFileName(), CacheStatus.PLAYING);
			showCacheStatus(status);
		} else if (state == AudioService.PlaybackState.Paused) {
			// Paused makes the current time label blink through blinkTimer until a later state
			// stops it.
			startBlinking();
			showCacheStatus(CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			CacheStatus status = resolveCacheStatus(getCurrentFileName(), CacheStatus.STOPPED);
			showCacheStatus(status);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			// During Preparing, the buffering text appears only for a remote item with no local
			// copy, or when no cache service can be asked; other items keep their current label.
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						if (cacheService == null || !cacheService.hasLocalFile(item.uri)) {
							// Streaming mode, and the file is not yet cached locally.
							// It might take a while to buffer it.
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	/**
	 * Unless the audio service is on this track, only the status is stored and the saved position
	 * is left alone.
	 */
	private void saveCacheStatus(String track, CacheStatus status) {
		// Needs a track, a bound cache service and a playlist; if any of them is missing, nothing
		// is saved.
		if (track != null && cacheService != null && playlist != null) {

			// isCurrentTrackPlaying checks audioService for null first, so getPosition only runs
			// on a bound service; -1 marks that there is no position to store.
			int seekPosition = isCurrentTrackPlaying() ?
					audioService.getPosition() : -1;
			if (seekPosition != -1) {
				cacheService.setItemPriorityAndStatus(track, seekPosition, status);
			} else {
				cacheService.setItemStatus(track, status);
			}
		}
	}
	/**
	 * Chooses how to play the displayed track. Local files and assets go straight to the audio
	 * service; a remote item with a cached copy plays that copy; a remote item without one streams
	 * when the mode is STREAM, and otherwise starts a download that plays it afterwards. A
	 * live-stream item, an invalid index or a missing playlist starts nothing here.
	 */
	private void startPlayback(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist and player type are given to the bound service before the PLAY intent,
			// so the TRACK_INDEX extra refers to this playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setActive(true);
			}
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				if ((currentItem.isLocalFile())||(currentItem.isAsset())) {
					// Played directly, without going through the download cache.
					Intent serviceIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					serviceIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
					// The seek bar holds milliseconds, so playback resumes where the bar stands; a
					// bar dragged to 30000 while stopped starts the track 30 s in.
					int seekPosition = getSeekProgress();
					serviceIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
					if (cacheService != null) {
						// The same start position is recorded with the cache service as this uri's
						// priority.
						cacheService.setItemPriority(currentItem.uri, seekPosition);
					}
					showCacheStatus(CacheStatus.PLAYING);
					startAndBind(serviceIntent);
				} else if (!currentItem.isLiveStream()) {
					if (currentItem.isRemote()) {
						// This track is stored in the cache, or it is not cached
						// and streaming mode is selected.
						if (cacheService != null) {
							if (cacheService.hasLocalFile(currentItem.uri)) {
								// Play a local file
								Intent serviceIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								serviceIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
								cacheService.setItemPriority(currentItem.uri, seekPosition);
								// The label shows STREAMING only when the bound service is already
								// on this file and streaming it; in every other case playing the
								// cached copy is reported as PLAYING.
								CacheStatus status = ((audioService == null) || !isCurrentFile(audioService.getCurrentItem().uri) || 
												(!audioService.isStreaming())) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
								showCacheStatus(status);
								startAndBind(serviceIntent);
							} else if (mode == PlayMode.STREAM) {
								Intent serviceIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
								serviceIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
								serviceIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								serviceIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
								cacheService.setItemPriority(currentItem.uri, seekPosition);
								// Here the reverse holds: the label shows PLAYING only when the
								// bound service is already on this file and playing a cached copy,
								// and STREAMING otherwise.
								CacheStatus status = ((audioService == null) || !isCurrentFile(audioService.getCurrentItem().uri) || 
												(!audioService.isPlayingCached())) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
								showCacheStatus(status);
								startAndBind(serviceIntent);
							} else if (canDownload(currentItem.uri)) {
								String fileName = currentItem.uri;
								if ((fileName != null) && (fileName.length() > 0)) {
									if (StorageUtils.isExternalStorageAvailable()) {
										cacheService.setItemPriority(currentItem.uri, getSeekProgress());
										// The download plays the track once done through the list
										// screen's play PendingIntent. False means the download
										// could not be started.
										PendingIntent autoPlayIntent = Podcast_1590133972_56d731435b.getPlayPendingIntent(
												Podcast_1590133972_56d731435b_Episode.this, playlist, trackIndex,
												currentItem.title, IdGenerator.nextId());
										// A false return means the download did not start, and the
										// user is told with a toast.
										if (!cacheService.startDownload(fileName, false, true, autoPlayIntent)) {
											Toast.makeText(Podcast_1590133972_56d731435b_Episode.this, 
													R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(Podcast_1590133972_56d731435b_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else {
							// Without a bound cache service a remote file can be neither checked
							// nor downloaded, so only a toast is shown.
							Toast.makeText(Podcast_1590133972_56d731435b_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	// Shows the play or the pause button and sets the click listener of the buttons area
	private void setControlsVisible(boolean playing) {
		// With playing true, a click anywhere on the buttons area pauses; with false, it starts
		// playback. The three views are looked up once and kept in fields.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ?
				pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private boolean canDownload(String fileName) {
		// The file can be downloaded only if the cache service is running
		// and the file is not queued, downloading, downloaded or playing.
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getItemStatus(fileName);
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING ||
		    status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
			return false;
		}
		return true;
	}

	/**
	 * Shows the episode at index and makes it the displayed track; an index with no item leaves
	 * trackIndex and all views unchanged. After the text fields it refreshes the cache status,
	 * progress bar, saved seek position, total time, menu items and playback controls in that
	 * order, because each of these reads the new trackIndex.
	 */
	private void showTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
		String title = item.title;
		String description = item.description;
		String date = "";
		if ((item.date != null) && (item.date.length() > 0)) {
			Date parsedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (parsedDate != null) {
				// The date is shown relative to now, at minute resolution, with abbreviated units
				// and month names.
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
					DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date; // We have date string but can't parse it - leave it as is
			}
		}

		TextView titleView = (TextView) findViewById(R.id.title_text);
		if (titleView != null) {
			titleView.setText(title);
		}

		TextView trackView = (TextView) findViewById(R.id.track_text);
		// The count is shown from one: index 0 in a 12-item playlist passes 1 and 12 to the x_of_y
		// text.
		if ((trackIndex != -1) && (playlist != null)) {
			{
				// Display track count
				String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (trackView != null) {
					trackView.setText(text);
					trackView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (trackView != null) {
				trackView.setVisibility(View.GONE);
			}
		}

		TextView dateView = (TextView) findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (dateView != null) {
				dateView.setText(date);
				dateView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateView != null) {
				dateView.setVisibility(View.GONE);
			}
		}

		TextView descriptionView = (TextView) findViewById(R.id.description_text);
		if (descriptionView != null) {
			// A null description shows the no_description text; any other value, including an
			// empty one, is shown as it is.
			String descriptionStr = (description != null) ? description :
					getString(R.string.no_description);
			descriptionView.setText(descriptionStr);
		}
		// The artist heading, divider line and text are shown or hidden together.
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artistName =  "";
		if (artistName.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artistName);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
			// Cache status
			refreshCacheStatus(item.uri);
			
			// The progress bar stays only while the cache reports this file as DOWNLOADING, so
			// switching tracks hides a bar left over from the previous track.
			if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
				// Download progress bar
			  hideDownloadProgress();
			}

			// Seek position
				restoreSeekPosition(item.uri);

		// item.duration is in seconds while the seek bar works in milliseconds, so 90 becomes a
		// maximum of 90000. A duration of 0 leaves the total time label and the bar's maximum as
		// they were; updateProgressUi sets the maximum from the service while this track is
		// prepared.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoTrackItem();
		updateMenuItems();
		// Brings the buttons and status in line with the service for the newly shown track.
		refreshPlaybackUi();
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AnalyticsUtils.getActivityName(this, activityId)).append(")");
	}

	/**
	 * True when the bound service is playing from the same playlist, whatever track it is on.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && 
				 (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}
		return cacheService.getItemStatus(fileName) == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares the playlist's own current index with the displayed one, without consulting the
	 * service.
	 */
	private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isQueuedOrDownloading(String fileName) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getItemStatus(fileName);
		return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
	}

	/**
	 * True when the service holds this playlist and its current track is the displayed one,
	 * including while paused or stopped; whether audio is actually running is checked separately
	 * with isPlaying.
	 */
	private boolean isCurrentTrackPlaying() {
		return (audioService != null) && (playlist != null) && 
				 (playlist.isSamePlaylist(audioService.getPlaylist())) &&
				 (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Null, empty or different names give false.
	 */
	private boolean isCurrentFile(String fileName) {
		return ((fileName != null) && (fileName.length() > 0) &&
				(fileName.equals(getCurrentFileName())));
	}

	/**
	 * Returns NONE while no cache service is bound.
	 */
	private CacheStatus getCacheStatus(String fileName) {
		if (cacheService != null) {
			return cacheService.getItemStatus(fileName);
		}
		return CacheStatus.NONE;
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent is sent; the buttons follow later
	 * from the STATE_CHANGED broadcast.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.currentTrackIndex == trackIndex)) {
			if (cacheService != null) {
				cacheService.setItemStatus(getCurrentFileName(), CacheStatus.PAUSED);
			}
			Intent serviceIntent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * Returns the seek bar position in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	private void setStatusText(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * The receivers compare broadcast uris against this value; it is the empty string when there
	 * is no playlist or the index has no item.
	 */
	private String getCurrentFileName() {
		AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
		return (item != null) ? item.uri : "";
	}
  
	/**
	 * Does nothing without a bound cache service; cacheConnection calls it again once the service
	 * arrives.
	 */
	private void refreshCacheStatus(String fileName) {
		if (cacheService != null) {
		    showCacheStatus(cacheService.getItemStatus(fileName));
		}	  
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Only a positive saved position moves the bar and the time label; 0 or less leaves them as
	 * they are.
	 */
	private void restoreSeekPosition(String fileName) {
		if (cacheService != null) {
			int savedPosition = cacheService.getCacheIndex(fileName);
			if (savedPosition > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatMilliseconds(savedPosition));
				}
			}
		}
	}

	/**
	 * The item should be visible when the service plays this playlist and the playlist's current
	 * track is not the displayed one. supportInvalidateOptionsMenu runs only when the visibility
	 * actually changes, and nothing happens before the options menu has been created, since the
	 * field is null until then.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean needVisible = ((audioService != null) && (trackIndex != -1) &&
					isPlayingPlaylist() && !isCurrentTrack());
			if (visible != needVisible) {
				gotoCurrentTrackItem.setVisible(needVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Update menu item visibility based on current settings
	private void updateMenuItems() {
		// Changes are collected so the options menu is invalidated once, and only when at least
		// one item actually changed.
		boolean invalidateMenu = false;
		// Without a cache service or a playlist, all three cache actions are hidden.
		if ((cacheService == null) || (playlist == null)) {
			if ((downloadMenuItem != null) && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				invalidateMenu = true;
			}
			if ((cancelDownloadMenuItem != null) && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				invalidateMenu = true;
			}
			if ((deleteMenuItem != null) && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				invalidateMenu = true;
			}
		} else {
			boolean visible;
			String fileName = getCurrentFileName();
		
			// Download
			AudioItem item = playlist.getItem(trackIndex);
			// Download-related actions apply only to remote items that do not yet have a local
			// copy.
			boolean showAction = ((item != null) && item.isRemote() && (!cacheService.hasLocalFile(fileName)));
			if (downloadMenuItem != null) {
				visible = downloadMenuItem.isVisible();
				boolean needVisible = (showAction && canDownload(fileName));
				if (visible != needVisible) {
					downloadMenuItem.setVisible(needVisible);
					invalidateMenu = true;
				}
			}
			
			// Cancel
			if (cancelDownloadMenuItem != null) {
				visible = cancelDownloadMenuItem.isVisible();
				// Here cancel is shown only while DOWNLOADING, whereas onPrepareOptionsMenu also
				// shows it for QUEUED.
				boolean needVisible = (showAction && isDownloading(fileName));
				if (visible != needVisible) {
					cancelDownloadMenuItem.setVisible(needVisible);
					invalidateMenu = true;
				}
			}
			
			// Delete
			if (deleteMenuItem != null) {
				visible = deleteMenuItem.isVisible();
				// Delete is offered for remote items that already have a local copy.
				boolean needVisible = ((item != null) && item.isRemote() && cacheService.
					hasLocalFile(getCurrentFileName()));
				if (visible != needVisible) {
					deleteMenuItem.setVisible(needVisible);
					invalidateMenu = true;
				}
			}
		}
		if (invalidateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Reads the current state from the service instead of from a broadcast, for example after
	 * showTrack changes the displayed track. When the service is not on this playlist and track,
	 * the screen shows the idle controls and stops blinking.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null) {
			return;
		}
		if (!isCurrentTrackPlaying()) {
			setControlsVisible(false);
			stopBlinking();
			return;
		}
		// The button choice comes from isPlaying, separate from the state branches below.
		setControlsVisible(audioService.isPlaying());
		AudioService.PlaybackState state = audioService.getPlaybackState();
		if (state == AudioService.PlaybackState.Playing) {
			updateProgressUi();
			stopBlinking();
			CacheStatus status = resolveCacheStatus(getCurrentFileName(), CacheStatus.PLAYING);
			showCacheStatus(status);
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlinking();
			showCacheStatus(CacheStatus.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlinking();
			CacheStatus status = resolveCacheStatus(getCurrentFileName(), CacheStatus.STOPPED);
			showCacheStatus(status);
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isRemote()) {
						if (cacheService == null || !cacheService.hasLocalFile(item.uri)) {
							// Streaming mode, and the file is not yet cached locally.
							// It might take a while to buffer it.
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}
	/**
	 * Puts the bar at 0 and the label at "0:00"; the total time and the bar's maximum stay as they
	 * are.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	/**
	 * Finds the seek bar again on every call. When the service is prepared on this playlist and
	 * track, the bar takes the service duration as its maximum and shows the live position, and
	 * progressRunnable is scheduled to tick every second while playing; otherwise the bar shows
	 * the saved position for the displayed file. The change listener is replaced on each call, and
	 * the buttons end in the pause state only while this track plays.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar !=  null) && (audioService != null)) {
			final boolean samePlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean sameTrack = (samePlaylist && (audioService.currentTrackIndex == trackIndex));
			if (audioService.isPrepared() && sameTrack) {
				// Audio is playing.
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				// A position of 0 or less is shown as "0:00".
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMilliseconds(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				// The service duration is in milliseconds; 0 or less shows "0:00".
				setTotalTime((duration > 0) ? TimeFormatter.formatMilliseconds(duration) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				// Audio is not currently playing. Seek bar gets current file seek position.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if ((cacheService != null) && (item != null)) {
					int savedPosition = cacheService.getCacheIndex(item.uri);
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTime(TimeFormatter.formatMilliseconds(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					// Without a cache service or an item, the bar returns to 0 but the time label
					// is left as it is.
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only drags by the user act here. On the service's current track a drag seeks
					// playback at once; on any other track it only moves the bar and records the
					// position, which startPlayback later sends as SEEK_TO.
					if (fromUser && (audioService != null)) {
						if (((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) &&
								(audioService.currentTrackIndex == trackIndex)) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMilliseconds(progress));
						if (cacheService != null) {
							cacheService.setItemPriority(getCurrentFileName(), progress);
						}
					}
				}
			});
			// The pause button shows only while the service is playing and is on the displayed
			// track.
			setControlsVisible(audioService.isPlaying() && sameTrack);
		}
	}
	// Seek bar stuff
	private final Runnable progressRunnable = new Runnable() {
		// Ticks once per second. While the service is playing or paused, it copies the position to
		// the bar if the service is on the displayed track, and it posts itself again only while
		// playing, so pausing ends the loop after one last update.
		@Override
		public void run() {
			if ((seekBar != null) && (audioService != null) && 
					((audioService.isPlaying()) || (audioService.isPaused()))) {
				final boolean samePlaylist = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean sameTrack = (samePlaylist && (audioService.currentTrackIndex == trackIndex));
				if (sameTrack) {
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMilliseconds(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * The timer toggles the current time label through the runnable passed to it.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Leaves the label visible, so stopping during an invisible phase does not hide the time;
	 * before currentTimeView is first looked up, the timer is not stopped.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1590133972_56d731435b_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// finish is called before the normal back handling runs.
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the ids added by onCreateContextMenu, 11 to 19; any other id goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 14:	{// Stream
				// Stream uses STREAM whatever the preferred mode, while Play uses the preferred
				// playMode.
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}
			case 15	: // Play
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 16 : { // Pause
				// Pause acts only when the service is on the displayed track.
				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
				return true;
			}
			case 17	: { // Stop
				// Stop applies whenever the service plays this playlist, on any track.
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(serviceIntent);
				}
				return true;
			}
			case 18	: { // Rewind
				if (isPlayingPlaylist()) {
					// isPlayingPlaylist guarantees a bound service here. The service rewinds its
					// own current track, whose uri gets priority 0 in the cache, and the displayed
					// seek bar resets only when that track is the displayed one.
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setItemPriority(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case 11 : { // Download and Play
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A new request code for each download keeps each autoplay PendingIntent
						// separate from earlier ones.
						int requestCode = IdGenerator.nextId();
						String title = currentItem.title;
						PendingIntent autoPlayIntent = Podcast_1590133972_56d731435b.getPlayPendingIntent(this,
								playlist, trackIndex, title, requestCode);
						// With a bound cache service the download starts directly; otherwise the
						// same request goes out as a DOWNLOAD intent that carries the uri, the
						// autoplay flag and the PendingIntent.
						if (cacheService != null) {
							cacheService.startDownload(getCurrentFileName(), false, true, autoPlayIntent);
						} else {
							Intent serviceIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
							serviceIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(serviceIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			case 12 : { // Download
				if (cacheService != null) {
					// Plain download without autoplay; with no bound service, a DOWNLOAD intent
					// with AUTOPLAY false is sent instead.
					cacheService.downloadAudio(getCurrentFileName(), false);
				} else {
					Intent serviceIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
					serviceIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(serviceIntent);
				}
				return true;
			}
			case 13 : { // Cancel Download
				if (cacheService != null) {
					// Cancel needs the bound service; there is no intent fallback.
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}
			case 19 : { // Delete
				if (cacheService != null) {
					// Delete works whether or not the service is bound; the DELETED broadcast then
					// updates the status and shows the toast.
					cacheService.deleteItem(getCurrentFileName());
				} else {
					Intent serviceIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
					startService(serviceIntent);
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the parts that do not depend on the services: inflates the episode controls into
	 * their stub, attaches click listeners and context menus to the play and pause buttons and the
	 * buttons area, resolves the analytics id, restores the saved track index and applies the
	 * theme colour. Binding and receiver registration are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1590133972_56d731435b_activity_title);

		// Streaming controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id of the inflated layout's root instead of replacing it with the
			// stub's id.
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
		if (activityId == -1) {
			activityId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1590133972_56d731435b");
		}

		if (savedInstanceState != null) {
			// Bundle.getInt gives 0 for a missing key; the restored index is what onStart shows,
			// because onStart prefers trackIndex over the intent's TRACK_INDEX.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null)&&(trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}

		if (playlist != null) {
			// We already have the playlist. Show the selected track.
			if (trackIndex == -1) {
				// Trying to show default track.
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1590133972_56d731435b_PlaylistManager.getCurrentPlaylist();
					showTrack(track);
				}
			}
		}
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 selects the toolbar theme's text colour.
		applyThemeColor(-1);
	}

	/**
	 * Builds the long-press menu from the current state; without a cache service or a playlist
	 * only the header is set. A remote item without a local copy gets download, cancel, stream,
	 * pause and stop entries as its status allows; other items get play, pause and stop. Rewind
	 * and delete are added last for any item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if ((cacheService == null) || (playlist == null)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		boolean showAction = ((item != null) && item.isRemote() && (!cacheService.hasLocalFile(getCurrentFileName())));
		if (showAction) {
			// Download options
			if (downloadEnabled && canDownload(getCurrentFileName())) {
				// Download and Play
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);

				// Download
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentFileName())) {
				// Cancel Download
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			// Playback options
			// Streaming is allowed only if the file is not being downloaded
			// and not being played in streaming mode.
			CacheStatus status = (cacheService != null) ? cacheService.getItemStatus(getCurrentFileName()) : CacheStatus.NONE;
			// Streaming is offered unless the file is streaming, downloading, downloaded, playing
			// or paused.
			boolean canStream = ((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) &&
			                     (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) &&
							     (status != CacheStatus.PAUSED));
			if (canStream) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isCurrentTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			// Playback options
			if (audioService == null) {
				// With no service bound, isCurrentTrackPlaying is false, so the condition
				// short-circuits and Play is added without touching audioService.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}

		// Media control options
		if ((seekBar != null)&&(seekBar.getProgress() > 0)) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}

		// Delete
		if (cacheService.hasLocalFile(getCurrentFileName())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Keeps references to the four cache and navigation items so that updateMenuItems and
	 * updateGotoTrackItem can change them later; until this runs those fields are null and both
	 * methods skip them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		// With sharing enabled, the share item is shown as an action with the share icon;
		// otherwise it is removed from the menu.
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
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

	/**
	 * Reuses this screen for a new request. The intent is kept for later getIntent calls, the
	 * playlist is replaced only when the manager has one, and a missing or -1 TRACK_INDEX keeps
	 * the current track.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Always reset intent to the most recent one. 
			setIntent(intent);

			Playlist newPlaylist = Podcast_1590133972_56d731435b_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}

	/**
	 * Share builds its text from the track title, then the authors, album and formatted date in
	 * parentheses for those that are present, then the uri. For example, a title "Ep 5" with
	 * authors "Host" and no album or date gives "Ep 5 (Host) " followed by the uri.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share:	{
				// Share menu
				String listeningTo = "";
				// The activity title is used as it is when there is no playlist.
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String trackTitle = currentItem.title;
						String authors = currentItem.artist;
						String album = currentItem.album;
						String publicationDate = currentItem.date;

						// Generate the string
						boolean hasAuthors = ((authors != null) && (authors.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasPublicationDate = ((publicationDate != null) && (publicationDate.length() > 0));

						// Without authors, album or date, no parentheses are added and the text is
						// just the title, a space and the uri.
						if (hasAuthors || hasAlbum || hasPublicationDate) {
							trackTitle += " (";
							if (hasAuthors) {
								trackTitle += authors;
								if (hasAlbum) {
									trackTitle += ", " + album;
								}
								if (hasPublicationDate) {
									Date date = DateParser.parse(publicationDate);
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								trackTitle += album;
								if (hasPublicationDate) {
									Date date = DateParser.parse(publicationDate);
									if (date != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasPublicationDate) {
								Date date = DateParser.parse(publicationDate);
								if (date != null) {
									trackTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							trackTitle += ")";
						}
						trackTitle += " ";
						trackTitle += currentItem.uri;
						listeningTo = trackTitle;
					}
					// With a playlist present the title is always replaced, by an empty string
					// when the index has no item.
					title = listeningTo;
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The final text is formatted through the listening_to string.
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.stop : {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.rewind : {
				if (isPlayingPlaylist()) {
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setItemPriority(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case R.id.download : {
				if (cacheService != null) {
					cacheService.downloadAudio(getCurrentFileName(), false);
				} else {
					Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download : {
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}
			case R.id.delete : {
				if (cacheService != null) {
					cacheService.deleteItem(getCurrentFileName());
				} else {
					Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			}
			case R.id.goto_current_track : {
				if (playlist != null) {
					// Shows the playlist's current track; -1 means there is none, and the user is
					// told so with a toast.
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
						return true;
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Recomputes all the visibilities each time the menu is prepared. Go-to-current-track shows
	 * when the service plays this playlist and the playlist's current index is set and differs
	 * from the displayed track. The cache items follow the rules of updateMenuItems, except that
	 * cancel also counts QUEUED, and all three are hidden while downloadEnabled is false or a
	 * service or the playlist is missing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if ((playlist != null)&&(audioService != null)) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				boolean isCurrentTrackSelected = isPlaylistPlaying && 
							(currentTrackIndex != -1) &&
							(currentTrackIndex != trackIndex);
				gotoCurrentTrackItem.setVisible(isCurrentTrackSelected);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		boolean visible;
		if (downloadEnabled && (cacheService != null) && (playlist != null)) {
			// Download menu item
			String fileName = getCurrentFileName();
			// Download
			AudioItem item = playlist.getItem(trackIndex);
			boolean showAction = ((item != null) && item.isRemote() && (!cacheService.hasLocalFile(fileName)));
			if (downloadMenuItem != null) {
				visible = (showAction && canDownload(fileName));
				downloadMenuItem.setVisible(visible);
			}
			// Cancel
			if (cancelDownloadMenuItem != null) {
				visible = (showAction && isQueuedOrDownloading(fileName));
				cancelDownloadMenuItem.setVisible(visible);
			}
			// Delete
			if (deleteMenuItem != null) {
				visible = ((item != null) && item.isRemote() && cacheService.hasLocalFile(getCurrentFileName()));
				deleteMenuItem.setVisible(visible);
			}
		} else {
			// Download menu item
			if (downloadMenuItem != null) {
				visible = false;
				downloadMenuItem.setVisible(visible);
			}
			// Cancel
			if (cancelDownloadMenuItem != null) {
				visible = false;
				cancelDownloadMenuItem.setVisible(visible);
			}
			// Delete
			if (deleteMenuItem != null) {
				visible = false;
				deleteMenuItem.setVisible(visible);
			}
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

	/**
	 * Stored as "Track" and read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Runs each time the screen becomes visible: picks the playlist and track to show, reads the
	 * play mode, binds the audio service, starts and binds the cache service, registers the three
	 * receivers, and finally fills the seek bar and buttons.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (playlist == null) {
			// The playlist comes from the shared manager only when the screen has none, so a
			// playlist adopted from the service is kept.
			playlist = Podcast_1590133972_56d731435b_PlaylistManager.getCurrentPlaylist();
		}
		// A known trackIndex, whether restored or shown before, wins over the intent's
		// TRACK_INDEX.
		if (playlist != null) {
			// Proceed with displaying
			if (trackIndex != -1) {
				// Show current track
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) {
						showTrack(track);
					}
				}
			}
		}
		// Read again on each start, so a preference changed elsewhere applies on return.
		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, with the START action and player type 2;
		// startService is called later, by startAndBind, when playback begins.
		if ((!serviceBound)&&(!serviceBinding)) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.soldedex.andapps21.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if ((!cacheBound)&&(!cacheStarted)) {
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it.
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound) {
			if (cacheService != null) {
				cacheService.switchCurrentFile("audio_cache.dat");
				cacheService.preloadCache("Podcast_1590133972_56d731435b_cache.dat");
			}
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so each start registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (cacheReceiver == null) {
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
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// Initialize UI
		updateProgressUi();
	}
	/**
	 * Undoes onStart so that the next onStart can bind and register again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Runs before cacheService is cleared, so the save request can still use the service.
		AudioCacheService.requestSave(this, cacheService);
		// Unbind from services
		if (serviceBound || serviceBinding) {
			// Unbinds whenever binding was started, even if the connection never completed, then
			// clears the flags so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Cleared so the next lookups find the views again.
		statusView = null;
		seekBar = null;
	}

	/**
	 * Receives the audio service and decides which playlist the screen and the service share.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Called when the connection with the service is established
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// The binder's reference can yield null; then serviceBound stays false and nothing
			// else changes.
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateProgressUi();
			if (playlist != null) {
				// If the service playlist is empty, or no playback of another playlist is
				// in progress, the service gets this activity's playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null)||(servicePlaylist.size() == 0)) {	// Service playlist not yet specified
					audioService.setPlaylist(playlist);	
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {	// Playlist match
						// Switching to the service's instance shares its current index and
						// playback state with this screen.
						playlist = servicePlaylist;
					} else {	// Playlists do not match
						// The existing playlist is not interrupted while it is preparing, playing or paused.
						final AudioService.PlaybackState state = servicePlaylist.playbackState;
						// Only an idle service playlist, one not Preparing, Playing or Paused, is
						// replaced; for example, another podcast that is paused keeps the service.
						if (state != AudioService.PlaybackState.Preparing && 
						    state != AudioService.PlaybackState.Playing &&
							state != AudioService.PlaybackState.Paused) {
							// Set service playlist to match this activity playlist
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// The go-to-current-track item may change once the service's playlist is known.
				supportInvalidateOptionsMenu();
				// Restores the blinking time label when the service is paused on the displayed
				// track.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
					(audioService.playbackState == AudioService.PlaybackState.Paused)) {
					AudioItem item = playlist.getCurrentItem();
					if ((item != null) && item.isSameItem(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// No playlist originated from this activity
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null)&&(servicePlaylist.size() > 0)&&
						(audioService.getPlayerType() == 2)) {
					String activityClassName = getClass().getName();
					String ownerClassName = servicePlaylist.ownerClassName;
					// The service playlist is adopted only when it belongs to this activity,
					// meaning the class name matches exactly or contains the playlist's
					// classNameFragment, and only for player type 2.
					if (activityClassName.equals(ownerClassName) || activityClassName.contains(servicePlaylist.classNameFragment)) {
						// The service playlist belongs to this activity - use it.
						playlist = servicePlaylist;
						// Shows the service's current track in place of any track picked before.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Called when the connection with the service disconnects unexpectedly
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Receives the cache service and fills in the cached status, saved position and menus for the
	 * displayed track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Called when the connection with the service is established
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// cacheBound is set even when the reference yields null, so onStop still unbinds.
			cacheBound = true;
			if (cacheService != null) {
				// The shared index file becomes current and this podcast's file is preloaded; a
				// LOADED broadcast for either name later refreshes the menus.
				cacheService.switchCurrentFile("audio_cache.dat");
				cacheService.preloadCache("Podcast_1590133972_56d731435b_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						refreshCacheStatus(item.uri);
						
						// The saved position is restored only when the service is not on the
						// displayed track; otherwise the live position from updateProgressUi stays
						// on the bar.
						boolean showCacheIndex = (audioService == null) ||
							!(playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));
						if (showCacheIndex) {
							restoreSeekPosition(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Called when the connection with the service disconnects unexpectedly
			cacheBound = false;
			cacheService = null;
		}
	};
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
		// -1 means no swatch colour was found, so the backgrounds are left unchanged. A
		// swatchTextColor of -1 falls back to the theme colour.
		if (swatch != -1) {
			// The swatch is kept in toolbarColor and painted on the controls and the episode
			// header, before the text colours are applied.
			toolbarColor = swatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeLayout != null) {
				episodeLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(swatchTextColor);
	}

	/**
	 * Supplies the layout the superclass uses; the controls stub and every view looked up in this
	 * class come from it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}
}
