/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, a
 * status line and download, cancel and delete actions for the episode's cached copy. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * unbinds and unregisters them all. The shown episode is the pair playlist and trackIndex. Most
 * helpers compare that pair with the audio service's playlist and currentTrackIndex to decide
 * whether the service is working on this episode. The cache service supplies per-file status and
 * stored positions, and each seek, play or position broadcast writes the position back with
 * setItemPriority.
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
 * Relies on AndromoActivity hooks: setContentView picks the layout, onToolbarSwatchReady supplies
 * colours, and the small overrides at the end configure parent navigation and the toolbar.
 */
public class Podcast_1590134063_0e0a4c27cb_Episode extends AndromoActivity
{
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker materialChecker=new AndromoActivity.ParentChecker();

	/**
	 * When false, onCreateContextMenu offers no download entries and onPrepareOptionsMenu hides
	 * the download, cancel and delete items. Nothing in this class assigns it.
	 */
	private static boolean downloadsEnabled=true;

	/**
	 * -1 means the analytics id has not been looked up yet; onCreate resolves it once.
	 */
	int analyticsId=-1;

	/**
	 * audioBinding is set as soon as bindService is called, and audioConnected only once
	 * onServiceConnected gets a live service. onStop unbinds when either is set, so a bind that
	 * never completed is also released.
	 */
	private boolean audioBinding, audioConnected;
	/**
	 * Same pair of flags as above, for the cache service connection.
	 */
	private boolean cacheBinding, cacheConnected;
	/**
	 * Created in onCreate; the receivers are registered with it in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Comes from the playlist manager or, in audioConnection, is replaced by the service's own
	 * Playlist instance when both describe the same list.
	 */
	private Playlist playlist;
	/**
	 * Looked up lazily by the download receiver and hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText, totalTimeText;
	private ImageButton playButton, pauseButton;
	private TextView statusText;

	/**
	 * -1 means no episode is shown. Only loadTrack and the saved-state restore in onCreate assign
	 * it, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex=-1;
	/**
	 * With false, onCreateOptionsMenu removes the share item instead of pinning it to the action
	 * bar.
	 */
	private boolean showShareItem=true;
	/**
	 * Captured in onCreateOptionsMenu and null before that, so updateGotoTrackItem and
	 * updateMenuItems skip any item that has not been inflated yet.
	 */
	private MenuItem gotoCurrentTrackItem, downloadItem, cancelDownloadItem, deleteItem;

	/**
	 * Replaced by the stored preference in each onStart; used by the play button and context entry
	 * 15.
	 */
	private PlayMode playMode=PlayMode.STREAM;
	private View buttonsView;
	private int toolbarColor;

	/**
	 * Created during construction, so it posts to the thread that builds the activity; used for
	 * the delayed status reset after a delete.
	 */
	private final Handler handler=new Handler();
	/**
	 * Starting tint for the controls; applyIconColor replaces it from the theme or the toolbar
	 * swatch.
	 */
	private int iconColor=0xdfffffff;

