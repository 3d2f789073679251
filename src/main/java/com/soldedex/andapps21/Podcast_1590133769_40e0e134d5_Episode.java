/*
 * Drives the detail screen for one podcast episode: it shows the episode's text and playback
 * controls, and turns button, menu and seek-bar actions into calls on (or start intents for) a
 * bound audio playback service and a bound audio cache service. The episode shown is held in
 * currentTrack, an index into the shared playlist, and the handlers find the episode through
 * getCurrentUri before acting. Both services are bound in onStart and unbound in onStop; until
 * their connections arrive, actions that need them either send an intent instead or do nothing.
 * Three local broadcast receivers, registered only between onStart and onStop, feed playback
 * state, download progress and cache status back into the status text, seek bar, play/pause
 * buttons and menu entries.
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
 * Toolbar, analytics titles, ads and parent navigation come from the base class through the hooks
 * overridden further down. The layout is supplied by setContentView() near the end of the class.
 */
public class Podcast_1590133769_40e0e134d5_Episode extends AndromoActivity
{
	/**
	 * The plain TRACK_INDEX key is read from the intent that opens this screen, while TRACK_INDEX2
	 * and the other extras travel between this screen and the services. Actions and extras are
	 * matched by exact string, so each must equal the string used on the service side.
	 */
	private final static String ANDROMO_EXTRA_TRACK_INDEX = "TRACK_INDEX";
	private final static String ANDROMO_START_BACKGROUND_PLAYER = "com.soldedex.andapps21.audio.action.START";
	private final static String ANDROMO_PLAY_TRACK = "com.soldedex.andapps21.audio.action.PLAY";
	private final static String ANDROMO_STOP_PLAYER = "com.soldedex.andapps21.audio.action.STOP";
	private final static String ANDROMO_PAUSE_PLAYER = "com.soldedex.andapps21.audio.action.PAUSE";
	/**
	 * The five playback-service broadcasts below are all added to the audio filter in onStart and
	 * dispatched by AudioServiceReceiver.
	 */
	private final static String ANDROMO_BROADCAST_STATE_CHANGED = "com.soldedex.andapps21.broadcast.STATE_CHANGED";
	private final static String ANDROMO_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private final static String ANDROMO_BROADCAST_POSITION_CHANGED = "com.soldedex.andapps21.broadcast.POSITION_CHANGED";
	private final static String ANDROMO_BROADCAST_TRACK_CHANGED = "com.soldedex.andapps21.broadcast.TRACK_CHANGED";
	private final static String ANDROMO_BROADCAST_ERROR = "com.soldedex.andapps21.broadcast.ERROR";
	private final static String ANDROMO_EXTRA_TRACK_INDEX2 = "com.soldedex.andapps21.extra.TRACK_INDEX";
	private final static String ANDROMO_EXTRA_STATE = "com.soldedex.andapps21.extra.STATE";
	private final static String ANDROMO_EXTRA_SEEK_TO = "com.soldedex.andapps21.extra.SEEK_TO";
	private final static String ANDROMO_EXTRA_SEEK_POSITION = "com.soldedex.andapps21.extra.SEEK_POSITION";
	private final static String ANDROMO_EXTRA_CURRENT_ITEM = "com.soldedex.andapps21.extra.CURRENT_ITEM";
	/**
	 * Downloader broadcasts are handled by FileDownloaderReceiver, and its progress extras carry
	 * long byte counts.
	 */
	private final static String ANDROMO_BROADCAST_DOWNLOADED_FILE = "com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED";
	private final static String ANDROMO_BROADCAST_DOWNLOAD_CANCELLED = "com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED";
	private final static String ANDROMO_BROADCAST_DOWNLOAD_PROGRESS = "com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS";
	private final static String ANDROMO_BROADCAST_DOWNLOAD_ERROR = "com.soldedex.andapps21.FileDownloader.broadcast.ERROR";
	private final static String ANDROMO_EXTRA_PROGRESS_BYTES = "com.soldedex.andapps21.extra.PROGRESS_BYTES";
	private final static String ANDROMO_EXTRA_TOTAL_BYTES = "com.soldedex.andapps21.extra.TOTAL_BYTES";
	private final static String ANDROMO_EXTRA_PLAYER_TYPE = "com.soldedex.andapps21.extra.PLAYER_TYPE";
	private final static String ANDROMO_EXTRA_ERROR_MESSAGE = "com.soldedex.andapps21.extra.ERROR_MESSAGE";
	private final static String ANDROMO_EXTRA_FILE = "com.soldedex.andapps21.extra.FILE";
	private final static String ANDROMO_EXTRA_FROM_URI = "com.soldedex.andapps21.extra.FROM_URI";
	/**
	 * DELETE and DOWNLOAD are sent to the cache service as start intents only when the service is
	 * not bound yet; otherwise its methods are called directly.
	 */
	private final static String ANDROMO_AUDIO_CACHE_DELETE = "com.soldedex.andapps21.AudioCache.action.DELETE";
	private final static String ANDROMO_AUDIO_CACHE_DOWNLOAD = "com.soldedex.andapps21.AudioCache.action.DOWNLOAD";
	private final static String ANDROMO_BROADCAST_CACHE_DOWNLOADING = "com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING";
	private final static String ANDROMO_BROADCAST_CACHE_DOWNLOADED = "com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED";
	private final static String ANDROMO_BROADCAST_CACHE_STATUS_CHANGE = "com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE";
	private final static String ANDROMO_BROADCAST_CACHE_ALREADY_IN_CACHE = "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE";
	private final static String ANDROMO_BROADCAST_CACHE_DELETED = "com.soldedex.andapps21.AudioCache.broadcast.DELETED";
	private final static String ANDROMO_BROADCAST_CACHE_ERROR = "com.soldedex.andapps21.AudioCache.broadcast.ERROR";
	private final static String ANDROMO_BROADCAST_CACHE_LOADED = "com.soldedex.andapps21.AudioCache.broadcast.LOADED";
	private final static String ANDROMO_BROADCAST_CACHE_CANCELLED = "com.soldedex.andapps21.AudioCache.broadcast.CANCELLED";
	private final static String ANDROMO_START_CACHE_SERVICE = "com.soldedex.andapps21.AudioCache.action.START";
	private final static String ANDROMO_EXTRA_STATUS = "com.soldedex.andapps21.extra.STATUS";
	private final static String ANDROMO_EXTRA_FILENAME = "com.soldedex.andapps21.extra.FILENAME";
	private final static String ANDROMO_EXTRA_AUTOPLAY = "com.soldedex.andapps21.extra.AUTOPLAY";
	private final static String ANDROMO_EXTRA_AUTOPLAY_INTENT = "com.soldedex.andapps21.extra.AUTOPLAY_INTENT";
	/**
	 * The cache service is switched to audio_cache.dat as its current file and has the episode
	 * cache file preloaded, both on connect and on each later onStart. A LOADED broadcast for
	 * either name refreshes the menu.
	 */
	private final static String ANDROMO_AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
	private final static String ANDROMO_EPISODE_CACHE_FILE_NAME = "Podcast_1590133769_40e0e134d5_cache.dat";
	/**
	 * Milliseconds between seek-bar polls. progressUpdater re-posts itself at this rate only while
	 * the service is playing.
	 */
	private final static long ANDROMO_STATUS_BROADCAST_INTERVAL = 1000;
	/**
	 * Milliseconds the "deleted" message stays up before the delayed runnable in the cache
	 * receiver puts back the real status.
	 */
	private final static long ANDROMO_STATUS_CANCEL_BLINK_DELAY = 4500;
	/**
	 * Player-type tag written into every play and start intent and set on the service. A state
	 * broadcast carrying any other type is treated as coming from another player and resets this
	 * screen's controls.
	 */
	private final static int ANDROMO_AUDIO_PLAYER = 2;
	/**
	 * Used only by isParentReachable, with the "material" argument.
	 */
	private final static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Each branch except LOADED first checks that the broadcast names the shown episode's URI. The
	 * non-empty check means that a screen with no track loaded, where getCurrentUri returns an
	 * empty string, never matches.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ANDROMO_BROADCAST_CACHE_LOADED.equals(action))
			{
				String filename = intent.getStringExtra(ANDROMO_EXTRA_FILENAME);

				// Only the two cache files this screen uses trigger a menu refresh; loads of other
				// cache files are ignored.
				if ((filename != null) && ((filename.equals(ANDROMO_AUDIO_CACHE_FILE_NAME)) || (filename.equals(ANDROMO_EPISODE_CACHE_FILE_NAME))))
				{
					updateMenuItems();
				}
			}
			else if (ANDROMO_BROADCAST_CACHE_DOWNLOADING.equals(action))
			{
				String fromUri = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if (ANDROMO_BROADCAST_CACHE_DOWNLOADED.equals(action) || ANDROMO_BROADCAST_CACHE_ALREADY_IN_CACHE.equals(action))
			{
				String fromUri = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						if ((fromUri != null) && (cacheService != null) && (playlist != null))
						{
							// A position of -1 means the audio service is not on this track. In that
							// case only the status is updated, and the priority is left alone.
							int trackPosition = -1;

							// isCurrentTrackPlaying holds only when the service has this playlist
							// and is on the shown index, and this guarantees audioService is
							// non-null here. For example, if the service is at 61000 ms, then
							// priority 61000 and DOWNLOADED are stored together.
							if (isCurrentTrackPlaying())
							{
								trackPosition = audioService.getPosition();
							}

							if (trackPosition != -1)
							{
								cacheService.setItemPriorityAndStatus(fromUri, trackPosition, CacheItem.CacheStatus.DOWNLOADED);
							}
							else
							{
								cacheService.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if (ANDROMO_BROADCAST_CACHE_DELETED.equals(action))
			{
				String fromUri = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// The deleted message appears at once. 4500 ms later the runnable replaces
						// it with whatever status applies then: PLAYING or PAUSED from the
						// playback service, or else the cache's own status for the shown URI.
						setStatusMessageForDownload(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							// The handler was created along with the activity, so the delayed
							// runnable runs on the thread that owns the views.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatusText(CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatusText(CacheItem.CacheStatus.PAUSED);
										}
										else
										{
											if (cacheService != null)
											{
												setStatusText(cacheService.getItemStatus(getCurrentUri()));
											}
										}
									}
									else
									{
										if (cacheService != null)
										{
											setStatusText(cacheService.getItemStatus(getCurrentUri()));
										}
									}

									updateMenuItems();
								}
							}, ANDROMO_STATUS_CANCEL_BLINK_DELAY);
						}

						Toast.makeText(Podcast_1590133769_40e0e134d5_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (ANDROMO_BROADCAST_CACHE_CANCELLED.equals(action))
			{
				String fromUri = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if (ANDROMO_BROADCAST_CACHE_ERROR.equals(action))
			{
				String fromUri = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra(ANDROMO_EXTRA_ERROR_MESSAGE);

						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							setStatusMessageForDownload(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.CacheStatus.ERROR);
						}

						updateMenuItems();
					}
				}
			}
			else if (ANDROMO_BROADCAST_CACHE_STATUS_CHANGE.equals(action))
			{
				// Status changes name the item in the FILE extra rather than FROM_URI. The status
				// arrives as an enum constant name, and a name that is not a constant makes
				// valueOf throw IllegalArgumentException.
				String filename = intent.getStringExtra(ANDROMO_EXTRA_FILE);

				if ((filename != null) && (filename.length() > 0))
				{
					if (filename.equals(getCurrentUri()))
					{
						String status = intent.getStringExtra(ANDROMO_EXTRA_STATUS);

						if (status != null)
						{
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
							setStatusText(cacheStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ANDROMO_BROADCAST_STATE_CHANGED.equals(action))
			{
				String stateName = intent.getStringExtra(ANDROMO_EXTRA_STATE);
				int playerType = intent.getIntExtra(ANDROMO_EXTRA_PLAYER_TYPE, 0);
				AudioItem currentItem = intent.getParcelableExtra(ANDROMO_EXTRA_CURRENT_ITEM);

				// A state broadcast counts only when three things hold: it comes from this player
				// type, the playlist's current index is the shown track, and the broadcast item is
				// the same as the playlist's current item. Anything else, such as the user viewing
				// episode 3 while episode 5 plays, resets the seek bar, shows Play and returns
				// before the state name is parsed.
				if (!((playerType == ANDROMO_AUDIO_PLAYER) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == currentTrack) && (currentItem.isSameItem(playlist.getCurrentItem()))))
				{
					resetProgress();
					updatePlayButtons(false);
					startBlinking();

					return;
				}

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				updatePlayButtons(state == AudioService.PlaybackState.Playing);

				CacheItem.CacheStatus newStatus = null;

				// Playing re-reads position and duration and keeps the time blinking, and Stopped
				// zeroes the bar. In both cases any cache status other than NONE wins over the
				// fallback, so a downloaded file shows DOWNLOADED. Paused stops the blinking so
				// the paused time stays steady.
				if (state == AudioService.PlaybackState.Playing)
				{
					refreshProgress();

					startBlinking();

					String uri = getCurrentUri();
					newStatus = resolveCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
				}
				else if (state == AudioService.PlaybackState.Paused)
				{
					stopBlinking();

					newStatus = CacheItem.CacheStatus.PAUSED;
				}
				else if (state == AudioService.PlaybackState.Stopped)
				{
					resetProgress();
					startBlinking();

					String uri = getCurrentUri();
					newStatus = resolveCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
				}
				else if (state == AudioService.PlaybackState.Preparing)
				{
					// Preparing a remote item with no local copy shows the buffering text. A local
					// or already cached item keeps its previous status text, because newStatus
					// stays null.
					startBlinking();

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(currentTrack);

						if (item != null)
						{
							if (item.isRemote())
							{
								if ((cacheService == null) || (!cacheService.hasLocalFile(item.uri)))
								{
									setStatusMessageForDownload(getString(R.string.buffering));
								}
							}
						}
					}
				}

				if (newStatus != null)
				{
					setStatusText(newStatus);
				}

				// Playing may mean the service moved to another track, so the go-to-current entry
				// is re-evaluated.
				if (state == AudioService.PlaybackState.Playing)
				{
					updateGotoItem();
				}
			}
			else if (ANDROMO_BROADCAST_POSITION_CHANGED.equals(action))
			{
				String filename = intent.getStringExtra(ANDROMO_EXTRA_FILE);

				// The broadcast file must be the shown episode's URI. The position, in
				// milliseconds, moves the bar and the time text and is also stored as the item's
				// priority in the cache.
				if (isCurrentFile(filename))
				{
					int position = intent.getIntExtra(ANDROMO_EXTRA_SEEK_POSITION, 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMilliseconds(position));
					}

					if (cacheService != null)
					{
						cacheService.setItemPriority(filename, position);
					}
				}
			}
			else if (ANDROMO_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				// The episode screen shows no now-playing text.
			}
			else if (ANDROMO_BROADCAST_TRACK_CHANGED.equals(action))
			{
				// The index is -1 when the extra is missing. A different index is loaded only
				// while the service holds this playlist, so the screen follows the player from
				// episode to episode but ignores changes in another playlist.
				int trackIndex = intent.getIntExtra(ANDROMO_EXTRA_TRACK_INDEX2, -1);

				if ((trackIndex != currentTrack) && (isPlaylistActive()))
				{
					loadTrack(trackIndex);
				}
			}
			else if (ANDROMO_BROADCAST_ERROR.equals(action))
			{
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ANDROMO_BROADCAST_DOWNLOAD_PROGRESS.equals(action))
			{
				String url = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);

				if ((url != null) && (url.length() > 0))
				{
					if (url.equals(getCurrentUri()))
					{
						long downloadedBytes = intent.getLongExtra(ANDROMO_EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(ANDROMO_EXTRA_TOTAL_BYTES, 0);

						// With a known total, the text shows downloaded of total and the bar
						// advances; for example, 300 of 1200 in toProgressValue units keeps the
						// bar visible. When the total is 0 (unknown), only the size so far is
						// shown and the bar is left as it was.
						if (totalBytes > 0)
						{
							setStatusMessageForDownload(TimeFormatter.formatDownloadProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							int progress = TimeFormatter.toProgressValue(downloadedBytes);
							int max = TimeFormatter.toProgressValue(totalBytes);

							Podcast_1590133769_40e0e134d5_Episode.setDownloadProgress(Podcast_1590133769_40e0e134d5_Episode.this, progress, max);
						}
						else
						{
							setStatusMessageForDownload(TimeFormatter.formatDownloadedSize(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			}
			else if (ANDROMO_BROADCAST_DOWNLOAD_CANCELLED.equals(action))
			{
				String url = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);

				if ((url != null) && (url.length() > 0))
				{
					if (url.equals(getCurrentUri()))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if (ANDROMO_BROADCAST_DOWNLOAD_ERROR.equals(action))
			{
				String url = intent.getStringExtra(ANDROMO_EXTRA_FROM_URI);

				if ((url != null) && (url.length() > 0))
				{
					if (url.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra(ANDROMO_EXTRA_ERROR_MESSAGE);

						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							setStatusMessageForDownload(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheItem.CacheStatus.ERROR);
						}

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	/**
	 * When false, the share entry is removed from the options menu instead of being pinned to the
	 * toolbar.
	 */
	private boolean showShareOption = true;

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (true);
	}

	/**
	 * Static, so all instances share it. It gates the options-menu download, cancel and delete
	 * entries and the context menu's two download entries.
	 */
	private static boolean downloadAllowed = true;

	/**
	 * Static helper that takes the activity explicitly. It finds the bar on first use and keeps it
	 * visible only while progress is below max, so 300 of 1200 shows it and 1200 of 1200 hides it.
	 */
	private static void setDownloadProgress(final Podcast_1590133769_40e0e134d5_Episode activity, final int downloadedKb, final int totalKb)
	{
		if (activity.downloadProgress == null)
		{
			activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
		}

		if (activity.downloadProgress != null)
		{
			activity.downloadProgress.setMax(totalKb);
			activity.downloadProgress.setProgress(downloadedKb);
			activity.downloadProgress.setVisibility((downloadedKb < totalKb) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Keeps the four entries whose visibility changes later, so that updateMenuItems and
	 * updateGotoItem can toggle them without re-inflating the menu. These fields stay null until
	 * this runs, and every user of them checks for null.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareOption == true)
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
		{
			menu.removeItem(R.id.share);
		}

		return (super.onCreateOptionsMenu(inflater, menu, true));
	}

	/**
	 * Go-to-current shows only when the service holds the same playlist and is on a valid index
	 * that differs from the shown one, for example service on index 4 while index 2 is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				boolean visible = samePlaylist && (trackIndex != -1) && (trackIndex != currentTrack);

				goToItem.setVisible(visible);
			}
			else
			{
				goToItem.setVisible(false);
			}
		}

		if ((downloadAllowed == true) && (cacheService != null) && (playlist != null))
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			// externalSource means a remote item with no downloaded copy. Download also needs a
			// status that isDownloadable allows, and cancel needs QUEUED or DOWNLOADING. Delete
			// instead needs a remote item that already has a local file.
			boolean externalSource = ((item != null) && (item.isRemote()) && (cacheService.hasLocalFile(uri) == false));

			if (downloadItem != null)
			{
				downloadItem.setVisible(externalSource && isDownloadable(uri));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(externalSource && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible((item != null) && (item.isRemote()) && cacheService.hasLocalFile(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Cases that return handle their action in place. Only preferences and share build an intent
	 * and break out to the shared startActivity at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;

		switch (item.getItemId())
		{
			case R.id.cancel_download:
				// Cancel needs the bound cache service and has no intent fallback, so before the
				// connection arrives it does nothing.
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}

				return (true);

			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent(ANDROMO_AUDIO_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra(ANDROMO_EXTRA_FROM_URI, getCurrentUri());
					startService(deleteIntent);
				}

				return (true);

			case R.id.download:
				if (cacheService != null)
				{
					cacheService.downloadAudio(getCurrentUri(), false);
				}
				else
				{
					Intent downloadIntent = new Intent(ANDROMO_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra(ANDROMO_EXTRA_FROM_URI, getCurrentUri());
					downloadIntent.putExtra(ANDROMO_EXTRA_AUTOPLAY, false);
					startService(downloadIntent);
				}

				return (true);

			// Jumps the screen to the episode the playlist marks as current, or shows a toast
			// naming why it cannot: no current track, or no playlist.
			case R.id.goto_current_track:
			{
				int errorMessageId = -1;

				if (playlist != null)
				{
					int trackIndex = playlist.getCurrentIndex();

					if (trackIndex != -1)
					{
						loadTrack(trackIndex);

						return (true);
					}

					errorMessageId = R.string.no_current_track;
				}
				else
				{
					errorMessageId = R.string.error_no_playlist;
				}

				Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();

				return (true);
			}

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.rewind:
				// Rewind acts only while the service holds this playlist. It seeks the service to
				// 0 and zeroes the priority of the playlist's current item, but resets the seek
				// bar only when the shown track is the one the service is on.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();

							if (currentItem != null)
							{
								cacheService.setItemPriority(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying() == true)
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				return (true);

			case R.id.share:
			{
				// The default share text is the activity title. With a playlist it becomes the
				// episode text built below, which is empty when no item exists at the shown index.
				String shareUri = "";
				String shareText = getTitle().toString();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(currentTrack);

					if (currentItem != null)
					{
						shareUri = currentItem.title;

						String artistName = currentItem.artist;
						String albumTitle = currentItem.album;
						String releaseDate = currentItem.date;
						boolean useArtist = ((artistName != null) && (artistName.length() > 0));
						boolean useAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
						boolean useReleaseDate = ((releaseDate != null) && (releaseDate.length() > 0));

						// Artist, album and date are listed in that order inside parentheses,
						// skipping empty ones. Title "Pilot" with artist "Host" and a parseable
						// date gives "Pilot (Host, <formatted date>) <uri>", and with none of the
						// three it gives "Pilot <uri>". A date that DateParser cannot parse is
						// dropped.
						if (useArtist || useAlbum || useReleaseDate)
						{
							shareUri += " (";

							if (useArtist == true)
							{
								shareUri += artistName;

								if (useAlbum == true)
								{
									shareUri += ", " + albumTitle;
								}

								if (useReleaseDate == true)
								{
									Date date = DateParser.parse(releaseDate);

									if (date != null)
									{
										shareUri += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else if (useAlbum == true)
							{
								shareUri += albumTitle;

								if (useReleaseDate == true)
								{
									Date date = DateParser.parse(releaseDate);

									if (date != null)
									{
										shareUri += ", " + DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
									}
								}
							}
							else if (useReleaseDate == true)
							{
								Date date = DateParser.parse(releaseDate);

								if (date != null)
								{
									shareUri += DateUtils.formatDateTime(this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
								}
							}

							shareUri += ")";
						}

						shareUri += " ";
						shareUri += currentItem.uri;
					}

					shareText = shareUri;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is wrapped in the listening_to string and sent as plain text to
				// any app that accepts ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				break;
			}

			case R.id.stop:
				if (isPlaylistActive())
				{
					startService(new Intent(ANDROMO_STOP_PLAYER, null, getApplicationContext(), AudioService.class));
				}

				return (true);

			default:
				return (super.onOptionsItemSelected(item));
		}

		startActivity(intent);

		return (true);
	}

	/**
	 * Context-menu item ids. onContextItemSelected switches on them, and addMenuItem uses them to
	 * avoid adding the same entry twice.
	 */
	private final static int ANDROMO_MENU_DOWNLOAD_AND_PLAY = 11;
	private final static int ANDROMO_MENU_DOWNLOAD = 12;
	private final static int ANDROMO_MENU_CANCEL_DOWNLOAD = 13;
	private final static int ANDROMO_MENU_STREAM = 14;
	private final static int ANDROMO_MENU_PLAY_NOW = 15;
	private final static int ANDROMO_MENU_PAUSE = 16;
	private final static int ANDROMO_MENU_STOP = 17;
	private final static int ANDROMO_MENU_REWIND = 18;
	private final static int ANDROMO_MENU_DELETE = 19;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Apart from the header title, entries are added only when both the cache service and the
		// playlist are present.
		if (cacheService != null)
		{
			if ((playlist != null))
			{
				AudioItem item = playlist.getItem(currentTrack);

				// A remote episode without a downloaded copy offers download entries, cancel,
				// stream, pause and stop. Any other episode gets the play, pause and stop entries
				// of the else branch.
				if ((item != null) && (item.isRemote()) && (cacheService.hasLocalFile(getCurrentUri()) == false))
				{
					if ((downloadAllowed == true) && (isDownloadable(getCurrentUri()) == true))
					{
						addMenuItem(menu, ANDROMO_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, ANDROMO_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}

					if (isQueuedOrDownloading(getCurrentUri()) == true)
					{
						addMenuItem(menu, ANDROMO_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					String currentUri = getCurrentUri();
					boolean showStream = false;

					if (cacheService != null)
					{
						CacheItem.CacheStatus status = cacheService.getItemStatus(currentUri);
						// Stream is hidden while the item is already streaming, downloading,
						// downloaded, playing or paused. Any other status, such as NONE, CANCELLED
						// or ERROR, offers it.
						showStream =
							(status != CacheItem.CacheStatus.STREAMING)
							&& (status != CacheItem.CacheStatus.DOWNLOADING)
							&& (status != CacheItem.CacheStatus.DOWNLOADED)
							&& (status != CacheItem.CacheStatus.PLAYING)
							&& (status != CacheItem.CacheStatus.PAUSED)
							;
					}

					if (showStream == true)
					{
						addMenuItem(menu, ANDROMO_MENU_STREAM, R.string.audio_context_menu_stream);
					}

					// isCurrentTrackPlaying returns true only with a bound service, so the &&
					// ensures audioService is non-null before isPlaying is called.
					if ((isCurrentTrackPlaying() == true) && (audioService.isPlaying() == true))
					{
						addMenuItem(menu, ANDROMO_MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if ((isCurrentTrackPlaying() == true) && ((audioService.isPlaying() == true) || (audioService.isPaused() == true)))
					{
						addMenuItem(menu, ANDROMO_MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// With no playback service bound, isCurrentTrackPlaying is false, so the &&
					// stops before audioService is touched and Play is added.
					if (audioService == null)
					{
						if (!((isCurrentTrackPlaying() == true) && (audioService.isPlaying() == true)))
						{
							addMenuItem(menu, ANDROMO_MENU_PLAY_NOW, R.string.audio_context_menu_play);
						}
					}
					else
					{
						if (!((isCurrentTrackPlaying() == true) && (audioService.isPlaying() == true)))
						{
							addMenuItem(menu, ANDROMO_MENU_PLAY_NOW, R.string.audio_context_menu_play);
						}

						if ((isCurrentTrackPlaying() == true) && (audioService.isPlaying() == true))
						{
							addMenuItem(menu, ANDROMO_MENU_PAUSE, R.string.audio_context_menu_pause);
						}

						if ((isCurrentTrackPlaying() == true) && ((audioService.isPlaying() == true) || (audioService.isPaused() == true)))
						{
							addMenuItem(menu, ANDROMO_MENU_STOP, R.string.audio_context_menu_stop);
						}
					}
				}

				// Rewind is offered only when the bar shows a position past 0, whether that
				// position is live or restored from the cache.
				if (seekBar != null)
				{
					if ((seekBar.getProgress()) > 0)
					{
						addMenuItem(menu, ANDROMO_MENU_REWIND, R.string.audio_context_menu_rewind);
					}
				}

				if (cacheService.hasLocalFile(getCurrentUri()) == true)
				{
					addMenuItem(menu, ANDROMO_MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Skips the add when an item with that id already exists, so a branch can offer an id another
	 * branch might also add without it appearing twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemID, int stringID)
	{
		if (menu.findItem(itemID) == null)
		{
			menu.add(ContextMenu.NONE, itemID, ContextMenu.NONE, stringID);
		}
	}

	/**
	 * Cases that break instead of returning fall through to the analytics title call before
	 * returning true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Play uses the mode read from preferences in onStart, while Stream forces STREAM mode
			// whatever the preference is.
			case ANDROMO_MENU_PLAY_NOW:
				startDownloadItem(playMode);
				break;
			case ANDROMO_MENU_STREAM:
				startDownloadItem(PlayMode.STREAM);
				break;

			case ANDROMO_MENU_PAUSE:
				if (isCurrentTrackPlaying() == true)
				{
					pausePlayback();
				}

				return (true);

			// The PendingIntent from the podcast class is handed to the cache service as the
			// autoplay intent with the autoplay flag true, either through startDownload or through
			// the AUTOPLAY and AUTOPLAY_INTENT extras of the fallback intent. With no item at the
			// shown index, nothing is started.
			case ANDROMO_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(currentTrack);

					if (audioItem != null)
					{
						int notificationId = IdGenerator.nextId();

						PendingIntent pendingIntent = Podcast_1590133769_40e0e134d5.createPendingPlay(this, playlist, currentTrack, audioItem.title, notificationId);

						if (cacheService != null)
						{
							cacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
						}
						else
						{
							Intent serviceIntent = new Intent(ANDROMO_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra(ANDROMO_EXTRA_FROM_URI, getCurrentUri());
							serviceIntent.putExtra(ANDROMO_EXTRA_AUTOPLAY, true);
							serviceIntent.putExtra(ANDROMO_EXTRA_AUTOPLAY_INTENT, pendingIntent);
							startService(serviceIntent);
						}

						break;
					}
				}

				return (true);

			case ANDROMO_MENU_DOWNLOAD:
				if (cacheService != null)
				{
					cacheService.downloadAudio(getCurrentUri(), false);
				}
				else
				{
					Intent intent = new Intent(ANDROMO_AUDIO_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra(ANDROMO_EXTRA_FROM_URI, getCurrentUri());
					intent.putExtra(ANDROMO_EXTRA_AUTOPLAY, false);
					startService(intent);
				}

				return (true);

			case ANDROMO_MENU_CANCEL_DOWNLOAD:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}

				return (true);

			case ANDROMO_MENU_STOP:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent(ANDROMO_STOP_PLAYER, null, getApplicationContext(), AudioService.class);
					startService(stopIntent);

					return (true);
				}
				else
				{
					return (true);
				}

			// Same rewind steps as the options-menu entry: the service seeks to 0, the playlist's
			// current item gets priority 0, and the bar is reset only for the track being played.
			case ANDROMO_MENU_REWIND:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();

							if (currentItem != null)
							{
								cacheService.setItemPriority(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying() == true)
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				return (true);

			case ANDROMO_MENU_DELETE:
				if (cacheService != null)
				{
					cacheService.deleteItem(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent(ANDROMO_AUDIO_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra(ANDROMO_EXTRA_FROM_URI, getCurrentUri());
					startService(deleteIntent);
				}

				return (true);

			default:
				return (super.onContextItemSelected(item));
		}

		getActivityTitleForAnalytics();

		return (true);
	}

	/**
	 * Cached view references, each found by findViewById on first use. onStop clears statusView
	 * and seekBar so that they are looked up again after a restart.
	 */
	private View buttonsView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView statusView;
	private ProgressBar downloadProgress;

	/**
	 * Lazily finds the seek bar. Callers then use the seekBar field directly once this returns
	 * non-null.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return (seekBar);
	}

	/**
	 * Prefers the cache's view of the item. If the cache reports DOWNLOADED while playing,
	 * DOWNLOADED is shown; if it reports NONE, or the service is unbound, the fallback, such as
	 * PLAYING, is shown.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(final String uri, final CacheItem.CacheStatus fallbackStatus)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

		if (cacheService != null)
		{
			status = cacheService.getItemStatus(uri);
		}

		if (status != CacheItem.CacheStatus.NONE)
		{
			return (status);
		}
		else
		{
			return (fallbackStatus);
		}
	}

	/**
	 * STOPPED and READY clear the text instead of showing a label. Every other status shows the
	 * label it gives for this context.
	 */
	private void setStatusText(final CacheItem.CacheStatus status)
	{
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null)
		{
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY))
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
	 * An argument of -1 means "use the toolbar theme's text colour". If that theme attribute is
	 * not found (id 0), accentColor keeps its previous value. The colour tints the play and pause
	 * icons and the five text views.
	 */
	private void applyColorScheme(final int swatchColor)
	{
		ImageView imageView = null;
		TextView textView = null;

		if (swatchColor == -1)
		{
			int textColorAttrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (textColorAttrId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textColorAttrId));
			}
		}
		else
		{
			accentColor = swatchColor;
		}

		imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.status_text);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.track_text);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.date_text);

		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * The intent is both started and bound, so the service keeps running after this screen
	 * unbinds. When already bound, onServiceConnected will not fire again, so the progress is
	 * refreshed here instead.
	 */
	private void startAudioService(final Intent backgroundIntent)
	{
		startService(backgroundIntent);

		if (audioBound == false)
		{
			audioBinding = true;
			bindService(backgroundIntent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			refreshProgress();
		}
	}

	/**
	 * -1 means no episode loaded. In that state getCurrentUri returns an empty string, and the
	 * receivers' non-empty URI checks ignore every broadcast.
	 */
	private int currentTrack = -1;

	/**
	 * Exactly one of Play and Pause is visible. The surrounding buttons view is given the listener
	 * of whichever is showing, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayButtons(final boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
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
	 * Null and empty URIs never match, even when the shown track has no URI and getCurrentUri
	 * returns "".
	 */
	private boolean isCurrentFile(final String uri)
	{
		return ((uri != null) && (uri.length() > 0) && (uri.equals(getCurrentUri())));
	}

	private MenuItem goToItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Shows free text, such as download progress or an error message, in the same view that
	 * setStatusText fills with status labels. Whichever is called last wins.
	 */
	private void setStatusMessageForDownload(final String newStatusText)
	{
		if (statusView == null)
		{
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null)
		{
			statusView.setText(newStatusText);
		}
	}

	/**
	 * A null status from the cache counts as neither queued nor downloading.
	 */
	private boolean isQueuedOrDownloading(final String uri)
	{
		if (cacheService == null)
		{
			return (false);
		}

		CacheItem.CacheStatus status = cacheService.getItemStatus(uri);

		return ((status != null) && ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)));
	}

	/**
	 * The seek bar is looked up again on every call rather than reused.
	 */
	private void refreshProgress()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean samePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
				boolean sameTrack = ((samePlaylist == true) && (audioService.currentTrackIndex == currentTrack));

				// When the service is prepared and on the shown track, the bar takes the live
				// duration and position in milliseconds; for example, duration 1800000 shows 30
				// minutes. Otherwise the position saved in the cache for this episode is shown, or
				// 0.
				if ((audioService.isPrepared()) && (sameTrack == true))
				{
					seekBar.setMax(audioService.getDuration());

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

					int duration = audioService.getDuration();
					String durationString = "0:00";

					if (duration > 0)
					{
						durationString = TimeFormatter.formatMilliseconds(duration);
					}

					setTotalTime(durationString);

					// Starts the polling loop only while playing. progressUpdater then keeps
					// itself going.
					if (audioService.isPlaying() == true)
					{
						seekBar.postDelayed(progressUpdater, ANDROMO_STATUS_BROADCAST_INTERVAL);
					}
				}
				else
				{
					AudioItem item = null;

					if (playlist != null)
					{
						item = playlist.getItem(currentTrack);
					}

					if ((cacheService != null) && (item != null))
					{
						int position = cacheService.getCacheIndex(item.uri);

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
					else
					{
						seekBar.setProgress(0);
					}
				}

				seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				// Pause shows only when the service is playing this very track; playing another
				// track leaves Play visible here.
				updatePlayButtons(((audioService.isPlaying() == true) && (sameTrack == true)));
			}
		}
	}

	/**
	 * True whenever the service holds this playlist and sits on the shown index, in any play
	 * state. Callers check isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == currentTrack));
	}

	/**
	 * True when the service holds this playlist, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private boolean isDownloading(final String uri)
	{
		if (cacheService == null)
		{
			return (false);
		}

		CacheItem.CacheStatus status = cacheService.getItemStatus(uri);

		return ((status != null) && (status == CacheItem.CacheStatus.DOWNLOADING));
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the shown track.
	 */
	private boolean isCurrentTrack()
	{
		return ((playlist != null) && (playlist.getCurrentIndex() == currentTrack));
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(final String uri)
	{
		if (cacheService != null)
		{
			return (cacheService.getItemStatus(uri));
		}

		return (CacheItem.CacheStatus.NONE);
	}

	private void setCurrentTime(final String currentTime)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * The bar position, in milliseconds, becomes the SEEK_TO start point of every play intent. It
	 * is 0 when the bar cannot be found.
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
		{
			return (seekBar.getProgress());
		}

		return (0);
	}

	private void setTotalTime(final String totalTime)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null)
		{
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Changes visibility and invalidates the menu only when the computed value differs, so
	 * repeated Playing broadcasts do not rebuild the menu each time.
	 */
	private void updateGotoItem()
	{
		if (goToItem != null)
		{
			boolean isVisible = goToItem.isVisible();
			boolean newVisible = ((audioService != null) && (currentTrack != -1) && (isPlaylistActive()) && (isCurrentTrack() == false));

			if (isVisible != newVisible)
			{
				goToItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns an empty string rather than null when there is no playlist or no item at
	 * currentTrack, so callers can call equals on the result.
	 */
	private String getCurrentUri()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(currentTrack);

			if (item != null)
			{
				return (item.uri);
			}
		}

		return ("");
	}

	private View.OnClickListener pauseClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	};

	/**
	 * Acts only when the service holds this playlist and is on the shown track. The cache is
	 * marked PAUSED before the pause intent goes out.
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (audioService.currentTrackIndex == currentTrack)))
		{
			if (cacheService != null)
			{
				cacheService.setItemStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}

			startService(new Intent(ANDROMO_PAUSE_PLAYER, null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Each timer tick alternates the current-time view between visible and invisible. Nothing
	 * happens until that view has been found by setCurrentTime.
	 */
	private boolean blinkVisible;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkVisible == true)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows an episode and makes it the shown track. An index with no item, including -1, is
	 * ignored and leaves currentTrack and the views unchanged.
	 */
	private void loadTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				currentTrack = trackIndex;
				String title = item.title;
				String description = item.description;
				String date = "";

				if ((item.date != null) && (item.date.length() > 0))
				{
					Date parsedDate = DateParser.parse(item.date);
					Date currentDate = new Date();

					if (parsedDate != null)
					{
						// A parseable date shows relative to now at minute resolution, with
						// abbreviated units and months. An unparseable date is shown as the raw
						// string.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						date = item.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);

				if (textView != null)
				{
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);

				// Track text arguments are one-based: index 0 in a 12-item playlist passes 1 and
				// 12 to the x_of_y string.
				if ((currentTrack != -1) && (playlist != null))
				{
					String trackString = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());

					if (textView != null)
					{
						textView.setText(trackString);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);

				if ((date != null) && (date.length() > 0))
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);

				if (textView != null)
				{
					textView.setText((description == null) ? getString(R.string.no_description) : description);
				}

				TextView headingView = (TextView) findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);

				String artist = "";

				textView = (TextView) findViewById(R.id.artist_text);

				if (artist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// The cache status is shown first. The download bar is hidden unless the item is
				// still downloading, and the saved position is then restored onto the bar.
				updateCacheStatus(item.uri);

				CacheItem.CacheStatus status = getCacheStatus(item.uri);

				if (status != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				restoreCacheProgress(item.uri);

				// The item's duration is in seconds, while the bar works in milliseconds: 95
				// seconds gives a max of 95000.
				if (item.duration > 0)
				{
					int length = item.duration;
					String timeString = TimeFormatter.formatSeconds(length);

					setTotalTime(timeString);

					if (getSeekBar() != null)
					{
						seekBar.setMax((length * 1000));
					}
				}

				// The menus and the play state are synced last, once currentTrack points at the
				// new episode.
				updateGotoItem();
				updateMenuItems();
				syncPlaybackState();

				getActivityTitleForAnalytics();

				String log = "Podcast (" + AnalyticsUtils.getActivityName(this, activityId) + ")";
			}
		}
	}

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * While playing or paused on the shown track, copies the service position onto the bar. It
	 * re-posts itself every 1000 ms only while playing, so pausing ends the loop after one more
	 * update.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null)
				{
					if ((audioService.isPlaying() == true) || (audioService.isPaused() == true))
					{
						boolean samePlaylist = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
						boolean sameTrack = ((samePlaylist == true) && (audioService.currentTrackIndex == currentTrack));

						if (sameTrack == true)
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

						if (audioService.isPlaying() == true)
						{
							seekBar.postDelayed(progressUpdater, ANDROMO_STATUS_BROADCAST_INTERVAL);
						}
					}
				}
			}
		}
	};

	/**
	 * Uses the play mode read from preferences in onStart.
	 */
	private View.OnClickListener playClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			startDownloadItem(playMode);
			getActivityTitleForAnalytics();
		}

	};

	/**
	 * Only a saved position above 0 is applied; 0 leaves the bar where it was.
	 */
	private void restoreCacheProgress(final String uri)
	{
		if (cacheService != null)
		{
			int position = cacheService.getCacheIndex(uri);

			if (position > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMilliseconds(position));
				}
			}
		}
	}

	/**
	 * Looked up once in onCreate from the podcast class name, and used in loadTrack.
	 */
	int activityId = -1;
	private AudioService audioService;
	/**
	 * The bound flags are set when a connection delivers its service, and the binding flags when
	 * bindService is requested. onStart will not request a bind twice, and onStop unbinds even if
	 * the connection never arrived.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBinding;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// If the binder yields no service, the connection is ignored and audioBound stays
			// false.
			audioService = (AudioService) binder.serviceReference.get();

			if (audioService == null)
			{
				return;
			}

			audioBound = true;

			refreshProgress();

			// If the service already plays this playlist, its instance is adopted so both share
			// one current index. If it holds another playlist but is not preparing, playing or
			// paused, this playlist is handed over. An empty service playlist is always replaced.
			if (playlist != null)
			{
				Playlist playingPlaylist = audioService.getPlaylist();

				if ((playingPlaylist != null) && (playingPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(playingPlaylist))
					{
						playlist = playingPlaylist;
					}
					else if ((playingPlaylist.playbackState != AudioService.PlaybackState.Preparing) && (playingPlaylist.playbackState != AudioService.PlaybackState.Playing) && (playingPlaylist.playbackState != AudioService.PlaybackState.Paused))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = ANDROMO_AUDIO_PLAYER;
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = ANDROMO_AUDIO_PLAYER;
				}

				supportInvalidateOptionsMenu();

				// Reconnecting to a paused service on the shown item keeps the time steady instead
				// of blinking.
				if ((audioService != null) && (playlist.getCurrentIndex() == currentTrack) && (audioService.playbackState == AudioService.PlaybackState.Paused))
				{
					AudioItem playingTrack = playlist.getCurrentItem();

					if (playingTrack != null)
					{
						if (playingTrack.isSameItem(audioService.getCurrentItem()) == true)
						{
							stopBlinking();
						}
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the service's playlist when the
				// service is this player type and the playlist's owner class name equals this
				// class or contains its class-name fragment. The service's current track is then
				// loaded.
				Playlist playingPlaylist = audioService.getPlaylist();

				if ((playingPlaylist != null) && (playingPlaylist.size() > 0) && (audioService.getPlayerType() == ANDROMO_AUDIO_PLAYER))
				{
					String className = Podcast_1590133769_40e0e134d5_Episode.this.getClass().getName();

					if ((className.equals(playingPlaylist.ownerClassName) == true) || (className.contains(playingPlaylist.classNameFragment) == true))
					{
						playlist = playingPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Only the service fields are cleared; the binding flag stays set, so onStop still
		// unbinds.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// cacheBound is set even when the binder yields no service, but all later cache work
			// checks cacheService for null.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			if (cacheService != null)
			{
				cacheService.switchCurrentFile(ANDROMO_AUDIO_CACHE_FILE_NAME);
				cacheService.preloadCache(ANDROMO_EPISODE_CACHE_FILE_NAME);

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentTrack);

					if (item != null)
					{
						updateCacheStatus(item.uri);

						boolean trackPlaying = false;

						if (audioService != null)
						{
							trackPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrack);
						}

						// When the service is on this track, the live position from
						// refreshProgress is kept and the saved cache position is not applied over
						// it.
						if (trackPlaying == false)
						{
							restoreCacheProgress(item.uri);
						}
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Download is refused while the item is queued, downloading, downloaded or playing. Any other
	 * status, such as NONE, CANCELLED or ERROR, allows it, and an unbound cache allows nothing.
	 */
	private boolean isDownloadable(final String uri)
	{
		if (cacheService == null)
		{
			return (false);
		}

		CacheItem.CacheStatus status = cacheService.getItemStatus(uri);

		return ((status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING) && (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING));
	}

	/**
	 * Reacts only to user drags. The service seeks only when it is on the shown track; otherwise
	 * the new position is kept on the bar and in the cache priority, and the next play starts
	 * there through getSeekProgress.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser == true)
			{
				if (audioService != null)
				{
					boolean sameTrack = false;

					if (playlist != null)
					{
						sameTrack = ((playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == currentTrack));
					}

					if (sameTrack == true)
					{
						audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.formatMilliseconds(progress));

					if (cacheService != null)
					{
						cacheService.setItemPriority(getCurrentUri(), progress);
					}
				}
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
	};

	private final Handler handler = new Handler();

	/**
	 * Blinking needs timeCurrentView to have been found already by setCurrentTime. The view is
	 * made visible when the timer starts.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A tick may have left the view invisible, so it is made visible again after the timer stops.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets each cached entry only when its visibility changes, then invalidates the menu at most
	 * once. Cancel here is shown only while the item is DOWNLOADING.
	 */
	private void updateMenuItems()
	{
		boolean requireInvalidation = false;

		if ((cacheService != null) && (playlist != null))
		{
			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrack);
			boolean externalSource = ((item != null) && (item.isRemote()) && (cacheService.hasLocalFile(currentUri) == false));

			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean newVisible = ((externalSource == true) && (isDownloadable(currentUri) == true));

				if (isVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);

					requireInvalidation = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean newVisible = ((externalSource == true) && (isDownloading(currentUri) == true));

				if (isVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);

					requireInvalidation = true;
				}
			}

			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean newVisible = ((item != null) && (item.isRemote()) && (cacheService.hasLocalFile(getCurrentUri()) == true));

				if (isVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);

					requireInvalidation = true;
				}
			}
		}
		else
		{
			if ((downloadItem != null) && (downloadItem.isVisible() == true))
			{
				downloadItem.setVisible(false);

				requireInvalidation = true;
			}

			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible() == true))
			{
				cancelDownloadItem.setVisible(false);

				requireInvalidation = true;
			}

			if ((deleteItem != null) && (deleteItem.isVisible() == true))
			{
				deleteItem.setVisible(false);

				requireInvalidation = true;
			}
		}

		if (requireInvalidation == true)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Does nothing until the cache service is bound; onServiceConnected calls it again once the
	 * service arrives.
	 */
	private void updateCacheStatus(final String uri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheStatus status = cacheService.getItemStatus(uri);

			setStatusText(status);
		}
	}

	/**
	 * Mirrors the state-changed broadcast handler, but reads the state from the service directly
	 * so that a freshly loaded episode shows the right controls. When the service is on another
	 * track, it shows Play with steady time and returns.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null)
		{
			if (isCurrentTrackPlaying() == false)
			{
				updatePlayButtons(false);
				stopBlinking();
				return;
			}
			updatePlayButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();
			CacheItem.CacheStatus newStatus = null;

			if (state == AudioService.PlaybackState.Playing)
			{
				refreshProgress();
				startBlinking();

				String uri = getCurrentUri();
				newStatus = resolveCacheStatus(uri, CacheItem.CacheStatus.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlinking();

				newStatus = CacheItem.CacheStatus.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlinking();

				String uri = getCurrentUri();
				newStatus = resolveCacheStatus(uri, CacheItem.CacheStatus.STOPPED);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlinking();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentTrack);

					if (item != null)
					{
						if (item.isRemote())
						{
							if ((cacheService == null) || (!cacheService.hasLocalFile(item.uri)))
							{
								setStatusMessageForDownload(getString(R.string.buffering));
							}
						}
					}
				}
			}

			if (newStatus != null)
			{
				setStatusText(newStatus);
			}
		}
	}

	/**
	 * Local files and assets are played directly. For a remote cacheable item,
	 * a downloaded file is played. Otherwise STREAM mode streams it, and the other mode starts a
	 * download that is marked to play when done. Items that are local, not cacheable and not
	 * active get no action here.
	 */
	private void startDownloadItem(PlayMode playMode)
	{
		Intent intent = null;

		if ((playlist != null) && (playlist.isValidIndex(currentTrack) == true))
		{
			// The service is given this playlist first, so the TRACK_INDEX2 sent below indexes
			// into the same list.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = ANDROMO_AUDIO_PLAYER;
				audioService.setActive(true);
			}

			AudioItem item = playlist.getItem(currentTrack);

			if (item != null)
			{
				// Local files and assets start at the bar position straight away and need no cache
				// service.
				boolean isLocal = ((item.isLocalFile() == true) || (item.isAsset() == true));

				if (isLocal == true)
				{
					intent = new Intent(ANDROMO_PLAY_TRACK, null, getApplicationContext(), AudioService.class);
					intent.putExtra(ANDROMO_EXTRA_TRACK_INDEX2, currentTrack);
					intent.putExtra(ANDROMO_EXTRA_PLAYER_TYPE, ANDROMO_AUDIO_PLAYER);

					int currentPosition = getSeekProgress();

					intent.putExtra(ANDROMO_EXTRA_SEEK_TO, currentPosition);

					if (cacheService != null)
					{
						cacheService.setItemPriority(item.uri, currentPosition);
					}

					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(intent);

					return;
				}
				else if ((item.isLiveStream() == false) && (item.isRemote() == true))
				{
					if (cacheService != null)
					{
						boolean fileExists = cacheService.hasLocalFile(item.uri);

						if (fileExists == true)
						{
							intent = new Intent(ANDROMO_PLAY_TRACK, null, getApplicationContext(), AudioService.class);
							intent.putExtra(ANDROMO_EXTRA_TRACK_INDEX2, currentTrack);
							intent.putExtra(ANDROMO_EXTRA_PLAYER_TYPE, ANDROMO_AUDIO_PLAYER);

							int currentPosition = getSeekProgress();

							intent.putExtra(ANDROMO_EXTRA_SEEK_TO, currentPosition);
							cacheService.setItemPriority(item.uri, currentPosition);

							CacheItem.CacheStatus itemStatus = CacheItem.CacheStatus.PLAYING;

							// A downloaded file shows PLAYING, or STREAMING if the service is
							// currently streaming this same file.
							if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri) == true) && (audioService.isStreaming() == true))
							{
								itemStatus = CacheItem.CacheStatus.STREAMING;
							}

							setStatusText(itemStatus);
							startAudioService(intent);

							return;
						}

						// Streaming starts at the bar position. It shows STREAMING, or PLAYING if
						// the service is already playing this file from the cache.
						if (playMode == PlayMode.STREAM)
						{
							intent = new Intent(ANDROMO_PLAY_TRACK, null, getApplicationContext(), AudioService.class);
							intent.putExtra(ANDROMO_EXTRA_TRACK_INDEX2, currentTrack);
							intent.putExtra(ANDROMO_EXTRA_PLAYER_TYPE, ANDROMO_AUDIO_PLAYER);

							int currentPosition = getSeekProgress();

							intent.putExtra(ANDROMO_EXTRA_SEEK_TO, currentPosition);
							cacheService.setItemPriority(item.uri, currentPosition);

							CacheItem.CacheStatus itemStatus = CacheItem.CacheStatus.STREAMING;

							if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri) == true) && (audioService.isPlayingCached() == true))
							{
								itemStatus = CacheItem.CacheStatus.PLAYING;
							}

							setStatusText(itemStatus);
							startAudioService(intent);
						}
						else
						{
							boolean canDownload = isDownloadable(item.uri);

							if (canDownload == true)
							{
								String downloadUri = item.uri;

								if ((downloadUri != null) && (downloadUri.length() > 0))
								{
									// The download starts only when external storage is available.
									// The current bar position is stored as the item's priority
									// before starting.
									if (StorageUtils.isExternalStorageAvailable() == true)
									{
										cacheService.setItemPriority(item.uri, getSeekProgress());

										// The third argument matches the AUTOPLAY extra the
										// intent fallbacks send. It is true here, so playback
										// follows the download through the list screen's play
										// PendingIntent, while the plain download menu entries
										// pass false.
										PendingIntent autoPlayIntent = Podcast_1590133769_40e0e134d5.createPendingPlay(this, playlist,
												currentTrack, item.title, IdGenerator.nextId());
										boolean started = cacheService.startDownload(downloadUri, false, true, autoPlayIntent);

										// startDownload returning false is reported with a toast;
										// the status text is left as it was.
										if (started == false)
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						// A remote item cannot be played or downloaded before the cache service is
						// bound.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * STREAM until onStart reads the saved preference.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Clears the position but leaves the bar's max, so the duration set by loadTrack stays.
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

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Podcast_1590133769_40e0e134d5_activity_title));
	}

	private LocalBroadcastManager localBroadcast;
	private Playlist playlist;
	/**
	 * Accent colour used until a theme or swatch text colour replaces it.
	 */
	private int accentColor = 0xdfffffff;

	/**
	 * Set only by onToolbarSwatchReady, and used as the background of the controls and the episode
	 * header.
	 */
	private int toolbarColor;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Podcast Episode");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1590133769_40e0e134d5_activity_title);

		// The controls layout is inflated into the stub. If inflation returns null, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// An inflated id of NO_ID keeps the id that the inflated layout's root already has.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Play, pause and the buttons view all open the same context menu on long press.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		if (activityId == -1)
		{
			activityId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1590133769_40e0e134d5");
		}

		if (savedInstanceState != null)
		{
			// The saved track index is restored here. onStart then loads it, because currentTrack
			// is no longer -1.
			currentTrack = savedInstanceState.getInt("Track");

			if ((playlist != null) && (currentTrack != -1))
			{
				loadTrack(currentTrack);
			}
		}

		if ((playlist != null) && (currentTrack == -1))
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				int trackIndex = intent.getIntExtra(ANDROMO_EXTRA_TRACK_INDEX, -1);
				playlist = Podcast_1590133769_40e0e134d5_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyColorScheme(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrack);
	}

	/**
	 * The episode is loaded before the services are bound, so its text shows at once.
	 * Service-dependent parts are filled in by the connections and refreshProgress.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (playlist == null)
		{
			playlist = Podcast_1590133769_40e0e134d5_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			if (currentTrack != -1)
			{
				loadTrack(currentTrack);
			}
			else
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					int trackIndex = intent.getIntExtra(ANDROMO_EXTRA_TRACK_INDEX, -1);

					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// The playback service is bound but not started here; it is started only when playback
		// begins, through startAudioService.
		if (audioBound == false)
		{
			if (audioBinding == false)
			{
				audioBinding = true;

				Intent backgroundIntent = new Intent(ANDROMO_START_BACKGROUND_PLAYER, null, getApplicationContext(), AudioService.class);
				backgroundIntent.putExtra(ANDROMO_EXTRA_PLAYER_TYPE, ANDROMO_AUDIO_PLAYER);

				bindService(backgroundIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}

		if (cacheBound == false)
		{
			if (cacheBinding == false)
			{
				cacheBinding = true;

				// The cache service is both started and bound, so it keeps running after this
				// screen unbinds in onStop.
				Intent cacheIntent = new Intent(ANDROMO_START_CACHE_SERVICE, null, getApplicationContext(), AudioCacheService.class);
				startService(cacheIntent);

				bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
			}
		}
		else
		{
			if (cacheService != null)
			{
				cacheService.switchCurrentFile(ANDROMO_AUDIO_CACHE_FILE_NAME);
				cacheService.preloadCache(ANDROMO_EPISODE_CACHE_FILE_NAME);
			}
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and clears the field, so a restart registers it again.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter(ANDROMO_BROADCAST_STATE_CHANGED);
			audioFilter.addAction(ANDROMO_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			audioFilter.addAction(ANDROMO_BROADCAST_POSITION_CHANGED);
			audioFilter.addAction(ANDROMO_BROADCAST_TRACK_CHANGED);
			audioFilter.addAction(ANDROMO_BROADCAST_ERROR);
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (fileDownloadReceiver == null)
		{
			IntentFilter fileDownloadFilter = new IntentFilter(ANDROMO_BROADCAST_DOWNLOADED_FILE);
			fileDownloadFilter.addAction(ANDROMO_BROADCAST_DOWNLOAD_PROGRESS);
			fileDownloadFilter.addAction(ANDROMO_BROADCAST_DOWNLOAD_CANCELLED);
			fileDownloadFilter.addAction(ANDROMO_BROADCAST_DOWNLOAD_ERROR);
			fileDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloadReceiver = new FileDownloaderReceiver();

			if (fileDownloadReceiver != null)
			{
				localBroadcast.registerReceiver(fileDownloadReceiver, fileDownloadFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheServiceFilter = new IntentFilter(ANDROMO_BROADCAST_CACHE_DOWNLOADED);
			cacheServiceFilter.addAction(ANDROMO_BROADCAST_CACHE_STATUS_CHANGE);
			cacheServiceFilter.addAction(ANDROMO_BROADCAST_CACHE_ALREADY_IN_CACHE);
			cacheServiceFilter.addAction(ANDROMO_BROADCAST_CACHE_DELETED);
			cacheServiceFilter.addAction(ANDROMO_BROADCAST_CACHE_CANCELLED);
			cacheServiceFilter.addAction(ANDROMO_BROADCAST_CACHE_ERROR);
			cacheServiceFilter.addAction(ANDROMO_BROADCAST_CACHE_LOADED);
			cacheServiceFilter.addAction(ANDROMO_BROADCAST_CACHE_DOWNLOADING);
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
			{
				localBroadcast.registerReceiver(cacheReceiver, cacheServiceFilter);
			}
		}

		refreshProgress();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Saving is requested before cacheService is cleared below.
		AudioCacheService.requestSave(this, cacheService);

		// Unbinds when a bind was requested, even one whose connection never arrived, and resets
		// both flags so the next onStart binds afresh.
		if ((audioBound == true) || (audioBinding == true))
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if ((cacheBound == true) || (cacheBinding == true))
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (fileDownloadReceiver != null)
		{
			localBroadcast.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Forces the views to be looked up again after a restart.
		statusView = null;
		seekBar = null;
	}

	/**
	 * A base colour of -1 leaves the backgrounds unchanged. The text colour goes to
	 * applyColorScheme, where -1 means the theme's text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int baseColor, int textColor)
	{
		if (baseColor != -1)
		{
			toolbarColor = baseColor;

			LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControlsView != null)
			{
				musicControlsView.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);

			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColorScheme(textColor);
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

	/**
	 * The content ad is loaded again into the same layout as in onCreate.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, adLayout);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.isParentReachable(this, "material"));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, see the new intent. The
	 * current playlist replaces the old one only when one exists, and a track index of -1 loads
	 * nothing.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist newPlaylist = Podcast_1590133769_40e0e134d5_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}

			int trackIndex = intent.getIntExtra(ANDROMO_EXTRA_TRACK_INDEX, -1);

			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		finish();

		super.onBackPressed();
	}

}
