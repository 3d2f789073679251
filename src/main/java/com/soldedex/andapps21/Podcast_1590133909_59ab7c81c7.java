/*
 * Shows a podcast's episodes in a RecyclerView and drives their playback, downloading, sharing and
 * ringtone use through services. onCreate builds the playlist from resource arrays, or asks the
 * playlist manager service to load or expand it; the result arrives through
 * PlaylistManagerReceiver, which stores it in the shared playlist field, hands it to the audio
 * service and refreshes the adapter. onStart binds AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them.
 * CacheSyncTask reconciles each track's cache flags with storage and playback, and context menu
 * groups select the action for a row.
 */
package com.soldedex.andapps21;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity that lists the episodes of a podcast and controls their playback.
 */
public class Podcast_1590133909_59ab7c81c7
		extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.EpisodeClickListener,
			PlaylistAdapter.ContextMenuListener {

	/**
	 * The audio_main layout supplies the recycler, track_title, time_current and contentAdLayout
	 * views this class finds by id; onCreate uses the recycler straight away, so it must be
	 * present.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1590133909_59ab7c81c7_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int swatchTextColor) {
		// A swatch of -1 is skipped, so toolbarColor keeps whatever it held before; any other
		// value replaces it.
		if (swatch != -1) {
			toolbarColor = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes string array
		// resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static parentChecker, passing this activity and the "material" key.
		return parentChecker.isParentReachable(this, "material");
	}

	/**
	 * Shared by all four receivers registered in onStart and unregistered in onStop; it is set in
	 * onCreate, which runs before either.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private int toolbarColor;
	/**
	 * Holds the display rotation read at the end of onCreate; -1 means no display was returned, so
	 * nothing was read.
	 */
	private int displayRotation = -1;

	private int defaultForegroundColor = -536870913;
	private int defaultBackgroundColor = -536870913;

	/**
	 * These flags gate context menu groups 1, 2 and 3 in onContextItemSelected; while one is
	 * false, choosing its group does nothing but still returns true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;

	/**
	 * This is called when the overall Activity is created. If the Activity's
	 * UI was previously saved, the data it contains will be in <code>savedInstanceState</code>.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched here so receiver registration in onStart and unregistration in onStop have a
		// manager to use.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1590133909_59ab7c81c7_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView its own size does not change with adapter content, so data changes
		// need not remeasure it.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the analytics id as unset; it is filled once and later names the activity in
		// share text fallbacks.
		if (activityId == -1) {
			activityId = AnalyticsUtils.getActivityId(this);
		}

		// Cleared before state is restored; updateAdapter and the audio service connection read it
		// to decide whether to start track 0.
		autoPlayFirstPending = false;
		// Records whether a track info dialog was showing or being fetched before recreation; it
		// later picks the playlist age limit.
		boolean hadTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key string is used as it stands; onSaveInstanceState writes under the same key,
			// so both must change together.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			hadTrackInfo = showingTrackInfo;
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a track info fetch was in progress, which counts the same as a
			// showing dialog.
			if (trackInfoItem != null) {
				hadTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restored status text is pushed back into the track_title view, which also sets the
			// statusText field again.
			if (statusText != null) {
				setStatusText(statusText);
			}
			// refreshPending replays a refresh animation requested before the menu existed;
			// onCreateOptionsMenu starts it once the refresh item is found.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// When the manager is idle, this instance decides how to get the playlist; when it is
		// already loading or expanding, its broadcast will deliver the playlist and only the
		// refresh state is prepared here.
		if (!Podcast_1590133909_59ab7c81c7_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable
						= Playlist.isExpandable(this, R.array.Podcast_1590133909_59ab7c81c7_track_types,
								R.array.Podcast_1590133909_59ab7c81c7_track_files);
			// An expandable playlist is loaded from the saved json file by the manager service and
			// gets a refresh action; otherwise it is built synchronously from the arrays.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Worked values: a fresh start, or a recreation with no track info, gives 86400000
				// ms, which is 24 hours; recreating while the track info dialog showed or its item
				// was pending gives 0. The manager service applies the limit.
				final long maxAgeMillis
						= (!showingTrackInfo && !hadTrackInfo) ? 86400000L : 0;
				startPlaylistLoad(maxAgeMillis);
			} else {
				// not expandable; make the playlist from the static arrays.
				final Playlist.PlaylistBuilder builder
						= new Playlist.PlaylistBuilder(this);
				// This id is the same string expandPlaylist gives its builder, so playlists built
				// either way carry one id.
				builder.id = "Podcast_1590133909_59ab7c81c7/podcast_playlist_9";
				final Playlist.PlaylistBuilder resourceBuilder
						= builder.addTracks(this,
							R.array.Podcast_1590133909_59ab7c81c7_track_files,
							R.array.Podcast_1590133909_59ab7c81c7_track_titles,
							R.array.Podcast_1590133909_59ab7c81c7_track_descriptions,
							R.array.Podcast_1590133909_59ab7c81c7_track_types);
				// The modes match expandPlaylist: manual type, shuffle from getShuffleMode, repeat
				// off and the same item class name.
				resourceBuilder.playlistType = Playlist.PlaylistType.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7_Episode";
				playlist = resourceBuilder.build();
				// The adapter is created or updated right away because no manager broadcast will
				// arrive for a playlist built here.
				updateAdapter();
			}
		} else {
			// On recreation these values came from the bundle, so they are recomputed only on a
			// first start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast_1590133909_59ab7c81c7_track_types,
						R.array.Podcast_1590133909_59ab7c81c7_track_files);
				needRefreshAction  = playlistExpandable;
			}
			// If the menu is not inflated yet, startRefreshAnimation only sets refreshPending,
			// which onCreateOptionsMenu honours later.
			if (Podcast_1590133909_59ab7c81c7_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Set the hardware buttons to control the music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
		AdLoader.loadContentAd(this, adLayout);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// With no display returned, displayRotation keeps its initial -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Gives the shuffle mode used for new and reloaded playlists. The local starts as SEQUENTIAL,
	 * so that is the value returned; the playlist, service and default choices below apply only
	 * when it is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	private void startCacheSync() {
		// Only one sync runs at a time, so a running task is cancelled first; a new instance is
		// made on every call because an AsyncTask can execute only once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}
	
	/**
	 * Hands newPlaylist to the audio service while keeping the service's position. If the service
	 * holds a different playlist it returns early and the service keeps its own; otherwise the
	 * current index is carried over, the playback state copied and the playlist set. With no
	 * service playlist, newPlaylist is set without these checks.
	 */
	private void syncPlaylistWithService(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds the very same playlist as this activity, the
				// index needs no mapping and only the playback state is copied.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept only if the item there is still the item the
					// service reports as current; otherwise that item is searched in newPlaylist,
					// first as an item, then by uri, leaving -1 if absent.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						final AudioItem currentServiceAudioItem = audioService.getCurrentItem();
						if (currentServiceAudioItem != null) {
							// For example, if the playing episode sits at index 3 in the service's
							// playlist but at 4 in newPlaylist, indexOf or indexOfUri returns 4
							// and that becomes the current index.
							currentIndex = newPlaylist.indexOf(currentServiceAudioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentServiceAudioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one newPlaylist rejects, leaves newPlaylist's current
					// index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Player type 2 is the value this class sends with its play requests and sets on each
			// hand-over to the service.
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist and cache snapshot,
	 * then restores the saved scroll position and, once a playlist and the audio service both
	 * exist, runs any pending autoplay.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		
		// The first adapter gets this activity as its listeners, the current playlist and the
		// cache service, which is null if that service has not connected yet; its connection
		// supplies it later through setCacheSnapshot.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter newPlaylistAdapter
					= new PlaylistAdapter(this,
							this,
							this,
							playlist,
							audioCacheService,
							R.layout.podcast_list_row_podcast_1590133909_59ab7c81c7);
			recyclerView.setAdapter(newPlaylistAdapter);

		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					playlistAdapter.setCacheSnapshot(audioCacheService);
				}
			}
		}

		// Runs after each playlist change, so a reload or expand scrolls back to the position
		// saved in onPause or before the refresh.
		restoreListPosition();

		// Without a service the autoplay fields stay set, and onServiceConnected repeats this
		// check once the binding completes.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean playingHere
						= playlist.isSamePlaylist(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or paused on another playlist.
				// Example: AutoPlayTrack 2 while another podcast is paused plays track 2 here;
				// while this podcast is paused nothing starts. Either way the request is consumed.
				if ((audioService.isStopped()) || (audioService.isPaused() && !playingHere)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirstPending) {
					return;
				}
				final boolean playingHere
						= playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || (audioService.isPaused() && !playingHere)) {
					playTrack(0);
				}
			}
			// Reached only after an autoplay decision was made, so the first-track request is not
			// tried again.
			autoPlayFirstPending = false;
		}
	}

	/**
	 * Set in onCreate; the receivers and handlers call getAdapter on it, so they rely on onCreate
	 * having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Scrolls to the index saved under "listIndex" in this activity's own preferences, or to 0
	 * when none was saved.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, with the playlist's
	 * playback state name and current index. commit writes synchronously, so the values are stored
	 * before this returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Request code for the system write settings screen, checked in onActivityResult; it stays
	 * apart from the ringtone codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * cacheBinding is set when bindService is called and cacheBound when the connection arrives;
	 * onStart binds only when both are false and onStop clears both, so at most one binding is
	 * open.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * volatile because CacheSyncTask reads it on a background thread while onStop may set it to
	 * null on the main thread.
	 */
	private volatile AudioCacheService audioCacheService;
	/**
	 * Connection for the cache service. On connect it makes audio_cache.dat the current file,
	 * preloads this podcast's own cache file, shares the service with the adapter and starts a
	 * cache sync.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// get a direct reference to the service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Podcast_1590133909_59ab7c81c7_cache.dat");

			// The audio service is marked active only when it already holds this podcast's
			// playlist.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheSnapshot(audioCacheService);
			}
			
			// A sync starts here because statuses can be checked only once the cache service
			// exists; the LOADED broadcast starts another after the preloaded file arrives.
			startCacheSync();
		}
		// This is called when the connection with the Service has been
		// unexpectedly disconnected.
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag and the snapshot are reset; the adapter gets null so rows stop
			// reading cache state.
			cacheBound = false;
			cacheSnapshot = null;
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setCacheSnapshot(cacheSnapshot);
			}
		}
	};

	/**
	 * Brings the cache status of the playlist's tracks in line with the files
	 * on storage and with the state of the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		public CacheSyncTask() {
			
		}
		
		@Override
		protected final Boolean doInBackground(final Void... params) {
			// Becomes true whenever an item's flag or status is written, and onPostExecute then
			// refreshes the list.
			boolean updateAdapter = false;
			// A local copy is taken so the loop keeps one service object even if onStop sets the
			// field to null meanwhile.
			final AudioCacheService audioCacheService = Podcast_1590133909_59ab7c81c7.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				// Storage state is read once per run rather than per track.
				final boolean storageAvailable = StorageUtils.isStorageAvailable();
				final boolean storageWritable = StorageUtils.isStorageWritable();

				// With the audio service bound, statuses are also reconciled with playback;
				// without it, only downloaded files are checked.
				if (audioService != null) {
					final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					// When this playlist is not the one playing, comparisons use
					// AudioItem.empty(), and the current-track marks after the cache checks are
					// skipped because playingThis is false.
					final AudioItem currentAudioItem
							= playingThis ? audioService.getCurrentItem() : AudioItem.empty();

					final int fileCount = playlist.size();
					// The loop stops early once the task is cancelled, as startCacheSync and
					// onStop do.
					for (int i = 0; i < fileCount && !isCancelled(); ++i) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						final String trackKey = audioItem.uri;
						final boolean isCurrentTrack
								= audioItem.isSameItem(currentAudioItem);
						if (audioCacheService.containsItem(trackKey)) {
							// it's in the cache.

							final CacheItem cacheItem = audioCacheService.getCacheItem(trackKey);
							// A cached entry counts only when storage is available and the
							// file exists at its cache path. Otherwise the cached flag is cleared.
							if (cacheItem.retained) {
								final boolean exists
										= (storageAvailable && hasLocalCopy(audioCacheService, cacheItem.fileName));
								// A retained entry whose file is gone, or whose storage is
								// unavailable, loses its retained flag.
								if (!exists) {
									audioCacheService.setItemRetained(trackKey, false);
									updateAdapter = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								final boolean exists
										= (storageAvailable && hasLocalCopy(audioCacheService, cacheItem.fileName));
								if (exists) {
									audioCacheService.setItemRetained(trackKey, true);
								} else {
									audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.NONE);
								}
								updateAdapter = true;
							}

							final CacheItem.CacheStatus status
									= cacheItem.status;
							// The else branch runs only with storage writable and the
							// entry QUEUED. The download is asked for again, except for live
							// streams and items that cannot be downloaded.
							if (!storageWritable
									|| status != CacheItem.CacheStatus.QUEUED) {
								// not currently waiting to download
								if (status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING) {
									// Example: an episode left marked STREAMING while the service
									// now plays another track, or another playlist, is set to
									// STOPPED.
									if (!playingThis || !isCurrentTrack) {
										// not playing here any more; mark it stopped.
										audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.STOPPED);
										updateAdapter = true;
									}
								}
							} else {
								 // Only remote items that are not live streams are queued again,
								 // without autoplay.
								 if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
									 audioCacheService.downloadAudio(audioItem.uri,
										 false);
								 }
							}
						}

						// The current track's status is set from the service even if it was not
						// found in the cache above; a current track that is neither playing nor
						// paused keeps its status.
						if (playingThis && isCurrentTrack) {
							// this is the one that is playing, so make sure
							// it's marked as such.
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.STREAMING);
								} else {
									audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.PLAYING);
								}
								updateAdapter = true;
							} else if (audioService.isPaused()) {
								audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.PAUSED);
								updateAdapter = true;
							}
						}
					}
				} else {
					final int fileCount = playlist.size();
					for (int i = 0; i < fileCount && !isCancelled(); ++i) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						final String trackKey = audioItem.uri;
						if (audioCacheService.containsItem(trackKey)) {
							// it's in the cache.

							final CacheItem cacheItem = audioCacheService.getCacheItem(trackKey);
							if (cacheItem.retained) {
								final boolean exists
										= (storageAvailable && hasLocalCopy(audioCacheService, cacheItem.fileName));
								if (exists) {
									// A retained entry whose file still exists needs no change, so
									// it is skipped without marking a refresh.
									continue;
								}
								audioCacheService.setItemRetained(trackKey, false);
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								final boolean exists
										= (storageAvailable && hasLocalCopy(audioCacheService, cacheItem.fileName));
								if (exists) {
									audioCacheService.setItemRetained(trackKey, true);
								} else {
									audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.NONE);
								}
							} else {
								continue;
							}
							updateAdapter = true;
						}
					}
				}
			} else if (playlist != null) {
				final AudioCacheService cacheService = audioCacheService;
			}
			
			return updateAdapter;
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean updateAdapter) {
			// Runs on the main thread; the list is refreshed only for an uncancelled run that
			// changed something.
			if (!isCancelled() && updateAdapter && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * The name passed in is a cache file name, mapped to a path by the cache service and checked
	 * for existence; a null service or a null or empty name gives false.
	 */
	private boolean hasLocalCopy(final AudioCacheService cacheService, final String uri) {
		boolean isLocal = false;
		if (cacheService != null && uri != null && uri.length() > 0) {
			final String fileName = cacheService.getLocalPath(uri);
			isLocal = (new File(fileName)).exists();
		}
		return isLocal;
	}
	
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Receives events from the AudioCacheService and updates the display as required.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Each cache broadcast is matched by its action string; the filter in onStart lists
			// the same seven actions.
			final String action = intent.getAction();
			if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String changedTrackKey = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (changedTrackKey != null && changedTrackKey.length() > 0
						&& Podcast_1590133909_59ab7c81c7.this.playlist != null) {
					Podcast_1590133909_59ab7c81c7.this.playlist.indexOfUri(changedTrackKey);
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
				final String changedTrackKey = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (changedTrackKey != null && changedTrackKey.length() > 0
						&& Podcast_1590133909_59ab7c81c7.this.playlist != null) {
					// The toast appears only when the deleted uri belongs to this podcast's
					// playlist.
					if (Podcast_1590133909_59ab7c81c7.this.playlist.indexOfUri(changedTrackKey) != -1) {
						Toast.makeText(Podcast_1590133909_59ab7c81c7.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
				 
			}  else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
				final String cacheFileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				// Only the two cache files this activity makes current and preloads trigger a new
				// sync and a list refresh.
				if (cacheFileName != null
						&& (cacheFileName.equals("audio_cache.dat")
							|| cacheFileName.equals("Podcast_1590133909_59ab7c81c7_cache.dat"))) {
					startCacheSync();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
				
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage
						= intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				// A null or empty error message shows no toast.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1590133909_59ab7c81c7.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives events from the AudioService and updates the display as required.
	 * To do this, it listens for all AudioService's local broadcasts.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every audio service broadcast is dropped unless the service currently holds this
			// podcast's playlist, so another podcast's playback does not change this screen.
			final boolean isOurPlaylist = serviceHoldsThisPlaylist();
			if (!isOurPlaylist) {
				// this isn't a broadcast from our playlist. ignore.
				return;
			}
			if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString
						= intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
				final int playerType
						= intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);

				// The state and player type extras are read, but only a full list refresh follows,
				// which redraws each row's status.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates reach the screen only while a seek bar is held; onStop drops
				// it.
				if (seekBar != null) {
					final int progressPos
							= intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progressPos);
					final String timeString
							= TimeFormatter.formatMilliseconds(progressPos);
					setCurrentTimeText(timeString);
				}
			} else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
			} else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
				 final String errorMessage
						= intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				// Errors go through setStatusText, so they are also kept in statusText and saved
				// with the instance state.
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives events from the SetRingtoneService.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action)) {
				 
			} else if ("com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action)) {
				 
			}
		}
	}
	/**
	 * Receives events from the Playlist Manager and updates the display
	 * as required.
	 */
	 private PlaylistManagerReceiver playlistManagerReceiver;
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			// Handles the playlist the manager loaded from the saved json file.
			if ("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced because it compares the service's playlist
				// with the old one: true when the service has none or holds this podcast.
				final boolean serviceShouldBeUpdated
						= audioService != null
							&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The manager passes the playlist through its static current playlist rather than
				// the intent, so it is read from there.
				final Playlist newPlaylist = Podcast_1590133909_59ab7c81c7_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The new playlist goes to the service first, then the list is redrawn, then
					// the manager is asked to save it.
					syncPlaylistWithService(playlist);
	
					updateAdapter();

					savePlaylist();

					if (serviceShouldBeUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Invalidating the menu re-runs onPrepareOptionsMenu, which shows
					// goto_current_track only when the service plays this playlist.
					supportInvalidateOptionsMenu();
				}
			} else if ("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist was loaded, it is rebuilt from the resource arrays by
				// expanding.
				expandPlaylist();
			} else if ("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load except no save request, since expandPlaylist already asked
				// the manager to save after expanding; the refresh animation stops afterwards.
				final boolean serviceShouldBeUpdated
						= audioService != null
							&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				 
				final Playlist newPlaylist = Podcast_1590133909_59ab7c81c7_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
	
					updateAdapter();
					
					if (serviceShouldBeUpdated) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
					
					// Only a failed expand is handled here, by ending the refresh animation; other
					// statuses are ignored.
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
					
					default: break;
					}
				}
			}
		}
	}

	/**
	 * The playlist this screen shows; the adapter, the audio service and the manager's static
	 * current playlist may hold the same instance, so changes to its index or modes are seen by
	 * them.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;

	/**
	 * Replaced from PodcastPreferences on each onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private String statusText;

	int activityId = -1;

	/**
	 * A pending ringtone request: the action code 1, 2 or 3 and the track index, with -1 for none.
	 * They outlast the trips to the settings screen and the permission dialog and are cleared when
	 * the request ends.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private boolean autoPlayFirstPending;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when the playlist comes from the manager service rather than static arrays; it controls
	 * saving in onStop, reloading in onRestart and, through needRefreshAction, the refresh item.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks the playlist manager to save the current playlist to its file.
	 */
	private void savePlaylist() {
		// The manager reads the playlist from its static current playlist, so that is set before
		// the service starts; the file name matches the one used for loading.
		final Intent intent = new Intent("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast_1590133909_59ab7c81c7_PlaylistManager.class);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
				"Podcast_1590133909_59ab7c81c7_playlist.json");
		Podcast_1590133909_59ab7c81c7_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	
	private TextView trackTitleView;

	/**
	 * Index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset once
	 * used.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;
	/**
	 * Track info dialog content, filled by setTrackInfo and saved and restored with the instance
	 * state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set while the progress dialog's task runs and cleared when
	 * results are shown or the fetch is cancelled.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
	/**
	 * isNewUrl compares live stream uris with it; a uri equal to it is shown without fetching
	 * stream metadata.
	 */
	volatile String lastBadUrl;

	/**
	 * Same binding protocol as the cache flags: serviceBinding at bindService, serviceBound on
	 * connect, both cleared in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder on connect and set to null in onDestroy; most callers check it before
	 * use.
	 */
	private AudioService audioService;
	
	/**
	 * Wraps createPlayIntent in a service PendingIntent. The caller's requestCode keeps it
	 * distinct, since the system matches PendingIntents that differ only in extras to one existing
	 * intent.
	 */
	static PendingIntent createPlayPendingIntent(final Context context,
			final Playlist playlist, final int trackIndex,
			final String title, final int requestCode) {

		final Intent intent
				= createPlayIntent(context,
					playlist, trackIndex, title);
		final PendingIntent pendingIntent
				= PendingIntent.getService(context, requestCode, intent, 0);
		
		return pendingIntent;
	}
	
	/**
	 * Builds the PLAY request for the audio service: track index, player type 2, the playlist id
	 * when a playlist is given, the manager prefix and a non-empty title. It also attaches a
	 * pending LOAD intent for the saved json playlist as PLAYLIST_LOAD_INTENT.
	 */
	private static Intent createPlayIntent(final Context context,
			final Playlist playlist, final int trackIndex,
			final String title) {

		final Intent intent
				= new Intent("com.soldedex.andapps21.audio.action.PLAY",
						null,
						context,
						AudioService.class);

		intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
		final int playerType = 2;
		intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", playerType);
		if (playlist != null) {
			intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1590133909_59ab7c81c7_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.soldedex.andapps21.extra.TITLE", title);
		}

		final Intent loadIntent
				= Podcast_1590133909_59ab7c81c7_PlaylistManager.newLoadIntent(context,
					"Podcast_1590133909_59ab7c81c7_playlist.json");
		final PendingIntent pendingLoadIntent
				= PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
		intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return intent;
	}

	private static String buildEventName() {
		// "Podcast" lowercased gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public final void onEpisodeClick(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		final Intent intent = new Intent(this, Podcast_1590133909_59ab7c81c7_Episode.class);
		// CLEAR_TOP closes any activities above an existing episode activity in the task instead
		// of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1590133909_59ab7c81c7_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
	}


	@Override
	public void onClick(final View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				 // Play first makes this playlist the service's playlist, then starts its current
				 // index, or 0 without a playlist.
				 audioService.setPlaylist(playlist);
				 audioService.playerType = 2;
				 final Intent intent
						= new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				 intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX",
					 playlist != null ? playlist.getCurrentIndex() : 0);
				final int playerType = 2;
				intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", playerType);
				startService(intent);
				final String eventName = buildEventName();
				final String eventValue = getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent
						= new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				 final Intent intent
						= new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			final boolean isOurs = serviceHoldsThisPlaylist();
			if (isOurs) {
				final Intent intent
						= new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			final boolean isOurs = serviceHoldsThisPlaylist();
			if (isOurs) {
				final Intent intent
						= new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				final String message = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				final String message = getString(R.string.audio_shuffle_is_off);
			}
			
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or null mode
			// counts as OFF, so the first tap then gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				// message is declared in this case and reassigned in the later ones; Java scopes
				// it to the whole switch body, so each case must assign it before use.
				String message = getString(R.string.repeating_current_song);
				setRepeatMode(repeatMode, message);
				break;
			case ONE_TRACK:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(repeatMode, message);
				break;
			case ALL_TRACKS:
				repeatMode = Playlist.RepeatMode.OFF;
				message = getString(R.string.repeat_is_off);
				setRepeatMode(repeatMode, message);
				break;
			}

		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			final PlaylistStatus playlistStatus
					= Podcast_1590133909_59ab7c81c7_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// get the current play mode.
		playMode = PodcastPreferences.getPlayMode(this);

		// serviceBinding is set before bindService so a second onStart before the connection
		// arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent audioServiceIntent
					= new Intent("com.soldedex.andapps21.audio.action.START",
					null, this, AudioService.class);
			final int playerType = 2;
			audioServiceIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", playerType);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			final Intent cacheServiceIntent
					= new Intent("com.soldedex.andapps21.AudioCache.action.START",
							null,
							getApplicationContext(),
							AudioCacheService.class);
			// The cache service is also started, so its lifetime is not tied only to this binding;
			// BIND_IMPORTANT marks it as important to this client while bound.
			startService(cacheServiceIntent);
			bindService(cacheServiceIntent, cacheServiceConnection,
					Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Podcast_1590133909_59ab7c81c7_cache.dat");
		}
		
		// the receivers registered here are unregistered again in onStop().
		if (audioCacheReceiver == null) {
			final IntentFilter audioCacheFilter
					= new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
			audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
			audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
			audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
			audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
			audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
			audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
			audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter
					= new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter
					= new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter
					= new IntentFilter("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	  @Override
	  public void onStop() {
	      super.onStop();
	      
	      if (playlistExpandable) {
	    	  // Skipped while the manager is already saving, or expanding with the
	    	  // save-after-expanding flag that expandPlaylist sets.
	    	  if (!Podcast_1590133909_59ab7c81c7_PlaylistManager.isSavingOrExpanding(this)) {
	    		  savePlaylist();
	    	  }
	      }
	      
	      if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}
		
			// Unbind from the service
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (playlistAdapter != null) {
			// The adapter drops the cache snapshot before the service reference is cleared below.
			playlistAdapter.setCacheSnapshot(null);
		}
		// ask the cache service to save its cache.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}

		// unregister any local broadcast receivers that may have been registered.
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// These views are found again lazily; a null seekBar also stops progressRunnable and
		// position updates.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	  }

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so restoreListPosition can scroll back after a restart or playlist
		// change.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Records the pending ringtone request, then asks the user to allow writing system settings.
	 * OK opens the system screen for this package with REQUEST_WRITE_SETTINGS and onActivityResult
	 * continues; the other button, or cancelling the dialog, clears the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		final String permissionRequest
				= getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionRequest,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch(id) {
							case DialogInterface.BUTTON_POSITIVE: {
								final Intent intent
										= new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.soldedex.andapps21"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

								break;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}

							default: {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * Continues a ringtone request once settings may be written; codes map 1 to ringtone, 2 to
	 * notification and 3 to alarm. With external storage write permission it sets the sound now;
	 * otherwise it asks for the permission, with a rationale dialog first when Android suggests
	 * one, and onRequestPermissionsResult finishes it.
	 */
	private void checkRingtonePermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		final int permissionCheck
				= ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// Any other code sets nothing but still clears the pending request.
			switch (requestCode) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		} else {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String permissionRequest
						= getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionRequest,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch(id) {
								case DialogInterface.BUTTON_POSITIVE: {
									// The request uses the stored permissionRequestCode, equal to
									// requestCode here, so onRequestPermissionsResult sees the
									// same 1, 2 or 3.
									ActivityCompat
											.requestPermissions(Podcast_1590133909_59ab7c81c7.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE,
												},
												permissionRequestCode);
									break;
								}
			
								case DialogInterface.BUTTON_NEGATIVE: {
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
			
								default: {
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat
						.requestPermissions(this,
							new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE,
							},
							requestCode);
			}
		}
	}

	/**
	 * Handles the selection of an item in an episode's context menu.
	 *
	 * @param item the item
	 * @return true, if handled
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The context menu encodes the track index as the item id and the action as the group id;
		// onCreateContextMenu adds items the same way. -1 falls through to super.
		final int trackIndex = item.getItemId();
		// Example: choosing download on row 5 arrives as group 12 with item id 5.
		if (trackIndex != -1) {
			boolean logEvent = false;
			Intent intent = null;
	        switch (item.getGroupId()) {
	        case 1:
	        	// Ringtone, notification and alarm first need permission to write settings, then
	        	// storage permission; either step may pass through a dialog before setRingtone
	        	// runs.
	        	if (ringtoneEnabled) {
		        	if (canWriteSettings()) {
		        		checkRingtonePermission(1, trackIndex);
		        	} else {
		        		requestWriteSettingsPermission(1, trackIndex);
		        	}
	        	}
	        	break;

	        case 2:
	        	if (notificationSoundEnabled) {
		        	if (canWriteSettings()) {
		        		checkRingtonePermission(2, trackIndex);
		        	} else {
		        		requestWriteSettingsPermission(2, trackIndex);
		        	}
	        	}
	        	break;

	        case 3:
	        	if (alarmSoundEnabled) {
		        	if (canWriteSettings()) {
		        		checkRingtonePermission(3, trackIndex);
		        	} else {
		        		requestWriteSettingsPermission(3, trackIndex);
		        	}
	        	}
	        	break;

	        case 4:
	        	// Share sends the track's listening text, or a generic one naming this activity,
	        	// as plain text to an app that accepts ACTION_SEND.
	        	if (shareEnabled) {
		    		if (playlist != null) {
		    			final AudioItem audioItem = playlist.getItem(trackIndex);
		    			if (audioItem != null) {
		    				String listeningText
									= getListeningToText(audioItem);
		    				if (listeningText.length() == 0) {
		    					final String activityName = AnalyticsUtils.getActivityName(this, activityId);
		    					listeningText = getString(R.string.listening_to, activityName);
		    				}
			  				intent   = new Intent(Intent.ACTION_SEND);
			  				intent.setType("text/plain");
			  				intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
		    			} else {
		    				Toast.makeText(this, getText(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
		    			}
		    		} else {
		    			Toast.makeText(this, getText(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
		    		}
		    		if (intent != null) {
		    			startActivity(intent);
		    		}
	        	}
	    		break;
	 	
	        case 11: {
	        	// download and play
				if (playlist == null) {
					break;
				}
				final AudioItem audioItem = playlist.getItem(trackIndex);
				// Only remote items that are not live streams can be downloaded; others leave the
				// menu with nothing done.
				if (audioItem == null || !audioItem.isRemote() || audioItem.trackType.isLiveStream()) {
					break;
				}
				// A fresh request id keeps this play PendingIntent apart from ones made for other
				// tracks.
				final int requestId  = IdGenerator.nextId();
				final PendingIntent pendingIntent
						= createPlayPendingIntent(this, playlist, trackIndex,
								audioItem.title, requestId);
				if (pendingIntent == null) {
					Toast.makeText(this, getText(R.string.error_unable_to_start_audio_service), Toast.LENGTH_LONG).show();
				} else {
					// A bound cache service gets the uri and play intent through startDownload;
					// otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the same play
					// intent to the service.
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
					} else {
						intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
						intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT",
								pendingIntent);
						startService(intent);
					}
					logEvent = true;
				}
				break;
			}

	        case 12: {
	        	// download
	        	if (playlist == null) {
	        		break;
	        	}
	        	final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null || !audioItem.isRemote() || audioItem.trackType.isLiveStream()) {
					break;
				}
				// Same as above without autoplay or a play intent.
				if (audioCacheService != null) {
					audioCacheService.downloadAudio(audioItem.uri, false);
				} else {
					intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					intent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
							audioItem.uri);
					intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}

	        case 13: {
	        	// cancel download
	        	if (playlist == null || audioCacheService == null) {
	        		break;
	        	}
	        	final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}

	        case 14: {
	        	// stream
	        	playTrack(trackIndex);
	        	logEvent = true;
	        	break;
	        }

	        case 15: {
	        	// play
	        	playTrack(trackIndex);
	        	logEvent = true;
	        	break;
	        }

	        case 16: {
	        	// pause
				if (audioService != null && playlist != null) {
					final boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingHere && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
	        	break;
	        }

	        case 17: {
	        	// stop
				if (audioService != null && playlist != null) {
					final boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingHere && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
	        	break;
			}

	        case 18: {
	        	// rewind
	        	boolean changed = false;
				if (audioService != null && playlist != null) {
					final boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingHere && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						// For the current track the service seeks to 0; in either branch the
						// item's cache priority is set to 0 and the rows are redrawn.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
	        	break;
			}

	        case 19: {
	        	// delete
	        	if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletion goes through the bound service or, when unbound, a DELETE
							// intent; the DELETED broadcast then raises the toast in
							// AudioCacheServiceReceiver.
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
	        	break;
			}

	        case 6: {
	        	// track info
	        	if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Only the item is stored; the fetch starts in onPrepareDialog when the
						// progress dialog is shown.
						trackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
	        	break;
			}


	        default:
	        	// Groups not listed here are left to the superclass.
	        	return super.onContextItemSelected(item);
	        }

	        if (logEvent) {
				final String eventName = buildEventName();
				final String eventValue = getActivityTitleForAnalytics();
	        }
	        return true;
	    }

		return super.onContextItemSelected(item);
	}

	/**
	 * Static, so shared by every instance; it gates the download and download-and-play entries in
	 * onCreateContextMenu.
	 */
	private static boolean downloadOptionsEnabled = true;
	
	/**
	 * Builds the share line. For example, title "Ep 1", artist "A" and album "B" give "Ep 1 (A, B)
	 * <uri>"; a year adds its formatted date. Everything is wrapped in R.string.listening_to. With
	 * no title only the uri is used, and with neither the result is empty.
	 */
	private String getListeningToText(final AudioItem audioItem) {
		String trackString = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean haveArtist
						= (artist != null && artist.length() > 0);
				final boolean haveAlbum
						= (album != null && album.length() > 0);
				final boolean haveYear
						= (year != null && year.length() > 0);
				// Example with album "B" and a year only: "Ep 1 (B, <date>)"; with only a year,
				// the date stands alone inside the brackets.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							final Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							final Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this,
								date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveYear) {
						final Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				// title is non-empty here, so a single space separates it from the uri.
				trackString = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			} else {
				final String trackName = audioItem.uri;
				if (trackName != null && trackName.length() > 0) {
					trackString = audioItem.uri;
				}
			}
		}

		// An empty result is returned unwrapped, which the share paths take as the cue to use the
		// activity name instead.
		return trackString.length() > 0 ? getString(R.string.listening_to, trackString) : trackString;
	}

	private static boolean isExternalStorageMounted() {
		// MEDIA_MOUNTED means external storage is present and mounted for reading and writing.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// From Android 6.0 (M) the user must allow system settings writes at run time; below that
		// there is no check here and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Reports telephony unless the device's phone type is NONE; a missing TelephonyManager counts
	 * as having telephony. Example: a Wi-Fi tablet with PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager
				= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null)
				|| (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Checks in order mounted storage, a valid track, that it is not a live stream and, for
	 * ringtones only, telephony; each failure shows its own toast. Then SetRingtoneService gets
	 * the item, the playlist folder and the type, and reports back by local broadcasts that
	 * SetRingtoneReceiver listens for.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem audioItem;
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {
				if (audioItem.trackType.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
					return;
				}
				final Intent intent
						= new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, getText(R.string.error_could_not_get_selected_item).toString(), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getText(R.string.error_no_playlist).toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws, so callers
	 * pass only those three.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
	 	
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Handles the selection of an options menu item.
	 *
	 * @param item the item
	 * @return true, if handled
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	   boolean handled = true;
		Intent intent = null;
	    // Items that set intent are launched once after the switch; handled false hands the item
	    // to the superclass.
	    switch (item.getItemId()) {

	    case R.id.goto_current_track: {
	    	if (playlist != null && audioService != null) {
		    	final boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
			 	final int currentTrack = playlist.getCurrentIndex();
			 	// Leaves the switch with intent set when the service plays this playlist and a
			 	// track is current; otherwise the toast below runs.
			 	if (playingHere && currentTrack != -1) {
					intent = new Intent(this, Podcast_1590133909_59ab7c81c7_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast_1590133909_59ab7c81c7_PlaylistManager.setCurrentPlaylist(playlist);
					break;
			 	}
	    	}
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}

		case R.id.preferences: {
	  		intent = new Intent(this, PodcastPreferences.class);
	  		break;
	  	}

		case R.id.refresh: {
			// The scroll position is saved first so the rebuilt list can return to it.
			saveListPosition();
			expandPlaylist();
			final String eventName = buildEventName();
			final String eventValue = getActivityTitleForAnalytics();

			break;
		}

	// The shuffle entries are not consumed here and pass on to the superclass.
	case R.id.shuffle_mode_off: {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		handled = false;
		break;
	}

	case R.id.shuffle_mode_on: {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		handled = false;
		break;
	}

	case R.id.repeat_mode_off: {
		// Repeat entries apply without a toast; with no playlist they fall to the superclass.
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.OFF, null);
		} else {
			handled = false;
		}
		break;
	}

	case R.id.repeat_mode_single: {
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
		} else {
			handled = false;
		}
		break;
	}

	case R.id.repeat_mode_all: {
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
		} else {
			handled = false;
		}
		break;
	}

	case R.id.share: {
	  		String shareSubject = null;
			 String listeningText = "";
			 // Example: with an active service showing "Ep 3" and playing uri u, the text is
			 // listening_to("Ep 3"), a space, then u. A now-playing text equal to no_track is not
			 // used, though the uri still is.
			 if (audioService != null && audioService.isActive()) {
				 final String nowPlayingText = audioService.getNowPlayingText();
				 if (nowPlayingText != null && nowPlayingText.length() > 0
						 && !nowPlayingText.equals(getString(R.string.no_track))) {
					 shareSubject = nowPlayingText;
					 listeningText = getString(R.string.listening_to, shareSubject);
				 }
				 final AudioItem audioItem = audioService.getCurrentItem();
				 if (audioItem != null) {
					 if (listeningText.length() > 0) {
						 listeningText += " ";
					 }
					 listeningText += audioItem.uri;
				 }
			 } else {
		  		// we just have the currently selected item
		  		if (playlist != null && playlist.getCurrentIndex() != -1) {
		  			listeningText = getListeningToText(playlist.getCurrentItem());
		  		}
			 }
			 // If nothing was found, the text names this activity.
			 if (listeningText.length() == 0) {
				 shareSubject = AnalyticsUtils.getActivityName(this, activityId);
		  		 listeningText = getString(R.string.listening_to, shareSubject);
			 }
	  		 final Intent shareIntent = new Intent(Intent.ACTION_SEND);
	  		 shareIntent.setType("text/plain");
	  		 shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
	  		 startActivity(shareIntent);
	    	   break;
	  	}

		case R.id.stop: {
			if (audioService != null) {
				 startService(new Intent(audioService.getStopAction(),
						 null, this, audioService.getClass()));
			}
			break;
		}

		default:
			handled = false;
			break;
		}

		if (intent != null) {
			startActivity(intent);
		}

		// Unhandled items, including the shuffle ones, go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		 // The share item is pinned to the toolbar with its icon while shareMenuVisible; otherwise
		 // it is removed.
		 if (shareMenuVisible) {
			final MenuItem shareMenuItem
					= menu.findItem(R.id.share);
			 if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			 }
		 } else {
			menu.removeItem(R.id.share);
		 }
		
		// refreshMenuItem is kept for the refresh animation, and a refreshPending flag set before
		// the menu existed starts it now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Null while the menu has no refresh item; the animation helpers then record the request in
	 * refreshPending.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefreshAction;

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it. The
	 * playlist built here without tracks carries only the id, type, modes and item class name to
	 * the manager through its static current playlist.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.action.EXPAND",
							null,
							getApplicationContext(),
							Podcast_1590133909_59ab7c81c7_PlaylistManager.class);

		final Playlist.PlaylistBuilder builder
				= new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1590133909_59ab7c81c7/podcast_playlist_9";
		builder.playlistType = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7_Episode";

		Playlist tempPlaylist = builder.build();

		 Podcast_1590133909_59ab7c81c7_PlaylistManager.setCurrentPlaylist(tempPlaylist);

		// the resources that contain the tracks, titles, descriptions and types
		// of the playlist entries.
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast_1590133909_59ab7c81c7_track_files);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast_1590133909_59ab7c81c7_track_titles);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast_1590133909_59ab7c81c7_track_descriptions);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast_1590133909_59ab7c81c7_track_types);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
				"Podcast_1590133909_59ab7c81c7_playlist.json");

		// save to file after expanding.
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}


	/**
	 * shareEnabled controls the context menu share entry, shareMenuVisible the toolbar share item.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping this instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}

  /**
   * Saves the state of the track info dialog and the list.
   *
   * @param outState the out state
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
	 super.onSaveInstanceState(outState);
	 if (trackInfoItem != null) {
		outState.putParcelable("GettingTrackInfo", trackInfoItem);
	 }
	 // Each key written here matches one read in onCreate; renaming one side alone loses that
	 // value.
	 outState.putString("LastBad7Html", lastBadUrl);
	 outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	 // The scroll offset is saved only while the dialog shows; otherwise onCreate reads the
	 // default 0.
	 if (showingTrackInfo && trackInfoView != null) {
		// dialog is showing, so save the scroll position.
		 View scrollView = trackInfoView.findViewById(R.id.scrollview);
		 if (scrollView != null) {
		 	trackInfoScrollY =  scrollView.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		 }
	}
	 outState.putString("TrackInfoTitle", trackInfoTitle);
	 outState.putString("TrackInfoAlbum", trackInfoAlbum);
	 outState.putString("TrackInfoArtist", trackInfoArtist);
	 outState.putString("TrackInfoYear", trackInfoYear);
	 outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	 outState.putString("TrackInfoDescription", trackInfoDescription);
	 outState.putBoolean("StartProgressWhenActionReady", refreshPending);
	 outState.putBoolean("NeedRefreshAction", needRefreshAction);
	 outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	 outState.putString("StatusText", statusText);
  }

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Shows goto_current_track under the same test onOptionsItemSelected uses before opening
		// the current episode.
		final MenuItem currentMenuItem
				= menu.findItem(R.id.goto_current_track);
		if (currentMenuItem != null) {
			boolean canMenuItemBeSelected = false;
			if (playlist != null && audioService != null) {
				 boolean playingHere = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				if (playingHere && currentTrack != -1) {
					canMenuItemBeSelected = true;
				}
			}
			currentMenuItem.setVisible(canMenuItemBeSelected);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Continues a ringtone request once the user has returned from the
	 * write settings screen.
	 *
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param intent the intent
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		// Continues only if settings are now writable and a request is pending; otherwise the
		// request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					checkRingtonePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * One listener serves both buttons and tells them apart by button id; cancelling the dialog
	 * goes to cancelListener.
	 */
	private void showPermissionDialog(final String rationale,
			final DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder alertDialogBuilder
				= new AlertDialog.Builder(
			this
		)
			.setMessage(rationale)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}


	/**
	 * From RequestPermissionsResultCallback.
	 *
	 * @param requestCode the request code
	 * @param permissions the permissions
	 * @param grantResults the grant results
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
				final String[] permissions, final int[] grantResults) {
		// Codes 1, 2 and 3 come from checkRingtonePermission; the sound is set for the stored
		// track only when the first result is a grant.
		switch (requestCode) {
		
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}

		// The pending request ends here whatever the outcome, unknown codes included.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Connection for the audio service; it settles which playlist the service and this screen
	 * share, starts a cache sync and runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		/**
		 * On service connected.
		 *
		 * @param className the class name
		 * @param service the service
		 */
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
			// get a direct reference to the service.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			
			// A service with no playlist or an empty one takes this one; one holding the same
			// podcast keeps its instance, which this screen adopts so both share index and state;
			// a different playlist is left untouched.
			if (playlist != null && audioService != null) {
				 Playlist existingPlaylist = audioService.getPlaylist();
				 if (existingPlaylist == null || existingPlaylist.size() == 0) {
					 audioService.setPlaylist(playlist);
					 audioService.playerType = 2;
					 audioService.setActive(true);
				 } else if (playlist.isSamePlaylist(existingPlaylist)) {
					 playlist = existingPlaylist;
					 audioService.playerType = 2;
					 audioService.setActive(true);
					 final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					 if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(existingPlaylist);
					 }
				 }

				 startCacheSync();
			
				 if (autoPlayTrack >= 0) {
					 // && binds tighter than ||, so this plays when the service is stopped, or
					 // when it is paused on a different playlist.
					 if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						 playTrack(autoPlayTrack);
					 }
					 autoPlayTrack = -1;
					 autoPlayFirstPending = false;
				 } else if (autoPlayFirstPending) {
					 playTrack(0);
					 autoPlayFirstPending = false;
				 }
			}

			// Refreshes the menu so goto_current_track reflects the newly connected service.
			supportInvalidateOptionsMenu();
		}

		/**
		 * On service disconnected.
		 *
		 * @param serviceName the service name
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName serviceName) {
			// This is called when the connection with the Service has been
			// unexpectedly disconnected.
			serviceBound = false;
		}
	};

	/**
	 * False when the service or playlist is missing; otherwise whether the service's playlist is
	 * this podcast's.
	 */
	private boolean serviceHoldsThisPlaylist() {
		boolean isOurs = false;
		if (audioService != null) {
			if (playlist != null) {
				isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}
		return isOurs;
	}

	/**
	 * Starts playing a row: sets the local current index, takes the item from the adapter, gives
	 * this playlist to the service and sends PLAY with the index. Nothing is sent without the
	 * adapter item or the service.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem;
		if (adapter != null) {
				audioItem = (AudioItem) adapter.getItem(trackIndex);
		} else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			 audioService.setPlaylist(playlist);
			 audioService.playerType = 2;
			 audioService.setActive(true);
			 final Intent intent
					= new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
			 intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
			 // resume from the saved position, if there is one.
			 if (audioCacheService != null) {
			 	int seekPosition = audioCacheService.getCacheIndex(audioItem.uri);
			 	if (seekPosition >= 0) {
			 		intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
			 	}
			 }
			 startService(intent);
			 // Cleared so the next setStatusText looks the view up again.
			 trackTitleView = null;
	
			// If the service is not bound yet, the play intent is also used to bind it, which
			// leads to onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Collapses the refresh item's action view and clears any pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * With a refresh item the action view expands now; without one, refreshPending records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Asks the manager to load the saved json playlist with the given age limit; the answer comes
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(final long maxAgeMillis) {
		final Intent playlistIntent
				= new Intent("com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7.PlaylistManager.action.LOAD",
					null,
					Podcast_1590133909_59ab7c81c7.this,
					Podcast_1590133909_59ab7c81c7_PlaylistManager.class);
			playlistIntent.putExtra(
				"com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
				"Podcast_1590133909_59ab7c81c7_playlist.json");

		// how old the saved playlist may be before it isn't used.
		playlistIntent.putExtra(
			"com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(playlistIntent);
	}

	private void setStatusText(final String text) {
		// statusText is stored even when track_title is missing, so the text still goes into the
		// saved state.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(final String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * Applies the mode to the service and playlist, stores its name under REPEAT_MODE in a
	 * separate shared preferences file, and shows the toast text when one is given.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
			final String toastString) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences
				= getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			if (toastString != null
					&& toastString.length() > 0) {
				// One Toast is reused, so quick repeated taps replace the shown text instead of
				// queueing new toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastString);
					toast.show();
				}
			}
		}


	}


	private TextView timeCurrentView;
	private SeekBar seekBar;
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Blinks the current time text.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run flips visibility: blinkVisible starts false, so the first run hides the
			// time and the second shows it.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		/**
		 * Updates the seek bar and the current time while playing.
		 */
		@Override
		public void run() {
			// Reposts itself every 1000 ms only while the service plays and a seek bar is held, so
			// it ends by itself on pause, stop or onStop.
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					// A position of -1 is passed to the seek bar as it is and the time reads 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						final String timeString
								= TimeFormatter.formatMilliseconds(currentPosition);
						setCurrentTimeText(timeString);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						final int delayMillis = 1000;
						seekBar.postDelayed(progressRunnable, delayMillis);
					}
				}
			}
		}
	};

	/**
	 * Managed dialog ids for the track info dialog and for the progress dialog shown while info is
	 * fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Clears the track details before they are filled for another item.
	 */
	static void resetTrackDetails(final Podcast_1590133909_59ab7c81c7 outer) {
		// Empty strings rather than null, so onPrepareDialog hides the optional sections and shows
		// the no-title text until new values arrive.
		outer.trackInfoTitle = "";
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = "";
	}

	/**
	 * Makes the track dialog open at the top of its text.
	 */
	static void resetTrackInfoScroll(final Podcast_1590133909_59ab7c81c7 outer) {
		outer.trackInfoScrollY = 0;
	}

	/**
	 * Shows the held title in the track dialog's view while the dialog is showing. The other
	 * sections are laid out when the dialog is prepared.
	 */
	static void updateDisplay(final Podcast_1590133909_59ab7c81c7 outer) {
		if (!outer.showingTrackInfo || outer.trackInfoView == null) {
			return;
		}
		final TextView titleTextView = (TextView) outer.trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(outer.trackInfoTitle);
		}
	}

	private void setTrackInfo(final AudioItem trackInfoItem,
			final StreamMetadata metadata) {
		// For non-empty stream metadata the title gains the current song and the stream section
		// lists status, listeners, peak, maximum and bitrate; otherwise only the item title is
		// used. Artist, album and year are cleared either way and the description comes from the
		// item.
		final String trackName = trackInfoItem.title;
		final String lineSeparator = System.getProperty("line.separator");
		// metadata is compared by reference, so only the instance returned by
		// StreamMetadata.empty() counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			// online radio station.
			final StringBuilder streamDesc = new StringBuilder();

			final String streamTitle = metadata.getSongTitle();
			if (streamTitle.length() > 0) {
				// Example: title "Radio" and song "Tune" give "Radio", an empty row, then "Tune".
				trackInfoTitle = trackName + lineSeparator + lineSeparator + streamTitle;
			} else {
				trackInfoTitle = trackName;
			}
			final int resId;
			// Any non-zero streamStatus shows as online.
			if (metadata.streamStatus != 0) {
				resId = R.string.metadata_status_online;
			} else {
				resId = R.string.metadata_status_offline;
			}
			final String statusString = getString(resId);
			streamDesc.append(statusString).append(lineSeparator);

			streamDesc.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator);

			streamDesc.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners)).append(lineSeparator);

			streamDesc.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners)).append(lineSeparator);

			streamDesc.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			trackInfoShoutcast = streamDesc.toString();
		} else {
			trackInfoTitle = trackInfoItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackInfoItem.description;
	}

	private Toast toast = null;

	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int adapterPos) {
		if (playlist != null && playlist.isValidIndex(adapterPos)) {
			final AudioItem audioItem = playlist.getItem(adapterPos);
			if (audioItem != null) {
				 menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Example: a remote episode with status NONE that is not current gets download and
				// play, download, stream and share, plus rewind when a stored cache position above
				// 0 exists.
				if (audioItem != null && audioItem.isRemote()
						&& !audioItem.isLocalFile() && !audioCacheService.hasLocalFile(audioItem.uri)) {
					// this item can be downloaded and isn't downloaded yet.
					if (downloadOptionsEnabled) {
						final String trackKey = audioItem.uri;
						final CacheItem.CacheStatus cacheStatus;
						final boolean canDownload;
						if (audioCacheService != null) {
							cacheStatus = audioCacheService.getItemStatus(trackKey);
							canDownload = (cacheStatus != CacheItem.CacheStatus.QUEUED
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
									&& cacheStatus != CacheItem.CacheStatus.PLAYING);
						} else {
							canDownload = false;
						}
						// Download and play is left out while the item streams, but download alone
						// stays.
						if (canDownload) {
							if (audioCacheService.getItemStatus(audioItem.uri)
									!= CacheItem.CacheStatus.STREAMING) {
								menu.add(11, adapterPos, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, adapterPos, 0, R.string.audio_context_menu_download);
						}
					}
					
					final String trackKey = audioItem.uri;
					final boolean canBeCancelled;
					if (audioCacheService != null) {
						final CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(trackKey);
						canBeCancelled = (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
					} else {
						canBeCancelled = false;
					}
					if (canBeCancelled) {
						menu.add(13, adapterPos, 0, R.string.audio_context_menu_cancel_download);
					}
					
					final CacheItem.CacheStatus cacheStatus;
					final boolean canStream;
					if (audioCacheService != null) {
						cacheStatus = audioCacheService.getItemStatus(trackKey);
						canStream = (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING);
					} else {
						canStream = false;
					}
					if (canStream) {
						menu.add(14, adapterPos, 0, R.string.audio_context_menu_stream);
					}
					
					// The current track gets pause while playing, and stop while playing or
					// paused, with rewind when its position is above 0.
					final boolean isPlayingThisTrack
							= (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(adapterPos));
					if (isPlayingThisTrack && audioService.isPlaying()) {
						menu.add(16,  adapterPos, 0, R.string.audio_context_menu_pause);
					}
					
					if (isPlayingThisTrack
							&& (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, adapterPos, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterPos, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
						menu.add(18, adapterPos, 0, R.string.audio_context_menu_rewind);
					}
					
				} else {
					// this item isn't downloadable, so offer the player controls.
					final boolean isPlayingThisTrack
							= (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(adapterPos));
					// Non-downloadable items follow the playlist's playback state: play unless
					// this is the current track and playing, pause while playing or preparing,
					// stop unless stopped, and delete when a local file exists.
					final AudioService.PlaybackState playbackState = playlist.playbackState;
					if (!isPlayingThisTrack
							|| playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15,  adapterPos, 0, R.string.audio_context_menu_play);
					}
					if (isPlayingThisTrack) {
						if ((playbackState == AudioService.PlaybackState.Playing)
								|| (playbackState == AudioService.PlaybackState.Preparing)) {
							menu.add(16, adapterPos, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, adapterPos, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, adapterPos, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
						menu.add(18, adapterPos, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
						menu.add(19, adapterPos, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				 menu.add(4, adapterPos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		// Clears the fetch state at once, then switches to the UI thread through the handler to
		// replace the progress dialog with the track info dialog.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, metadata);
					// The dialog opens at the top for each new item.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}
	
	/**
	 * True when the uri is set and differs from lastBadUrl.
	 */
	private boolean isNewUrl(final String url) {
		if (url != null && !url.equals(lastBadUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * Fills in the track info dialog, or starts fetching the track info.
	 *
	 * @param dialogId the dialog id
	 * @param dialog the dialog
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// For DIALOG_TRACK_INFO each optional section's heading, divider and text show only when
		// the value is non-empty and are GONE otherwise.
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Set the dialog text.
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
				   final String title;
				   // A null or empty title shows the track_has_no_title text.
				   if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						title = getString(R.string.track_has_no_title);
					} else {
						title = trackInfoTitle;
					}
				 tv.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descrHeading = trackInfoView.findViewById(R.id.description_heading);
				View descrLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descrHeading != null) {
						descrHeading.setVisibility(View.VISIBLE);
					}
					if (descrLine != null) {
						descrLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the text has a
							// height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descrHeading != null) {
						descrHeading.setVisibility(View.GONE);
					}
					if (descrLine != null) {
						descrLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GET_TRACK_INFO) {
			// DIALOG_GET_TRACK_INFO starts the fetch for trackInfoItem; the listener objects later
			// call back into this activity with the result.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams fetch stream metadata unless the uri matches lastBadUrl, in which
				// case the info is shown without it.
				if (item.trackType.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;
						final StreamInfoTask streamInfoTask = new StreamInfoTask(
								new Podcast_1590133909_59ab7c81c7_StreamInfoDownloadListener(this, item));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {
						// show the track info without stream metadata.
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					final InfoListener callback = new Podcast_1590133909_59ab7c81c7_TrackInfoLoadListener(this, item);
					if (item.isAsset()) {
						final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							// Assets sit under the playlist folder when one is set. Example:
							// folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
							String filePath = item.uri;
							final String folder
									= playlist.folder;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							final AssetFileDescriptor afd = getAssets().openFd(filePath);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast_1590133909_59ab7c81c7_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets are read over HTTP from
						// their uri.
						final HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
						trackInfoTask = httpInfoTask;
						httpInfoTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// Nothing to fetch, for example after restoring with no pending item. The progress
				// dialog is removed through the handler rather than while it is being prepared, and
				// a toast says so.
				if (handler != null) {
					handler.post(new Podcast_1590133909_59ab7c81c7_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case DIALOG_TRACK_INFO: {
			 final LayoutInflater factory = LayoutInflater.from(this);
			 // The inflated view is kept in trackInfoView so onPrepareDialog, updateDisplay and
			 // onSaveInstanceState can reach its children.
			 trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			 dialog = (new AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
					         @Override
					         public void onClick(DialogInterface dialog, int whichButton) {
								// Closing by OK or cancel clears showingTrackInfo, so
								// onSaveInstanceState stops saving the dialog as open.
								Podcast_1590133909_59ab7c81c7.this.showingTrackInfo = false;
					         }
					     })
					    .setOnCancelListener(new DialogInterface.OnCancelListener() {
					    	@Override
					    	public void onCancel(DialogInterface dialog) {
								Podcast_1590133909_59ab7c81c7.this.showingTrackInfo = false;
					    	}
					     })
					    .create();
			 break;
		}
		
		case DIALOG_GET_TRACK_INFO: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling while a fetch runs stops it and removes the dialog so the next
					// showDialog builds a new one; with no task, the cancel only dismisses it.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null; 
						removeDialog(DIALOG_GET_TRACK_INFO);
					}
				}
			});
			
			break;
		}
		
		default: {
			dialog = super.onCreateDialog(dialogId);
			break;
		}
        }
		
        return dialog;
    }
	
	/**
	 * True while the track info dialog is open; saved and restored with the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
}