	// Blinks the current time display while paused
	private boolean blinkVisible;
	/**
	 * Each tick flips the current time label between visible and invisible, which makes it blink
	 * while playback is paused; stopBlink stops the timer and forces the label visible again.
	 */
	private BlinkTimer blinkTimer=new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The label is looked up lazily by setCurrentTimeText, so a tick can arrive before it
			// exists.
			if (currentTimeText!=null)
			{
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible=!blinkVisible;
			}
		}
	});

	/**
	 * Lazily finds the seek bar. onStop clears the field, so the first call after a restart looks
	 * it up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar==null)
		{
			seekBar=(SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns the cache service's status for the file, or fallbackStatus when the service is
	 * unbound or reports NONE. For example, with fallback PLAYING a NONE entry yields PLAYING,
	 * while a DOWNLOADED entry yields DOWNLOADED.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus fallbackStatus)
	{
		CacheItem.CacheStatus result;
		if (cacheService!=null)
		{
			result=cacheService.getItemStatus(file);
		}
		else
		{
			result=CacheItem.CacheStatus.NONE;
		}
		if (result==CacheItem.CacheStatus.NONE)
		{
			result=fallbackStatus;
		}
		return(result);
	}

	/**
	 * -1 asks for the text colour of the toolbar_theme attribute. When that attribute does not
	 * resolve, iconColor keeps its previous value. Either way, every control found in the current
	 * layout is then recoloured.
	 */
	private void applyIconColor(int color)
	{	
		if (color==-1)
		{
			int resId=ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (resId!=0)
			{
				color=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				iconColor=color;
			}
		}
		else
		{
			iconColor=color;
		}
		// SRC_IN paints the icon's opaque pixels in iconColor while keeping its alpha mask.
		ImageView play=(ImageView)findViewById(R.id.play);
		if (play!=null)
		{
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause=(ImageView)findViewById(R.id.pause);
		if (pause!=null)
		{
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTime=(TextView)findViewById(R.id.time_current);
		if (currentTime!=null)
		{
			currentTime.setTextColor(iconColor);
		}
		TextView status=(TextView)findViewById(R.id.status_text);
		if (status!=null)
		{
			status.setTextColor(iconColor);
		}
		TextView totalTime=(TextView)findViewById(R.id.time_total);
		if (totalTime!=null)
		{
			totalTime.setTextColor(iconColor);
		}
		TextView trackText=(TextView)findViewById(R.id.track_text);
		if (trackText!=null)
		{
			trackText.setTextColor(iconColor);
		}
		TextView dateText=(TextView)findViewById(R.id.date_text);
		if (dateText!=null)
		{
			dateText.setTextColor(iconColor);
		}
	}

	/**
	 * finish() is called before the base class handles the back press.
	 */
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Besides the base class's delayed loading, the content ad area of this screen is filled too.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * A toolbarColor of -1 leaves the control and header backgrounds unchanged. iconColor is
	 * passed on, so -1 there falls back to the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor)
	{
		if (toolbarColor!=-1)
		{
			this.toolbarColor=toolbarColor;
			LinearLayout playbackLayout=(LinearLayout)findViewById(R.id.music_controls);
			if (playbackLayout!=null)
			{
				playbackLayout.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout headerLayout=(LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout!=null)
			{
				headerLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyIconColor(iconColor);
	}

	/**
	 * Plays in the mode read from preferences, so a tap may stream or download depending on the
	 * user setting.
	 */
	final class PlayClickListener
			implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			playTrack(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * These single listener instances are what updateControls swaps on the buttons area, so a tap
	 * there does the opposite of the current state.
	 */
	private final PlayClickListener playClickListener=new PlayClickListener();

	final class PauseClickListener
			implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	private final PauseClickListener pauseClickListener=new PauseClickListener();

	/**
	 * True when the service holds the same playlist as this screen, whichever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		return(audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Null and empty names are rejected first, so the empty string from getCurrentFile can never
	 * count as a match.
	 */
	private boolean isCurrentFile(String filename)
	{
		return(filename!=null && filename.length()>0 && filename.equals(getCurrentFile()));
	}

	/**
	 * Reports NONE when the cache service is not bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String filename)
	{
		CacheItem.CacheStatus result;
		if (cacheService!=null)
		{
			result=cacheService.getItemStatus(filename);
		}
		else
		{
			result=CacheItem.CacheStatus.NONE;
		}
		return(result);
	}

	/**
	 * False without a cache service. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED
	 * and PLAYING allows a download, so NONE, CANCELLED or ERROR permit a new attempt.
	 */
	private boolean canDownload(String filename)
	{
		if (cacheService==null)
		{
			return false;
		}
		CacheItem.CacheStatus status=cacheService.getItemStatus(filename);
		return(status!=CacheItem.CacheStatus.QUEUED
				&& status!=CacheItem.CacheStatus.DOWNLOADING
				&& status!=CacheItem.CacheStatus.DOWNLOADED
				&& status!=CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Only an active DOWNLOADING status counts here; updateMenuItems uses this for the cancel
	 * item, while onPrepareOptionsMenu also accepts QUEUED.
	 */
	private boolean isDownloading(String filename)
	{
		boolean downloading;
		if (cacheService==null)
		{
			downloading=false;
		}
		else
		{
			CacheItem.CacheStatus status=cacheService.getItemStatus(filename);
			downloading=(status==CacheItem.CacheStatus.DOWNLOADING);
		}
		return(downloading);
	}

	private boolean isQueuedOrDownloading(String filename)
	{
		boolean downloading;
		if (cacheService==null)
		{
			downloading=false;
		}
		else
		{
			CacheItem.CacheStatus status=cacheService.getItemStatus(filename);
			downloading=(status==CacheItem.CacheStatus.QUEUED || status==CacheItem.CacheStatus.DOWNLOADING);
		}
		return(downloading);
	}

	/**
	 * Returns the URI of the item at trackIndex, or "" when there is no playlist or no item, as
	 * with trackIndex -1. The receivers skip empty URIs before comparing, so "" matches nothing
	 * there.
	 */
	private String getCurrentFile()
	{
		String currentFile="";
		if (playlist!=null)
		{
			AudioItem item=playlist.getItem(trackIndex);
			if (item!=null)
			{
				currentFile=item.uri;
			}
		}
		return(currentFile);
	}

	/**
	 * Acts only when the service is on this playlist and on this track index; otherwise the call
	 * does nothing. The cache entry is marked PAUSED before the PAUSE action is sent through
	 * startService.
	 */
	private void pausePlayback()
	{
		boolean shouldPause;
		if (audioService!=null)
		{
			if ((playlist!=null) && playlist.isSamePlaylist(audioService.getPlaylist())
					&& (audioService.currentTrackIndex==trackIndex))
			{
				shouldPause=true;
			}
			else
			{
				shouldPause=false;
			}
		}
		else
		{
			shouldPause=false;
		}
		if (shouldPause)
		{
			if (cacheService!=null)
			{
				cacheService.setItemStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
			}
			Intent pauseIntent=new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Compares the current index of this screen's playlist object with trackIndex and does not
	 * consult the service; updateGotoTrackItem pairs it with isPlaylistActive.
	 */
	private boolean isCurrentTrack()
	{
		boolean result;
		if (playlist!=null)
		{
			int index=playlist.getCurrentIndex();
			if (index==trackIndex)
			{
				result=true;
			}
			else
			{
				result=false;
			}
		}
		else
		{
			result=false;
		}
		return(result);
	}

	/**
	 * True whenever the service's playlist and track index match this screen, whatever its
	 * playback state, so callers test isPlaying or isPaused separately.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return(audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex==trackIndex);
	}

	/**
	 * Feeds the SEEK_TO extra of play intents; it is 0 when the seek bar is not in the layout.
	 */
	private int getSeekPosition()
	{
		int position;
		if (getSeekBar()!=null)
		{
			position=seekBar.getProgress();
		}
		else
		{
			position=0;
		}
		return(position);
	}

	/**
	 * Skips ids that are already in the menu, so each id appears at most once.
	 */
	static private void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id)==null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}

	/**
	 * Does nothing before the time label has been looked up, since there is then nothing to
	 * restore.
	 */
	private void stopBlink()
	{
		if ((blinkTimer!=null) && (currentTimeText!=null))
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink()
	{
		if (blinkTimer!=null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Connects to AudioService, decides whether to hand this screen's playlist over to it, and
	 * syncs the controls with what it is doing.
	 */
	private ServiceConnection audioConnection=new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder=(ServiceBinder)service;
			// The binder's reference can be empty. In that case the connection is ignored and
			// audioConnected stays false.
			audioService=(AudioService)binder.serviceReference.get();
			if (audioService==null)
			{
				return;
			}
			audioConnected=true;
			updateSeekBar();
			// This screen already has a playlist: decide whether the service should take it over.
			if (playlist!=null)
			{
				Playlist servicePlaylist=audioService.getPlaylist();
				boolean handOverPlaylist;
				// An empty or absent service playlist is always replaced. When the service holds
				// the same list, its instance is adopted so both sides share one current index and
				// playback state. A different list is replaced only when it is not Preparing,
				// Playing or Paused, so another episode list that is in use is not interrupted.
				if (servicePlaylist!=null && servicePlaylist.size()!=0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist=servicePlaylist;
						handOverPlaylist=false;
					}
					else
					{
						handOverPlaylist=false;
						if ((servicePlaylist.playbackState!=AudioService.PlaybackState.Preparing)
								&& (servicePlaylist.playbackState!=AudioService.PlaybackState.Playing)
								&& (servicePlaylist.playbackState!=AudioService.PlaybackState.Paused))
						{
							// If the service is not playing or preparing another track, we can start this track
							handOverPlaylist=true;
						}
					}
				}
				else
				{
					handOverPlaylist=true;
				}
				if (handOverPlaylist)
				{
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value this screen puts in its play intents and
					// requires in STATE_CHANGED broadcasts.
					audioService.playerType=2;
				}
				// The goto-current-track item depends on the service, which has only now become
				// known.
				supportInvalidateOptionsMenu();
				// Reopening the screen on a paused episode starts the blink again, but only when
				// the service's current item is the same episode.
				if (audioService!=null && playlist.getCurrentIndex()==trackIndex && audioService.playbackState==AudioService.PlaybackState.Paused)
				{
					AudioItem item=playlist.getCurrentItem();
					if (item!=null)
					{
						if (item.isSameItem(audioService.getCurrentItem()))
						{
							startBlink();
						}
					}
				}
			}
			else
			{
				// Without a playlist of its own, the screen adopts the service's playlist when it
				// is of player type 2 and its owner class matches this activity's class name or
				// contains the stored fragment, and then shows the service's current track.
				Playlist servicePlaylist=audioService.getPlaylist();
				if (servicePlaylist!=null && servicePlaylist.size()>0 && audioService.getPlayerType()==2)
				{
					String activityClassName=Podcast_1590134063_0e0a4c27cb_Episode.this.getClass().getName();
					if (activityClassName.equals(servicePlaylist.ownerClassName) || (activityClassName.contains(servicePlaylist.classNameFragment)))
					{
						playlist=servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioConnected=false;
			audioService=null;
		}
	};

	/**
	 * On connect, it switches the cache to the shared audio_cache.dat and preloads this podcast's
	 * own cache file. If an episode is shown, it refreshes the status and menus.
	 */
	private ServiceConnection cacheConnection=new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder=(ServiceBinder)service;
			cacheService=(AudioCacheService)binder.serviceReference.get();
			cacheConnected=true;
			if (cacheService!=null)
			{
				cacheService.switchCurrentFile("audio_cache.dat");
				cacheService.preloadCache("Podcast_1590134063_0e0a4c27cb_cache.dat");
				if (playlist!=null)
				{
					boolean restoreSavedPosition;
					AudioItem item=playlist.getItem(trackIndex);
					if (item!=null)
					{
						String file=item.uri;
						refreshStatus(file);
						// The stored position is restored only when the audio service is not on
						// this track; otherwise updateSeekBar shows the live position instead.
						restoreSavedPosition=((audioService==null)
								|| !playlist.isSamePlaylist(audioService.getPlaylist())
								|| (audioService.currentTrackIndex!=trackIndex));
						if (restoreSavedPosition)
						{
							restoreProgress(file);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheConnected=false;
			cacheService=null;
		}
	};

	/**
	 * Updates the seek bar and time label from the service once a second. It reposts itself only
	 * while the service is playing, so pausing or stopping ends the loop, and so does onStop,
	 * which nulls seekBar.
	 */
	private Runnable progressUpdater=new Runnable()
	{
		@Override
		public void run()
		{
			boolean sameTrack;
			boolean samePlaylist;
			if (seekBar!=null && audioService!=null && (audioService.isPlaying() || audioService.isPaused()))
			{
				if (playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					samePlaylist=true;
				}
				else
				{
					samePlaylist=false;
				}
				// When the service plays another track, the loop keeps running but leaves this
				// screen's position alone.
				if (samePlaylist && (audioService.currentTrackIndex==trackIndex))
				{
					sameTrack=true;
				}
				else
				{
					sameTrack=false;
				}
				if (sameTrack)
				{
					int position=audioService.getPosition();
					String positionText;
					// A zero or negative position shows as 0:00 instead of being formatted.
					if (position>0)
					{
						seekBar.setProgress(position);
						positionText=TimeFormatter.formatMilliseconds(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText="0:00";
					}
					setCurrentTimeText(positionText);
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * STOPPED and READY show a blank line, and any other status shows its label.
	 */
	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusText==null)
		{
			statusText=(TextView)findViewById(R.id.status_text);
		}
		if (statusText!=null)
		{
			if ((status!=CacheItem.CacheStatus.STOPPED) && (status!=CacheItem.CacheStatus.READY))
			{
				statusText.setText(status.getLabel(this));
			}
			else
			{
				statusText.setText("");
			}
		}
	}

	/**
	 * Starts playback of the shown episode. Local files and assets are played at once. For a
	 * remote, non-live item there are three cases: a cached copy is played, STREAM mode plays from
	 * the network, and otherwise a download is queued that starts playback when it finishes. Each
	 * play intent carries the track index, player type 2 and the seek bar position.
	 */
	private void playTrack(PlayMode mode)
	{
		// An index without an item, such as -1, makes the whole call a no-op.
		if (playlist!=null && playlist.isValidIndex(trackIndex))
		{
			if (audioService!=null)
			{
				// The playlist is pushed to the service before PLAY, so the TRACK_INDEX extra
				// refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType=2;
				audioService.setActive(true);
			}
			AudioItem item=playlist.getItem(trackIndex);
			if (item!=null)
			{
				if (!item.isLocalFile() && !item.isAsset())
				{
					if (!item.isLiveStream() && item.isRemote())
					{
						if (cacheService!=null)
						{
							// A locally cached copy is played in every mode, without a new
							// download.
							if (cacheService.hasLocalFile(item.uri))
							{
								Intent playIntent=new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
								int position=getSeekPosition();
								playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", position);
								// Stores the start position with this URI's cache entry, so the
								// same point can be restored later.
								cacheService.setItemPriority(item.uri, position);
								// Shows PLAYING unless the service is already on this file and
								// streaming it.
								setStatusText(audioService!=null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								startAudioService(playIntent);
								return;
							}
							if (mode==PlayMode.STREAM)
							{
								Intent playIntent=new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
								int position=getSeekPosition();
								playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", position);
								cacheService.setItemPriority(item.uri, position);
								// The reverse choice applies here: STREAMING is shown unless the
								// service is already playing this file from the cache.
								setStatusText(audioService!=null && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
								startAudioService(playIntent);
								return;
							}
							if (canDownload(item.uri))
							{
								String uri=item.uri;
								if (uri!=null && uri.length()>0)
								{
									// Downloads need external storage, and without it only the
									// toast below is shown.
									if (StorageUtils.isExternalStorageAvailable())
									{
										cacheService.setItemPriority(item.uri, getSeekPosition());
										// The list screen's play PendingIntent plays the track once
										// the download completes. A false return means the download
										// could not be queued, and that is reported with a toast.
										PendingIntent autoplayIntent=Podcast_1590134063_0e0a4c27cb.createPlayPendingIntent(this, playlist,
												trackIndex, item.title, IdGenerator.nextId());
										if (!cacheService.startDownload(uri, false, true, autoplayIntent))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
										return;
									}
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
								return;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Local files and assets need no cache lookup before playing.
					Intent playIntent=new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
					int position=getSeekPosition();
					playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", position);
					if (cacheService!=null)
					{
						cacheService.setItemPriority(item.uri, position);
					}
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(playIntent);
				}
			}
		}
	}

	/**
	 * Turns the audio service's local broadcasts into control, seek bar and status changes for the
	 * shown episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName=intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
				int playerType=intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
				AudioItem currentItem=intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
				boolean update;
				// A state change counts only if it is from player type 2, this screen's playlist
				// is on trackIndex, and the broadcast item is that same episode. Any other state
				// change resets the progress and shows the play button.
				if ((playerType==2) && (playlist!=null)
						&& (currentItem!=null) && (playlist.getCurrentIndex()==trackIndex)
						&& currentItem.isSameItem(playlist.getCurrentItem()))
				{
					update=true;
				}
				else
				{
					update=false;
				}
				if (update)
				{
					// The STATE extra must hold a PlaybackState name, because valueOf throws for a
					// missing or unknown name.
					updateControls(AudioService.PlaybackState.valueOf(stateName)==AudioService.PlaybackState.Playing);
					if (AudioService.PlaybackState.valueOf(stateName)==AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
					}
					else if (AudioService.PlaybackState.valueOf(stateName)==AudioService.PlaybackState.Paused)
					{
						startBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (AudioService.PlaybackState.valueOf(stateName)==AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
					}
					else if (AudioService.PlaybackState.valueOf(stateName)==AudioService.PlaybackState.Preparing)
					{
						stopBlink();
						if (playlist!=null)
						{
							AudioItem item=playlist.getItem(trackIndex);
							if (item!=null)
							{
								// The buffering note is shown only for remote items without a
								// cached copy.
								if (item.isRemote() && ((cacheService==null) || !cacheService.hasLocalFile(item.uri)))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					if (AudioService.PlaybackState.valueOf(stateName)==AudioService.PlaybackState.Playing)
					{
						updateGotoTrackItem();
					}
				}
				else
				{
					resetProgress();
					updateControls(false);
					stopBlink();
				}
			}
			else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action))
			{
				// Moves the seek bar and label for this episode's file only, and stores the
				// position with its cache entry.
				String filename=intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
				if (isCurrentFile(filename))
				{
					int seekPosition=intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
					if (getSeekBar()!=null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMilliseconds(seekPosition));
					}
					if (cacheService!=null)
					{
						cacheService.setItemPriority(filename, seekPosition);
					}
				}
			}
			else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update for this action
			}
			else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action))
			{
				int index=intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
				// When the service moves to another index on this same playlist, the screen
				// follows it.
				if (index!=trackIndex && isPlaylistActive())
				{
					loadTrack(index);
				}
			}
			else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action))
			{
				if (audioService!=null)
				{
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Unlike getSeekBar, it does not use the lazy helper, but the lookup is the same.
	 */
	private void resetProgress()
	{
		if (seekBar==null)
		{
			seekBar=(SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar!=null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-reads the seek bar every time. When the service has prepared this very track, the bar
	 * uses the live duration and position and the once-a-second updater is started. Otherwise it
	 * shows the position stored in the cache. It also installs the drag listener and updates the
	 * play and pause buttons.
	 */
	private void updateSeekBar()
	{
		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if ((seekBar!=null) && (audioService!=null))
		{
			boolean currentPlaylist;
			if ((playlist!=null) && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				currentPlaylist=true;
			}
			else
			{
				currentPlaylist=false;
			}
			boolean sameTrack;
			if (currentPlaylist && (audioService.currentTrackIndex==trackIndex))
			{
				sameTrack=true;
			}
			else
			{
				sameTrack=false;
			}
			if (audioService.isPrepared() && sameTrack)
			{
				// Duration and position are in milliseconds here, matching loadTrack, which
				// multiplies the item's seconds by 1000.
				seekBar.setMax(audioService.getDuration());
				int position=audioService.getPosition();
				String positionText;
				if (position>0)
				{
					seekBar.setProgress(position);
					positionText=TimeFormatter.formatMilliseconds(position);
				}
				else
				{
					seekBar.setProgress(0);
					positionText="0:00";
				}
				setCurrentTimeText(positionText);
				int duration=audioService.getDuration();
				String durationText;
				if (duration>0)
				{
					durationText=TimeFormatter.formatMilliseconds(duration);
				}
				else
				{
					durationText="0:00";
				}
				setTotalTimeText(durationText);
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem currentItem;
				if (playlist!=null)
				{
					currentItem=playlist.getItem(trackIndex);
				}
				else
				{
					currentItem=null;
				}
				if ((cacheService!=null) && (currentItem!=null))
				{
					// The stored cache value is shown as a millisecond position; for example,
					// 65000 shows 1:05 if TimeFormatter uses minutes and seconds.
					int position=cacheService.getCacheIndex(currentItem.uri);
					String positionText;
					if (position>0) {
						seekBar.setProgress(position);
						positionText=TimeFormatter.formatMilliseconds(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText="0:00";
					}
					setCurrentTimeText(positionText);
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// fromUser filters out the setProgress calls made by this class, so only real
					// drags seek.
					if (fromUser && (audioService!=null))
					{
						boolean currentPlaylist;
						if ((playlist!=null) && playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							currentPlaylist=true;
						}
						else
						{
							currentPlaylist=false;
						}
						boolean sameTrack;
						if (currentPlaylist && (audioService.currentTrackIndex==trackIndex))
						{
							sameTrack=true;
						}
						else
						{
							sameTrack=false;
						}
						// Dragging while another track plays does not seek the service. The
						// position is still stored and later used as SEEK_TO when this episode is
						// played.
						if (sameTrack)
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.formatMilliseconds(progress));
						if (cacheService!=null)
						{
							cacheService.setItemPriority(getCurrentFile(), progress);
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
			});
			// The pause button shows only when the service is playing this very track.
			updateControls(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Buttons are looked up lazily, and a missing view is simply skipped.
	 */
	private void updateControls(boolean playing)
	{
		if (playButton==null)
		{
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if (pauseButton==null)
		{
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView==null)
		{
			buttonsView=findViewById(R.id.buttons);
		}
		if (buttonsView!=null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton!=null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton!=null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Applies the same state handling as the STATE_CHANGED receiver, but reads the state directly
	 * from the bound service. It is used after loadTrack. With no service nothing changes, and
	 * when the service is on another track the play button is shown.
	 */
	private void syncWithService()
	{
		CacheItem.CacheStatus status;
		if (audioService!=null)
		{
			if (!isCurrentTrackPlaying())
			{
				updateControls(false);
				stopBlink();
				return;
			}
			boolean playing=audioService.isPlaying();
			updateControls(playing);
			AudioService.PlaybackState serviceState=audioService.getPlaybackState();
			if (serviceState==AudioService.PlaybackState.Playing)
			{
				updateSeekBar();
				stopBlink();
				status=resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
				setStatusText(status);
			}
			else if (serviceState==AudioService.PlaybackState.Paused)
			{
				startBlink();
				status=CacheItem.CacheStatus.PAUSED;
				setStatusText(status);
			}
			else if (serviceState==AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlink();
				status=resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
				setStatusText(status);
			}
			else if (serviceState==AudioService.PlaybackState.Preparing)
			{
				stopBlink();
				if (playlist!=null)
				{
					AudioItem item=playlist.getItem(trackIndex);
					if (item!=null)
					{
						if (item.isRemote() && ((cacheService==null) || !cacheService.hasLocalFile(item.uri)))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeText==null)
		{
			currentTimeText=(TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText!=null)
		{
			currentTimeText.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeText==null)
		{
			totalTimeText=(TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText!=null)
		{
			totalTimeText.setText(time);
		}
	}

	/**
	 * startService keeps the service running beyond this binding. If it is not yet bound, the seek
	 * bar is refreshed later by onServiceConnected, otherwise at once.
	 */
	private void startAudioService(Intent audioIntent)
	{
		startService(audioIntent);
		if (!audioConnected)
		{
			audioBinding=true;
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	/**
	 * The item is visible when the service uses this playlist and the playlist's current index is
	 * not the shown track. The menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		boolean currentVisible;
		if (gotoCurrentTrackItem!=null)
		{
			currentVisible=gotoCurrentTrackItem.isVisible();
			boolean visible;
			if ((audioService!=null) && (trackIndex!=-1))
			{
				visible=(isPlaylistActive() && !isCurrentTrack());
			}
			else
			{
				visible=false;
			}
			if (currentVisible!=visible)
			{
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * `remoteUncached` means the item is remote and not yet cached. Download and cancel entries depend
	 * on it. Without a bound cache service or a playlist, all three entries are hidden.
	 */
	private void updateMenuItems()
	{
		boolean invalidate=false;
		if (cacheService!=null && playlist!=null)
		{
			String currentFile=getCurrentFile();
			boolean remoteUncached=false;
			AudioItem item=playlist.getItem(trackIndex);
			if (item!=null)
			{
				// currentFile and item.uri are the same value, taken from the item at trackIndex.
				if (item.isRemote() && !cacheService.hasLocalFile(currentFile))
				{
					remoteUncached=true;
				}
			}
			if (downloadItem!=null)
			{
				boolean currentVisible=downloadItem.isVisible();
				boolean showDownload;
				if (remoteUncached && canDownload(currentFile))
				{
					showDownload=true;
				}
				else
				{
					showDownload=false;
				}
				if (currentVisible!=showDownload)
				{
					downloadItem.setVisible(showDownload);
					invalidate=true;
				}
			}
			if (cancelDownloadItem!=null)
			{
				boolean currentVisible=cancelDownloadItem.isVisible();
				boolean visible;
				if (remoteUncached && isDownloading(currentFile))
				{
					visible=true;
				}
				else
				{
					visible=false;
				}
				if (currentVisible!=visible)
				{
					cancelDownloadItem.setVisible(visible);
					invalidate=true;
				}
			}
			// Delete is offered for a remote episode that has a local copy.
			if (deleteItem!=null)
			{
				boolean currentVisible=deleteItem.isVisible();
				boolean visible;
				if (item!=null && item.isRemote() && cacheService.hasLocalFile(getCurrentFile()))
				{
					visible=true;
				}
				else
				{
					visible=false;
				}
				if (currentVisible!=visible)
				{
					deleteItem.setVisible(visible);
					invalidate=true;
				}
			}
		}
		else
		{
			if (downloadItem!=null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate=true;
			}
			if (cancelDownloadItem!=null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate=true;
			}
			if (deleteItem!=null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate=true;
			}
		}
		// Redrawing the menu once, after all three items, avoids repeated invalidations.
		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Handles downloader broadcasts about the shown episode's file: progress text and bar,
	 * cancellation and errors.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri=intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (uri!=null && uri.length()>0)
				{
					String filename=getCurrentFile();
					if (uri.equals(filename))
					{
						long progress=intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
						long total=intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
						String message;
						// With a known total, the text shows bytes of total and the bar is scaled
						// through toProgressValue. An unknown total (0) shows only the downloaded
						// size.
						if (total>0)
						{
							message=TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);
							int progressValue=TimeFormatter.toProgressValue(progress);
							int max=TimeFormatter.toProgressValue(total);
							if (downloadProgress==null)
							{
								downloadProgress=(ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress!=null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progressValue);
								int visibility;
								// The bar hides once progress reaches the maximum; for example, 5
								// MB of 5 MB makes progressValue equal max, so it is set to GONE.
								if (progressValue<max)
								{
									visibility=View.VISIBLE;
								}
								else
								{
									visibility=View.GONE;
								}
								downloadProgress.setVisibility(visibility);
							}
						}
						else
						{
							message=TimeFormatter.formatDownloadedSize(context, progress, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri=intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (uri!=null && uri.length()>0)
				{
					String filename=getCurrentFile();
					if (uri.equals(filename))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri=intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (uri!=null && uri.length()>0)
				{
					String filename=getCurrentFile();
					if (uri.equals(filename))
					{
						String message=intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
						// An error text from the broadcast is shown inside the error_message
						// string; without one, the generic ERROR label is used.
						if (message!=null && message.length()>0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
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

	/**
	 * Looks the bar up lazily, like the other view helpers.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress==null)
		{
			downloadProgress=(ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress!=null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles cache service broadcasts about the shown file and about the two cache files this
	 * screen loads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();
			if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename=intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				// Only the shared file and this podcast's file matter; loading any other cache
				// file is ignored.
				if (filename!=null &&
						(filename.equals("audio_cache.dat") || filename.equals("Podcast_1590134063_0e0a4c27cb_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri=intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (uri!=null && uri.length()>0)
				{
					String filename=getCurrentFile();
					if (uri.equals(filename))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri=intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (uri!=null && uri.length()>0)
				{
					String filename=getCurrentFile();
					if (uri.equals(filename))
					{
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (cacheService!=null && playlist!=null)
						{
							// -1 marks that the service is not on this track. In that case only the
							// status is stored, without a position.
							int position;
							// The live position is stored together with DOWNLOADED only when the
							// service is on this track.
							if (isCurrentTrackPlaying())
							{
								position=audioService.getPosition();
							}
							else
							{
								position=-1;
							}
							if (position!=-1)
							{
								cacheService.setItemPriorityAndStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
							}
							else
							{
								cacheService.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri=intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (uri!=null && uri.length()>0)
				{
					String filename=getCurrentFile();
					if (uri.equals(filename))
					{
						// The "deleted" note stays for 4500 ms. Then the playing, paused or cached
						// status replaces it, read again at that moment.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler!=null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService!=null)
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
											if (cacheService!=null)
											{
												setStatusText(cacheService.getItemStatus(getCurrentFile()));
											}
										}
									}
									else
									{
										if (cacheService!=null)
										{
											setStatusText(cacheService.getItemStatus(getCurrentFile()));
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast toast=Toast.makeText(Podcast_1590134063_0e0a4c27cb_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String from=intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (from!=null && from.length()>0)
				{
					if (from.equals(getCurrentFile()))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
			{
				String uri=intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (uri!=null && uri.length()>0)
				{
					String filename=getCurrentFile();
					if (uri.equals(filename))
					{
						String message=intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
						if (message!=null && message.length()>0)
						{
							setStatusMessage(context.getString(R.string.error_message, message));
						}
						else
						{
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else
			{
				if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action))
				{
					String file=intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
					if (file!=null && file.length()>0)
					{
						if (file.equals(getCurrentFile()))
						{
							String statusValue=intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
							if (statusValue!=null)
							{
								// The STATUS extra must be a CacheStatus name, because valueOf
								// throws otherwise.
								CacheItem.CacheStatus status=CacheItem.CacheStatus.valueOf(statusValue);
								setStatusText(status);
								updateMenuItems();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows free text, unlike setStatusText, which maps a status to its label.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText==null)
		{
			statusText=(TextView)findViewById(R.id.status_text);
		}
		if (statusText!=null)
		{
			statusText.setText(message);
		}
	}

	/**
	 * Nothing changes while the cache service is unbound; cacheConnection refreshes the status
	 * once it connects.
	 */
	private void refreshStatus(String filename)
	{
		CacheItem.CacheStatus status;
		if (cacheService!=null)
		{
			status=cacheService.getItemStatus(filename);
			setStatusText(status);
		}
	}

	private void restoreProgress(String filename)
	{
		int cacheIndex;
		if (cacheService!=null)
		{
			cacheIndex=cacheService.getCacheIndex(filename);
			// Only a positive stored position moves the seek bar, so 0 leaves the current progress
			// as it is.
			if (cacheIndex>0)
			{
				if (getSeekBar()!=null)
				{
					seekBar.setProgress(cacheIndex);
					setCurrentTimeText(TimeFormatter.formatMilliseconds(cacheIndex));
				}
			}
		}
	}

	/**
	 * The ids match those added in onCreateContextMenu, and the trailing comments name them. Play
	 * (15), stream (14) and download-and-play (11) break out of the switch to reach the analytics
	 * title call, while the others return directly.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case 15: // play
				playTrack(playMode);
				break;
			case 14: // stream
				playTrack(PlayMode.STREAM);
				break;
			case 17: // stop
				if (isPlaylistActive())
				{
					intent=new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 16: // pause
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				return true;
			case 18: // rewind
				if (isPlaylistActive()) {
					// isPlaylistActive has already checked that audioService is bound. The
					// position reset is recorded for the playlist's current item.
					audioService.seekTo(0);
					if (cacheService!=null && (playlist!=null)) {
						AudioItem audioItem=playlist.getCurrentItem();
						if (audioItem!=null)
						{
							cacheService.setItemPriority(audioItem.uri, 0);
						}
					}
					if (getSeekBar()!=null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				return true;
			case 12: // download
				if (cacheService!=null)
				{
					// When the cache service is unbound, the same request goes out as a DOWNLOAD
					// intent, which also starts the service.
					cacheService.downloadAudio(getCurrentFile(), false);
				}
				else
				{
					intent=new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11: // download and play
				if (playlist!=null)
				{
					AudioItem audioItem=playlist.getItem(trackIndex);
					if (audioItem!=null)
					{
						int requestId=IdGenerator.nextId();
						// The pending intent plays this episode when the download finishes; each
						// request gets a new id from IdGenerator.
						PendingIntent autoplayIntent=Podcast_1590134063_0e0a4c27cb.createPlayPendingIntent(this, playlist,
								trackIndex, audioItem.title, requestId);
						if (cacheService!=null)
						{
							cacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						}
						else
						{
							intent=new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
							intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
				// Reached only when no item exists at trackIndex, so analytics is skipped.
				return true;
			case 13: // cancel download
				if (cacheService!=null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 19: // delete
				if (cacheService!=null)
				{
					cacheService.deleteItem(getCurrentFile());
				}
				else
				{
					intent=new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Podcast_1590134063_0e0a4c27cb_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Podcast Episode");
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Inflates the playback controls into their stub, wires up the play, pause and buttons-area
	 * views with their listeners and context menus, restores the saved track index, and applies
	 * the theme colour.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager=LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1590134063_0e0a4c27cb_activity_title);
		ViewStub stub;
		View inflated;
		stub=(ViewStub)findViewById(R.id.music_controls);
		if (stub!=null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the id the inflated layout's root already has.
			stub.setInflatedId(View.NO_ID);
			inflated=stub.inflate();
			if (inflated==null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton==null)
		{
			playButton=(ImageButton)findViewById(R.id.play);
		}
		if (playButton!=null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton==null)
		{
			pauseButton=(ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton!=null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView==null)
		{
			buttonsView=findViewById(R.id.buttons);
		}
		if (buttonsView!=null)
		{
			registerForContextMenu(buttonsView);
		}
		if (analyticsId==-1)
		{
			analyticsId=AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb");
		}
		if (savedInstanceState!=null)
		{
			// The restored index lets onStart reload the same episode after recreation.
			trackIndex=savedInstanceState.getInt("Track");
			if (playlist!=null && trackIndex!=-1)
			{
				loadTrack(trackIndex);
			}
		}
		if ((playlist!=null) && (trackIndex==-1))
		{
			Intent launchIntent=getIntent();
			if (launchIntent!=null)
			{
				int loadTrackIndex=launchIntent.getIntExtra("TRACK_INDEX", -1);
				playlist=Podcast_1590134063_0e0a4c27cb_PlaylistManager.getCurrentPlaylist();
				loadTrack(loadTrackIndex);
			}
		}
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyIconColor(-1);
	}

	/**
	 * Builds the long-press menu from the current cache and playback state. With no cache service
	 * or no playlist, only the header is set. For a remote episode without a local copy it offers
	 * download, cancel, stream, pause and stop; otherwise it offers play, pause and stop. Rewind
	 * and delete are added last in both cases.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu==null)
		{
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService!=null && playlist!=null)
		{
			AudioItem audioItem=playlist.getItem(trackIndex);
			if (audioItem!=null && audioItem.isRemote() && !cacheService.hasLocalFile(getCurrentFile()))
			{
				boolean maySchedule;
				if (downloadsEnabled)
				{
					if (canDownload(getCurrentFile()))
					{
						maySchedule=true;
					}
					else
					{
						maySchedule=false;
					}
				}
				else
				{
					maySchedule=false;
				}
				if (maySchedule)
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean mayStream;
				String filename=getCurrentFile();
				if (cacheService!=null)
				{
					CacheItem.CacheStatus status=cacheService.getItemStatus(filename);
					// Streaming is not offered while the file is already streaming, downloading,
					// downloaded, playing or paused.
					if ((status==CacheItem.CacheStatus.STREAMING) ||
							(status==CacheItem.CacheStatus.DOWNLOADING) ||
							(status==CacheItem.CacheStatus.DOWNLOADED) ||
							(status==CacheItem.CacheStatus.PLAYING) ||
							(status==CacheItem.CacheStatus.PAUSED))
					{
						mayStream=false;
					}
					else
					{
						mayStream=true;
					}
				}
				else
				{
					mayStream=false;
				}
				if (mayStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService==null)
				{
					// With no service, isCurrentTrackPlaying is false, so Play is added and the
					// service is not called.
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
					{
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the seek bar has moved past 0.
			if (seekBar!=null && seekBar.getProgress()>0)
			{
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.hasLocalFile(getCurrentFile()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Only the track index is saved; the playlist is fetched again from the manager in onStart.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Switches to the manager's current playlist, if it has one, and loads TRACK_INDEX. When the
	 * extra is missing (-1), the shown episode stays.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent!=null)
		{
			setIntent(intent);
			Playlist newPlaylist=Podcast_1590134063_0e0a4c27cb_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist!=null)
			{
				playlist=newPlaylist;
			}
			int loadTrackIndex=intent.getIntExtra("TRACK_INDEX", -1);
			if (loadTrackIndex!=-1)
			{
				loadTrack(loadTrackIndex);
			}
		}
	}

	/**
	 * Resolves the playlist and reloads the episode, first from the saved index and then from the
	 * TRACK_INDEX extra. It then reads the play mode, binds both services, registers the receivers
	 * and syncs the seek bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		Intent intent;
		if (playlist==null)
		{
			playlist=Podcast_1590134063_0e0a4c27cb_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist!=null)
		{
			int index;
			if (trackIndex!=-1)
			{
				index=trackIndex;
				loadTrack(index);
			}
			else
			{
				intent=getIntent();
				if (intent!=null)
				{
					index=intent.getIntExtra("TRACK_INDEX", -1);
					if (index!=-1)
					{
						loadTrack(index);
					}
				}
			}
		}
		playMode=PodcastPreferences.getPlayMode(this);
		// The binding flag prevents a second bindService while the first is still pending.
		if (!audioConnected && !audioBinding)
		{
			audioBinding=true;
			intent=new Intent("com.soldedex.andapps21.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started and bound with BIND_IMPORTANT. If it is already connected,
		// it is switched back to this screen's cache files instead.
		if (!cacheConnected && !cacheBinding)
		{
			cacheBinding=true;
			intent=new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheConnected && (cacheService!=null))
		{
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.preloadCache("Podcast_1590134063_0e0a4c27cb_cache.dat");
		}
		// Each receiver is created only when the field is null, and onStop sets it back to null,
		// so each start registers it exactly once.
		if (audioServiceReceiver==null)
		{
			IntentFilter intentFilter=new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver=new AudioServiceReceiver();
			if (audioServiceReceiver!=null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver==null)
		{
			IntentFilter filter=new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver=new FileDownloaderReceiver();
			if (fileDownloaderReceiver!=null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (cacheServiceReceiver==null)
		{
			IntentFilter filter=new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver=new AudioCacheServiceReceiver();
			if (cacheServiceReceiver!=null)
			{
				broadcastManager.registerReceiver(cacheServiceReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Requests a cache save, releases both services and all three receivers, and forgets the
	 * cached status and seek views so they are looked up again on the next start.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		AudioCacheService.requestSave(this, cacheService);
		if (audioConnected || audioBinding)
		{
			unbindService(audioConnection);
			audioConnected=false;
			audioBinding=false;
			audioService=null;
		}
		if (cacheConnected || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheConnected=false;
			cacheBinding=false;
			cacheService=null;
		}
		if (audioServiceReceiver!=null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if (fileDownloaderReceiver!=null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver=null;
		}
		if (cacheServiceReceiver!=null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver=null;
		}
		// Clearing the views also stops progressUpdater from rescheduling, because it requires a
		// seek bar.
		statusText=null;
		seekBar=null;
	}

	/**
	 * Keeps references to the four items that later code shows or hides. Share is pinned to the
	 * action bar with its own icon, or removed when showShareItem is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem=menu.findItem(R.id.goto_current_track);
		downloadItem=menu.findItem(R.id.download);
		cancelDownloadItem=menu.findItem(R.id.cancel_download);
		deleteItem=menu.findItem(R.id.delete);
		if (showShareItem)
		{
			MenuItem item;
			item=menu.findItem(R.id.share);
			if (item!=null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item!=null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The goto item is visible only when the service holds this playlist, which has a current
		// index (not -1) that differs from the shown track.
		if (gotoCurrentTrackItem!=null)
		{
			if (playlist!=null && audioService!=null)
			{
				boolean samePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex=playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex!=-1 && currentIndex!=trackIndex);
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// These rules match updateMenuItems, except that cancel is also shown while the download
		// is only QUEUED and downloadsEnabled is checked too.
		if (downloadsEnabled && cacheService!=null && playlist!=null)
		{
			String currentFile=getCurrentFile();
			AudioItem item=playlist.getItem(trackIndex);
			boolean remoteUncached;
			if (item!=null && item.isRemote() && !cacheService.hasLocalFile(currentFile))
			{
				remoteUncached=true;
			}
			else
			{
				remoteUncached=false;
			}
			if (downloadItem!=null)
			{
				downloadItem.setVisible(remoteUncached && canDownload(currentFile));
			}
			if (cancelDownloadItem!=null)
			{
				cancelDownloadItem.setVisible(remoteUncached && isQueuedOrDownloading(currentFile));
			}
			if (deleteItem!=null)
			{
				deleteItem.setVisible(item!=null && item.isRemote() && cacheService.hasLocalFile(getCurrentFile()));
			}
		}
		else
		{
			if (downloadItem!=null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem!=null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem!=null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService!=null && (playlist!=null)) {
						AudioItem audioItem=playlist.getCurrentItem();
						if (audioItem!=null) {
							cacheService.setItemPriority(audioItem.uri, 0);
						}
					}
					if (getSeekBar()!=null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}
				break;
			case R.id.stop:
				if (isPlaylistActive())
				{
					intent=new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case R.id.preferences:
				intent=new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			// For example, a title with an artist and no album or date gives "title (artist)",
			// followed by a space and the item's URI.
			case R.id.share:
				// The shared text has the form "title (artist, album, date) uri", and absent
				// parts are left out. With no playlist the podcast title is used instead. The result
				// is wrapped in the listening_to string.
				String text="";
				String podcastTitle=getTitle().toString();
				if (playlist!=null)
				{
					AudioItem audioItem=playlist.getItem(trackIndex);
					if (audioItem!=null)
					{
						String itemTitle=audioItem.title;
						String artist=audioItem.artist;
						String album=audioItem.album;
						String pubDateStr=audioItem.date;
						boolean hasArtist=artist!=null && artist.length()>0;
						boolean hasAlbum=album!=null && album.length()>0;
						boolean hasPubDate=pubDateStr!=null && pubDateStr.length()>0;
						if (hasArtist || hasAlbum || hasPubDate)
						{
							itemTitle=itemTitle+" (";
							if (hasArtist)
							{
								itemTitle=itemTitle+artist;
								if (hasAlbum)
								{
									itemTitle=itemTitle+", "+album;
								}
								if (hasPubDate)
								{
									// Unparseable dates are left out of the shared text.
									Date pubDate=DateParser.parse(pubDateStr);
									if (pubDate!=null)
									{
										itemTitle=itemTitle+", "+DateUtils.formatDateTime(this, pubDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								itemTitle=itemTitle+album;
								if (hasPubDate)
								{
									Date pubDate=DateParser.parse(pubDateStr);
									if (pubDate!=null)
									{
										itemTitle=itemTitle+", "+DateUtils.formatDateTime(this, pubDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasPubDate)
							{
								Date pubDate=DateParser.parse(pubDateStr);
								if (pubDate!=null)
								{
									itemTitle=itemTitle+DateUtils.formatDateTime(this, pubDate.getTime(),
											DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							itemTitle=itemTitle+")";
						}
						text=itemTitle+" ";
						text=text+audioItem.uri;
					}
				}
				else
				{
					text=podcastTitle;
				}
				intent=new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(intent);
				break;
			case R.id.download:
				if (cacheService!=null)
				{
					cacheService.downloadAudio(getCurrentFile(), false);
				}
				else
				{
					intent=new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case R.id.cancel_download:
				if (cacheService!=null)
				{
					cacheService.cancelDownload(getCurrentFile());
				}
				break;
			case R.id.delete:
				if (cacheService!=null)
				{
					cacheService.deleteItem(getCurrentFile());
				}
				else
				{
					intent=new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				if (playlist!=null)
				{
					// The playlist's current index is the track the service was last on; -1 means
					// none, and a toast reports it.
					int playlistTrackIndex=playlist.getCurrentIndex();
					if (playlistTrackIndex!=-1)
					{
						loadTrack(playlistTrackIndex);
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
				break;
			default:
				return(super.onOptionsItemSelected(item));
		}
		return(true);
	}

	/**
	 * Shows the episode at the given index. An index without an item changes nothing, not even
	 * trackIndex. The method fills the title, position in list, relative date and description,
	 * refreshes status, stored position and duration, then updates menus and syncs with the
	 * service.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist!=null)
		{
			AudioItem item=playlist.getItem(trackIndex);
			if (item!=null)
			{
				this.trackIndex=trackIndex;
				String title=item.title;
				String description=item.description;
				String dateStr="";
				if (item.date !=null
						&& item.date.length()>0)
				{
					Date pubDate=DateParser.parse(item.date);
					Date now=new Date();
					if (pubDate!=null)
					{
						// The date is shown relative to now at minute resolution, such as an
						// abbreviated "2 days ago"; if parsing fails, the raw date string is
						// shown.
						CharSequence relativeTime=DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
								now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateStr=relativeTime.toString();
					}
					else
					{
						dateStr=item.date;
					}
				}
				TextView titleText=(TextView)findViewById(R.id.title_text);
				if (titleText!=null)
				{
					titleText.setText(title);
				}
				TextView trackText=(TextView)findViewById(R.id.track_text);
				if (trackIndex!=-1 && playlist!=null)
				{
					// The track line is 1-based; index 0 of a 12-item playlist shows as 1 of 12
					// through the x_of_y string.
					String trackLine=getString(R.string.x_of_y, trackIndex+1, playlist.size());
					if (trackText!=null)
					{
						trackText.setText(trackLine);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText!=null)
					{
						trackText.setVisibility(View.GONE);
					}
				}
				TextView dateTextView=(TextView)findViewById(R.id.date_text);
				if ((dateStr!=null) && (dateStr.length()>0))
				{
					if (dateTextView!=null)
					{
						dateTextView.setText(dateStr);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView!=null)
					{
						dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionText=(TextView)findViewById(R.id.description_text);
				if (description==null)
				{
					description=getString(R.string.no_description);
				}
				if (descriptionText!=null)
				{
					descriptionText.setText(description);
				}
				String artists="";
				TextView artistHeader=(TextView)findViewById(R.id.artist_heading);
				View artistDivider=findViewById(R.id.artist_line);
				TextView artistText=(TextView)findViewById(R.id.artist_text);
				// artists is always empty at this point, so the artist heading, divider and text
				// are hidden.
				if (artists.length()>0)
				{
					if (artistHeader!=null)
					{
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistDivider!=null)
					{
						artistDivider.setVisibility(View.VISIBLE);
					}
					if (artistText!=null)
					{
						artistText.setText(artists);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeader!=null)
					{
						artistHeader.setVisibility(View.GONE);
					}
					if (artistDivider!=null)
					{
						artistDivider.setVisibility(View.GONE);
					}
					if (artistText!=null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				refreshStatus(item.uri);
				boolean isDownloading;
				// The download bar stays visible only while this file is actively downloading.
				isDownloading=(getCacheStatus(item.uri)==CacheItem.CacheStatus.DOWNLOADING);
				if (!isDownloading)
				{
					hideDownloadProgress();
				}
				restoreProgress(item.uri);
				// item.duration is in seconds. For example, 1800 gives a seek bar maximum of
				// 1800000 ms, matching the service positions.
				if (item.duration>0)
				{
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar()!=null)
					{
						seekBar.setMax(item.duration*1000);
					}
				}
				updateGotoTrackItem();
				updateMenuItems();
				// Runs last, so the service's live state overrides the stored position and status
				// set above.
				syncWithService();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AnalyticsUtils.getActivityName(this, analyticsId)).append(")");
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return(materialChecker.isParentReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array resource.
		return(getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// Returns false, so the base class does not apply its custom window colour.
		return(false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	protected boolean isDetailActivity()
	{
		// Marks this screen as a detail screen for AndromoActivity.
		return(true);
	}

}
