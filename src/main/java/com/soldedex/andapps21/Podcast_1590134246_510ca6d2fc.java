/*
 * Shows a podcast episode list in a RecyclerView and ties it to two bound services: an audio
 * playback service and an audio cache service that downloads episodes and tracks their status.
 * onStart binds both services and registers local broadcast receivers, and onStop saves state,
 * unbinds and unregisters them, so service references can be null or stale between those points.
 * The list is either built directly from array resources or loaded and expanded by the playlist
 * manager service. The manager's broadcasts replace the list, hand it to the audio service and
 * refresh the adapter. A background CacheSyncTask reconciles cache entries with playback state and
 * with the files on storage. The track-info flow runs a metadata task behind a progress dialog and
 * then fills a details dialog.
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
 * The activity passes itself to PlaylistAdapter three times: as the click listener for player
 * buttons (onClick), as the episode row listener (onEpisodeClick) and as the context menu listener
 * (onCreateContextMenu with the row position).
 */
public class Podcast_1590134246_510ca6d2fc extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so its value is shared by every instance of this activity; onCreateContextMenu
	 * offers the download entries only while it is true.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Passed to switchCurrentFile whenever the cache service is bound or rebound. A LOADED
	 * broadcast naming this file, or ACTIVITY_CACHE_FILE, triggers a fresh cache sync and a
	 * redraw.
	 */
	private final static String CURRENT_CACHE_FILE = "audio_cache.dat";
	/**
	 * Preloaded by the cache service next to CURRENT_CACHE_FILE, each time the service connects
	 * and on each later onStart.
	 */
	private final static String ACTIVITY_CACHE_FILE = "Podcast_1590134246_510ca6d2fc_cache.dat";
	/**
	 * Intent extra read in onCreate: the index of a track to start once both the list and the
	 * audio service are available.
	 */
	private final static String AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * The keys below are Bundle keys written by onSaveInstanceState and read back in onCreate; a
	 * key renamed on one side only loses that value on recreation.
	 */
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String LAST_BAD7_HTML = "LastBad7Html";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATUS_TEXT = "StatusText";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog and
	 * refills it through onPrepareDialog on every show.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_PROGRESS = 3;
	// Context menu group ids
	private final static int COMPOUND_ID_RINGTONE = 1;
	private final static int COMPOUND_ID_NOTIFICATION = 2;
	private final static int COMPOUND_ID_ALARM = 3;
	private final static int COMPOUND_ID_SHARE = 4;
	private final static int COMPOUND_ID_DETAILS = 6;
	/**
	 * Group ids 1 to 4 and 6 are handled by the outer switch of onContextItemSelected, and 11 to
	 * 19 by the inner switch reached through its default case.
	 */
	private final static int COMPOUND_ID_PLAY_DOWNLOADED = 11;
	private final static int COMPOUND_ID_DOWNLOAD = 12;
	private final static int COMPOUND_ID_CANCEL_DOWNLOAD = 13;
	private final static int COMPOUND_ID_STREAM = 14;
	private final static int COMPOUND_ID_PLAY = 15;
	private final static int COMPOUND_ID_PAUSE = 16;
	private final static int COMPOUND_ID_STOP = 17;
	private final static int COMPOUND_ID_REWIND = 18;
	private final static int COMPOUND_ID_DELETE = 19;
	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
	 * point at the service after onStop has unbound; serviceBound tells whether a binding is live.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * cacheBound and cacheBinding together stop onStart from binding twice: a bind is issued only
	 * when both are false, and onStop unbinds when either is true.
	 */
	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Set when the cache connection is made and cleared in onStop, so every use checks it for
	 * null.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private Playlist playlist;
	private PlayMode playMode = PlayMode.STREAM;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync task is kept: each place that starts one first cancels the previous task.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot cacheSnapshot;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int toolbarColor;
	/**
	 * Kept so that onSaveInstanceState can save the text shown in the title view and onCreate can
	 * show it again.
	 */
	private String statusText;
	/**
	 * Stays -1 until onCreate looks it up; share actions use it to name the activity when no track
	 * text is available.
	 */
	int analyticsId = -1;
	private int pendingIndex = -536870913;
	private int pendingOffset = -536870913;
	/**
	 * pendingRequestCode and pendingTrackIndex hold a ringtone request (codes 1 to 3) across the
	 * settings screen and permission dialogs; -1 in both means none is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted to it
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Index from the AUTOPLAY_TRACK extra, -1 when absent. Whichever of onServiceConnected and
	 * refreshAdapter first has both a list and a service consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog to fill the fields and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The track-info fields below are filled by prepareTrackInfo or by the track-info helpers,
	 * shown by onPrepareDialog and saved across recreation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose details are being fetched. It is saved as a Parcelable, so a rotation during the
	 * lookup brings the progress dialog back with the same item.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	MetadataTask pendingTask;
	/**
	 * Volatile, so a write made off the main thread is seen by isNewUrl on the main thread. It is
	 * also saved and restored with the instance state.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track resources need expanding by the playlist manager. It selects the load,
	 * save and refresh paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * refreshItem is the refresh menu entry, or null when the menu does not exist yet or has no
	 * refresh entry. refreshAnimating records an animation to start once that entry exists.
	 * refreshNeeded decides whether the entry is kept.
	 */
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * One Toast is reused, so each repeat-mode message replaces the previous one instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	/**
	 * Each run toggles the current-time label: it applies the state in blinkVisible and then flips
	 * it. Starting from false, the first run hides the label and the second shows it again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the playback position, moves the seek bar and the time label, and posts itself again
	 * one second later while the service reports playing. It stops by simply not rescheduling.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ((audioService != null) && (seekBar != null)) {
				int position = audioService.getPosition();
				// -1 is treated as having no position, and the label shows 0:00 instead of a
				// formatted time.
				if (position != -1) {
					seekBar.setProgress(position);
					if (timeCurrentView == null)
						timeCurrentView = findViewById(R.id.time_current);
					if (timeCurrentView != null)
						timeCurrentView.setText(TimeFormatter.formatMilliseconds(position));
				} else {
					seekBar.setProgress(position);
					if (timeCurrentView == null)
						timeCurrentView = findViewById(R.id.time_current);
					if (timeCurrentView != null)
						timeCurrentView.setText("0:00");
				}
				// The chain ends on the first run that finds playback stopped or paused; something
				// has to post the runnable again to restart it.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service is reached through the binder's serviceReference; the null check below
			// covers a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service already holds a non-empty list and it is this one, the
					// service's instance is adopted, so the current index and playback state
					// match. If the service holds nothing, this list is handed over. A different
					// non-empty list is left playing.
					if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 2;
							audioService.setActive(true);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.setActive(true);
					}
					// Restarted now that the service is known, so cache statuses can reflect the
					// playing item.
					if (cacheSyncTask != null)
						cacheSyncTask.cancel(true);
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					// Autoplay runs when the service is stopped, or when it is paused on another
					// list, since && binds tighter than ||. A paused track of this same list is
					// left alone. The index is consumed either way.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
							playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					} else if (startPlaybackPending) {
						playTrack(0);
						startPlaybackPending = false;
					}
				}
			}
			// Rebuilt so that onPrepareOptionsMenu recomputes the go-to-current-track entry with
			// the service now known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The service is pointed at this activity's cache files before the adapter starts
			// reading statuses from it.
			cacheService.switchCurrentFile(CURRENT_CACHE_FILE);
			cacheService.preloadCache(ACTIVITY_CACHE_FILE);
			// If the audio service is already playing this list, it is marked active again.
			if (audioService != null) {
				if ((playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()))
					audioService.setActive(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSnapshot(cacheService);
			if (cacheSyncTask != null)
				cacheSyncTask.cancel(true);
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// On an unexpected disconnect, the adapter's snapshot is dropped so rows stop querying
			// the lost service.
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCacheSnapshot(null);
		}
	};

	/**
	 * Wraps createPlayIntent in a service PendingIntent. With flags 0, a PendingIntent with the
	 * same request code and an equal intent is reused, so callers pass a fresh IdGenerator id to
	 * keep each one separate.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title,
			int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
	}

	/**
	 * Builds a PLAY intent for the audio service carrying the track index, player type, playlist
	 * id, the manager's action prefix and an optional title. It also carries a pending LOAD intent
	 * for the playlist manager that names the saved JSON file.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", index);
		intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast_1590134246_510ca6d2fc_PlaylistManager.getActionPrefix());
		// Empty and null titles are both left out of the intent.
		if ((title != null) && (!title.isEmpty()))
			intent.putExtra("com.soldedex.andapps21.extra.TITLE", title);
		Intent loadIntent = Podcast_1590134246_510ca6d2fc_PlaylistManager.createLoadIntent(context,
				"Podcast_1590134246_510ca6d2fc_playlist.json");
		intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
		return intent;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// The same LocalBroadcastManager registers and unregisters every receiver in onStart and
		// onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize our view
		setToolbarTitle(R.string.Podcast_1590134246_510ca6d2fc_activity_title);

		// Display our play list by way of a recycler view
		recyclerView = findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (analyticsId == -1)
			analyticsId = AnalyticsUtils.getActivityId(this);

		// Set when the details dialog was open or a lookup was in progress before recreation. It
		// forces the playlist load below to use a zero age.
		boolean restoringTrackInfo = false;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean(
					SHOWING_TRACK_INFO);
			restoringTrackInfo = showingTrackInfo;
			lastBadUrl = savedState.getString(
					LAST_BAD7_HTML);
			pendingItem = savedState
					.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackTitle = savedState
					.getString(TRACK_INFO_TITLE);
			trackAlbum = savedState
					.getString(TRACK_INFO_ALBUM);
			trackArtist = savedState
					.getString(TRACK_INFO_ARTIST);
			trackYear = savedState
					.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedState.getString(
					TRACK_INFO_SHOUTCAST);
			trackDescription = savedState.getString(
					TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState
					.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedState.getString(
					STATUS_TEXT);
			// A restored status text is put back into the title view at once.
			if (statusText != null)
				setStatusText(statusText);
			refreshAnimating = savedState
					.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedState.getBoolean(
					NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(
					PLAYLIST_IS_EXPANDABLE);
		}

		// Process any intent
		Intent intent = getIntent();
		if (intent != null) {
			/*
			 * Extract the index of a track to play automatically after UI is loaded
			 */
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;

		// Create or retrieve the play list
		if (Podcast_1590134246_510ca6d2fc_PlaylistManager.isLoadingOrExpanding(this)) {
			/* We are loading or expanding the play list - show the status */
			if (savedState == null) {
				// A fresh start while the manager is already busy: expandability comes from the
				// resources, because no bundle supplies it. On recreation the saved flags stand.
				playlistExpandable = Playlist.isExpandable(this,
					       R.array.Podcast_1590134246_510ca6d2fc_track_types,
					       R.array.Podcast_1590134246_510ca6d2fc_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Only an expansion restarts the animation; a plain load does not.
			if (Podcast_1590134246_510ca6d2fc_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		} else {
			playlistExpandable = Playlist.isExpandable(this,
				       R.array.Podcast_1590134246_510ca6d2fc_track_types,
				       R.array.Podcast_1590134246_510ca6d2fc_track_files);

			// An expandable list is not built here. playlist stays null until a PLAYLIST_LOADED
			// broadcast delivers it, or until PLAYLIST_NOT_LOADED leads to expandPlaylist.
			if (playlistExpandable) {
				/* Expandable play list - try to load existing saved list */
				refreshNeeded = true;

				// One day is passed when no track info is showing, and 0 is passed while the dialog
				// is shown or restored.
				long ageMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo)
					ageMillis = 0L;
				requestPlaylistLoad(ageMillis);
			} else {
				/* Static play list */
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist builds its placeholder with this same id string.
				builder.id = "Podcast_1590134246_510ca6d2fc/podcast_playlist_13";
				builder = builder.addTracks(this,
						       R.array.Podcast_1590134246_510ca6d2fc_track_files,
						       R.array.Podcast_1590134246_510ca6d2fc_track_titles,
						       R.array.Podcast_1590134246_510ca6d2fc_track_descriptions,
						       R.array.Podcast_1590134246_510ca6d2fc_track_types);
				builder.playlistType = Playlist.PlaylistType.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc_Episode";
				// A static list is complete at once, so the adapter can be created now.
				playlist = builder.build();

				/* Refresh the play list adapter */
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads
		AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}

	@Override
	protected void setContentView() {
		// The base class calls this to install the layout that holds the recycler, track title and
		// ad views.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Update the player type in case it was changed
		playMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio service. Start it if necessary
		if (!serviceBound && !serviceBinding) {
			// Marked before bindService, so a second onStart before the connection arrives does
			// not bind again. BIND_AUTO_CREATE creates the service if needed; binding alone does
			// not start it.
			serviceBinding = true;
			Intent audioIntent = new Intent("com.soldedex.andapps21.audio.action.START", null, this,
				       AudioService.class);
			audioIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection,
				       Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service. Start it if necessary
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START",
				       null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds.
			// BIND_ADJUST_WITH_ACTIVITY lets its importance follow this activity's visibility.
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection,
				       Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheBound && (cacheService != null)) {
			// Already bound: the service is pointed back at this activity's cache files, since
			// another screen may have switched it.
			cacheService.switchCurrentFile(CURRENT_CACHE_FILE);
			cacheService.preloadCache(ACTIVITY_CACHE_FILE);
		}

		// Register cache change receiver
		if (cacheReceiver == null) {
			// Each receiver is registered only while its field is null; onStop unregisters and
			// nulls it, so every start/stop pair registers exactly once.
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Register audio receiver
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Register ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Register play list receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so that restoreScrollPosition can return to the same row after a
		// reload or restart.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is written to its JSON file on stop, unless the manager is already
		// saving or expanding it.
		if (playlistExpandable
				&& (!Podcast_1590134246_510ca6d2fc_PlaylistManager.isSavingOrExpanding(this)))
			savePlaylist();

		// Stop any sync tasks
		if (cacheSyncTask != null) {
			// Cancelled before unbinding, because the task reads the service fields that are about
			// to go.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBinding) {
			// After unbindService no further connection callbacks arrive, so the flags are reset
			// by hand.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Clear the cache snapshot used by our adapter
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCacheSnapshot(null);

		// Have the cache service save its current cache
		AudioCacheService.requestSave(this, cacheService);

		// Unbind from the cache service
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		// Unregister receivers
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// trackTitleView is looked up again by setStatusText on its next use after a restart.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh view and clears the pending flag, so a restarted activity does not
		// resume a stale animation.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled and its item dropped before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Expand or reload the play list depending on its saved status
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast_1590134246_510ca6d2fc_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is saved only while a lookup runs, so recreation restarts that lookup.
		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO,
				       pendingItem);
		outState.putString(LAST_BAD7_HTML,
			       lastBadUrl);
		outState.putBoolean(SHOWING_TRACK_INFO,
			       showingTrackInfo);
		// The scroll offset is read only while the details dialog is showing; otherwise onCreate
		// restores it as 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y,
					       trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE,
			       trackTitle);
		outState.putString(TRACK_INFO_ALBUM,
			       trackAlbum);
		outState.putString(TRACK_INFO_ARTIST,
			       trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST,
			       trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION,
			       trackDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
			       refreshAnimating);
		outState.putBoolean(NEED_REFRESH_ACTION,
			       refreshNeeded);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE,
			       playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept, because onPrepareDialog fills this same view every time
			// the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(
				       R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					       .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Both closing paths clear the flag, so the dialog is not saved as showing and
					// does not reopen after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_PROGRESS:
			// An indeterminate dialog shown while the metadata task runs; cancelling it stops the
			// task.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface d) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						// removeDialog discards the managed instance, so the next showDialog
						// creates it again.
						removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			dialog = progress;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Filled only while showingTrackInfo is set, which covers a dialog restored after
			// recreation. The title falls back to a placeholder string when it is empty.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView = trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					String title = trackTitle;
					if ((title == null) || (title.length() == 0))
						title = getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView
						.findViewById(R.id.artist_text);
				// Each optional field shows its heading, divider line and text together when it
				// has a value, and hides all three together when it does not.
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView
						.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView
						.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView
						.findViewById(R.id.description_text);
				if ((trackDescription != null)
						&& (trackDescription.length() > 0)) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						// Posted so that the saved scroll is applied on a later pass of the UI
						// thread, after the description text has been set.
						final ScrollView scrollView = trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(
										       0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
			break;
		}
		case DIALOG_PROGRESS: {
			// Preparing the progress dialog starts the lookup. Live streams use StreamInfoTask,
			// assets use AssetInfoTask and other items use HttpInfoTask; each result returns
			// through a listener.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.isLiveStream()) {
					// A live URI equal to lastBadUrl is not fetched again. It goes straight to
					// the dialog with no metadata.
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask.DownloadListener listener = new Podcast_1590134246_510ca6d2fc_StreamInfoDownloadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					} else {
						prepareTrackInfo(item, StreamMetadata
							       .empty());
					}
				} else {
					pendingItem = item;
					InfoListener listener = new Podcast_1590134246_510ca6d2fc_TrackInfoLoadListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(
							       listener);
						pendingTask = task;
						try {
							String uri = item.uri;
							String folder = playlist.folder;
							// The asset path is made relative to the playlist folder: folder
							// "audio" and uri "ep1.mp3" open "audio/ep1.mp3". An empty or null
							// folder leaves the uri unchanged.
							if ((folder != null) && (!"".equals(folder))) {
								StringBuilder b = new StringBuilder();
								uri = b.append(folder).append("/")
										.append(uri).toString();
							}
							// openFd throws IOException when the asset cannot be opened, which
							// leads to the catch below.
							AssetFileDescriptor fd = getAssets()
									.openFd(uri);
							task.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							// On an unreadable asset, the pending fetch is dropped and the dialog
							// shows the item without tags.
							if (handler != null) {
								handler.post(new Podcast_1590134246_510ca6d2fc_ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						HttpInfoTask task = new HttpInfoTask(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				// Posted so the dialog is removed after the current showDialog call returns, not
				// from inside its preparation; a toast tells the lookup failed.
				handler.post(new Podcast_1590134246_510ca6d2fc_TrackInfoErrorRunnable(this));
			}
			break;
		}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Counts as telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a
	 * missing manager yields true.
	 */
	private boolean hasTelephony() {
		boolean hasPhoneType = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if ((telephonyManager != null)
				&& (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
			hasPhoneType = false;
		return hasPhoneType;
	}

	/**
	 * Below API 23 write-settings access is granted at install time, so only newer releases need
	 * the Settings.System.canWrite check.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isNewUrl(String uri) {
		boolean result = false;
		// Null is never new. Any other string is new unless it equals lastBadUrl.
		if ((uri != null) && (!uri.equals(lastBadUrl)))
			result = true;
		return result;
	}

	/**
	 * True only with a service, a non-empty file name and an existing file at the service's local
	 * path for that name.
	 */
	private boolean isCachedFilePresent(AudioCacheService service, String fileName) {
		return (service != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(service.getLocalPath(fileName)).exists();
	}

	/**
	 * Called by the metadata listeners. Its body is posted to handler so that fields and dialogs
	 * are touched on the UI thread, whatever thread the caller uses. The pending lookup is cleared
	 * first so it is not saved.
	 */
	void prepareTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					String shoutcastText = "";
					// Missing or empty metadata gives the item title alone and an empty stream
					// section, which onPrepareDialog then hides.
					if ((metadata == null)
							|| (metadata == StreamMetadata.empty())) {
						trackTitle = item.title;
					} else {
						String title = item.title;
						String separator = System.getProperty("line.separator");
						// A song title is appended after a blank line: title "Radio" and song
						// "Tune" give "Radio", two line separators, then "Tune".
						if (metadata.getSongTitle().length() > 0) {
						StringBuilder b = new StringBuilder();
						b.append(title).append(separator)
									.append(separator)
									.append(metadata.getSongTitle());
						title = b.toString();
						}
						trackTitle = title;
						shoutcastText = new StringBuilder()
								.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
									       : R.string.metadata_status_offline))
								.append(separator)
								.append(getString(
									       R.string.metadata_current_listeners,
									       metadata.currentListeners,
									       metadata.uniqueListeners))
								.append(separator)
								.append(getString(
									       R.string.metadata_peak_listeners,
									       metadata.peakListeners))
								.append(separator)
								.append(getString(
									       R.string.metadata_max_listeners,
									       metadata.maxListeners))
								.append(separator)
								.append(getString(
									       R.string.metadata_bitrate,
									       metadata.bitrate))
								.toString();
					}
					trackShoutcast = shoutcastText;
					// Tags that stream metadata does not carry are cleared, so values from an
					// earlier track do not show.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	// The track-info helpers (TrackInfoLoadListener, ShowTrackInfoRunnable) call these around
	// filling the track fields.
	void clearTrackInfoLookup() {
		// The lookup has ended, so onSaveInstanceState stops saving the request.
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * Sets the offset that onPrepareDialog scrolls to, so the next details dialog opens at the
	 * top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Rebuilds the options menu through supportInvalidateOptionsMenu.
	 */
	void refreshTrackInfoMenu() {
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a stored ringtone request continues to the
		// storage-permission step if access was granted; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1)
						&& (pendingTrackIndex != -1))
					saveWithStoragePermission(pendingRequestCode,
						       pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
				.show();
	}

	/**
	 * Stores the request and, after the user agrees, opens this package's write-settings screen.
	 * The answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
	 */
	private void saveWithSettingsPermission(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionRationale(
			       getString(R.string.write_settings_permission_request),
			       new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(
						       Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.soldedex.andapps21"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * With storage permission granted, the ringtone is set at once and the request cleared.
	 * Otherwise the permission is requested, after a rationale dialog when the platform asks for
	 * one, and the answer arrives in onRequestPermissionsResult under the same code.
	 */
	private void saveWithStoragePermission(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			       Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    // After the rationale, the request uses pendingRequestCode, which holds the same value as
	    // requestCode.
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			   Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
					       getString(R.string.file_save_permission_request),
					       new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast_1590134246_510ca6d2fc.this,
								       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								       pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The request code (1, 2 or 3) comes back to onRequestPermissionsResult and
				// chooses the ringtone type there.
				ActivityCompat.requestPermissions(this,
					       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					       requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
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
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The track index comes from pendingTrackIndex, which saveWithStoragePermission filled
		// in. An empty grantResults array, as with an interrupted request, sets nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
				       grantResults);
			break;
		}
		// Cleared for every request code, including those passed on to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Kept in statusText so it is saved with the instance state. The view is looked up lazily
	 * because onStop and playTrack drop the reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Checks run in order: storage mounted, list present, valid index, not a live stream, then
	 * telephony when the type is ringtone. Each failure shows its own toast. Otherwise
	 * SetRingtoneService receives the item, folder and type, and reports back by broadcast.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index)
					       : null;
				if (item != null) {
		  if (item.isLiveStream()) {
		    Toast.makeText(this,
					       getString(R.string.unable_to_set_live_stream,
							       getRingtoneTypeName(ringtoneType)),
					       Toast.LENGTH_LONG).show();
			  } else if (!(hasTelephony())
			      && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(
						       this,
						       R.string.unable_to_set_ringtone_on_wifi,
						       Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this,
						       SetRingtoneService.class);
					intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM",
						       item);
					intent.putExtra(
						       "com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER",
						       playlist.folder);
					intent.putExtra(
						       "com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE",
						       ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(
					       this,
					       getString(R.string.error_could_not_get_selected_item),
					       Toast.LENGTH_LONG).show();
			}
			} else {
				Toast.makeText(this,
					       getString(R.string.error_no_playlist),
					       Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				       this,
				       getString(
					       R.string.unable_to_set_no_external_storage,
					       getRingtoneTypeName(ringtoneType)),
				       Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "
				       + ringtoneType);
		}
		return getString(id);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded list replaces the current one, a load
	 * that found nothing starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: the service list is swapped only if the
				// service has none or holds the list being replaced.
				boolean replaceAudioList = false;
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist()
							       .isSamePlaylist(playlist)))) {
					replaceAudioList = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The new list is read from the manager's shared slot, not from the intent.
				Playlist newPlaylist = Podcast_1590134246_510ca6d2fc_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat is reset to OFF and shuffle taken from getShuffleMode on every load.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					// A loaded list is written back to its JSON file; the expanded path below
					// skips this because expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if (replaceAudioList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from the track resources.
				expandPlaylist();
			} else if ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceAudioList = false;
				if ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| (audioService.getPlaylist()
							       .isSamePlaylist(playlist)))) {
					replaceAudioList = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast_1590134246_510ca6d2fc_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					if (replaceAudioList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent
						.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/* Hands a newly loaded play list to the audio service, keeping its current track */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Callers have already set playlist to newPlaylist, so the isIdentical check below
		// compares the service's list with the new one.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				if (!oldPlaylist.isIdentical(playlist)) {
					// The service keeps a different list untouched; none of the statements below
					// run.
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					// The old current index is trusted only while it still names the service's
					// current item. Otherwise that item is looked up in the new list, first by
					// identity and then by URI. Example: the old index is 3 but the service is
					// playing an item now at 5 in the new list, so 5 is used.
					int index = oldPlaylist.getCurrentIndex();
					if ((index == -1)
							|| (!(AudioItem.areSame(oldPlaylist.getItem(index),
								       audioService.getCurrentItem())))) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							index = newPlaylist.indexOf(oldItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(oldItem.uri);
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied, so the context menu built from
				// playlist.playbackState matches real playback.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Reacts to cache broadcasts. Status changes redraw the list, a deletion of one of this list's
	 * URIs shows a toast, loading one of this activity's cache files resyncs and redraws, and
	 * errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| ("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE"
						       .equals(action))) {
				String fromUri = intent.getStringExtra(
					       "com.soldedex.andapps21.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (playlist != null)
						playlist.indexOfUri(fromUri);
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((playlist != null)
							&& (playlist.indexOfUri(fromUri) != -1))
						Toast.makeText(
							       Podcast_1590134246_510ca6d2fc.this,
							       getString(R.string.downloaded_file_deleted),
							       Toast.LENGTH_LONG)
								.show();
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				// Only the two files this activity uses trigger a resync; loads for other screens
				// are ignored.
				if ((filename != null)
						&& ((filename.equals(CURRENT_CACHE_FILE))
						|| (filename.equals(ACTIVITY_CACHE_FILE)))) {
					if (cacheSyncTask != null)
						cacheSyncTask.cancel(true);
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();
					RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String message = intent
						.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0))
					Toast.makeText(Podcast_1590134246_510ca6d2fc.this,
						       message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Every broadcast is ignored while the service is playing another list, so another screen's
	 * playback does not move this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!(serviceHoldsThisPlaylist()))
				return;

			if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
				intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView
						.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Positions only move the seek bar when one is attached; the label is found
				// lazily.
				if (seekBar != null) {
					int position = intent
							.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null)
						timeCurrentView = findViewById(R.id.time_current);
					if (timeCurrentView != null)
						timeCurrentView.setText(TimeFormatter
							       .formatMilliseconds(position));
				}
			} else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				// Errors replace the status text in the title view.
				if (message != null)
					setStatusText(message);
			}
		}
	}

	/**
	 * Runs on a background thread and compares each cache entry with storage and playback. It
	 * returns true when any status changed, and onPostExecute then redraws the list on the UI
	 * thread.
	 */
	final class CacheSyncTask extends
			AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean changed = false;
			// A local copy keeps the same reference for the whole loop, even if onStop clears the
			// field on the main thread.
			final AudioCacheService cacheService = Podcast_1590134246_510ca6d2fc.this.cacheService;
			if ((playlist != null) && (cacheService != null)) {
				// storageReady gates keeping retained files; downloadAllowed gates starting queued
				// downloads.
				boolean storageReady = StorageUtils.isStorageAvailable();
				boolean downloadAllowed = StorageUtils
						.isStorageWritable();
				if (audioService != null) {
					AudioItem current = null;
					// When the service is on another list, current is AudioItem.empty(). isCurrent
					// is only ever used together with playingThis, so it has no effect in that case.
					boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThis) {
						current = audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int size = playlist.size();
					// Cancellation is checked before each item, so cancel(true) stops the pass
					// between items.
					for (int i = 0; (i < size) && (!(isCancelled())); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameItem(current);
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(uri);
								// A retained entry loses retention when storage is unavailable or
								// its file is gone.
								if (cacheItem.retained) {
									boolean retain = false;
									if ((storageReady)
											&& (isCachedFilePresent(cacheService, cacheItem.fileName))) {
										retain = true;
										}
									if (!(retain)) {
										cacheService.setItemRetained(
											       uri, retain);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean retain = false;
									if ((storageReady)
											&& (isCachedFilePresent(cacheService, cacheItem.fileName))) {
										retain = true;
									}
									if (retain) {
										cacheService.setItemRetained(
											       uri, retain);
									} else {
										cacheService.setItemStatus(
											       uri,
											       CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries start downloading only for remote, non-live
								// items, and only with writable storage.
								if ((downloadAllowed)
										&& (status == CacheItem.CacheStatus.QUEUED)) {
									if ((item.isRemote())
											&& (!(item
												       .isLiveStream()))) {
										cacheService.downloadAudio(
											       item.uri, false);
										}
								} else if ((status == CacheItem.CacheStatus.PLAYING)
										|| (status == CacheItem.CacheStatus.STREAMING)) {
									// A PLAYING or STREAMING mark left on any item other than the
									// service's current one becomes STOPPED.
									if ((!(playingThis)) || (!(isCurrent))) {
										cacheService.setItemStatus(
											       uri,
											       CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current item is marked STREAMING, PLAYING or PAUSED even if the
							// cache has no entry for it yet. A playing or paused item sets changed
							// on every pass, so each sync while playing redraws the list.
							if ((playingThis) && (isCurrent)) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService
												.setItemStatus(
													       uri,
													       CacheItem.CacheStatus.STREAMING);
									} else {
										cacheService
												.setItemStatus(
													       uri,
													       CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									cacheService.setItemStatus(
										       uri,
										       CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
							}
					}
				} else {
					// Without an audio service only retention is reconciled; queued downloads and
					// playback marks are left alone.
					int size = playlist.size();
					for (int i = 0; (i < size) && (!(isCancelled())); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService
										.getCacheItem(uri);
								if (cacheItem.retained) {
									boolean retain = false;
									if ((storageReady)
											&& (isCachedFilePresent(cacheService, cacheItem.fileName))) {
										retain = true;
										}
									if (!(retain)) {
										cacheService.setItemRetained(
											       uri, retain);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean retain = false;
									if ((storageReady)
											&& (isCachedFilePresent(cacheService, cacheItem.fileName))) {
										retain = true;
									}
									if (retain) {
										cacheService.setItemRetained(
											       uri, retain);
									} else {
										cacheService.setItemStatus(
											       uri,
											       CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
							}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// No redraw after cancellation, when nothing changed, or when the recycler is gone.
			if ((!(isCancelled())) && (result.booleanValue())
					&& (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout as in onCreate.
		AdLoader.loadContentAd(this,
			       findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {
		// -1 is taken as no colour and keeps the previous value.
		if (color != -1)
			toolbarColor = color;
	}

	/**
	 * Puts an empty list with the fixed id, modes and item class into the manager's shared slot.
	 * It then asks the manager to expand it from the four track arrays and save it as JSON.
	 * PLAYLIST_EXPANDED or an ERROR broadcast ends the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.action.EXPAND",
			       null, getApplicationContext(), Podcast_1590134246_510ca6d2fc_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1590134246_510ca6d2fc/podcast_playlist_13";
		builder.playlistType = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc_Episode";
		Podcast_1590134246_510ca6d2fc_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra(
			       "com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID",
			       R.array.Podcast_1590134246_510ca6d2fc_track_files);
		intent.putExtra(
			       "com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID",
			       R.array.Podcast_1590134246_510ca6d2fc_track_titles);
		intent.putExtra(
			       "com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			       R.array.Podcast_1590134246_510ca6d2fc_track_descriptions);
		intent.putExtra(
			       "com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			       R.array.Podcast_1590134246_510ca6d2fc_track_types);
		intent.putExtra(
			       "com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
			       "Podcast_1590134246_510ca6d2fc_playlist.json");
		intent.putExtra(
			       "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter, possibly with no cache service yet; the cache connection
	 * supplies it later. Later calls swap the list into the existing adapter. The saved scroll is
	 * then restored and any autoplay request consumed.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			/* No existing adapter, create a new one */
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				       cacheService,
				       R.layout.podcast_list_row_podcast_1590134246_510ca6d2fc));
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null)
					adapter.setCacheSnapshot(cacheService);
			}
		}
		restoreScrollPosition();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// The same rule as in onServiceConnected: start when stopped, or when paused
					// on another list.
					if (audioService.isStopped()) {
						playTrack(autoPlayTrack);
					} else if ((audioService.isPaused()) && (!(thisPlaylist)))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
				} else if (startPlaybackPending) {
					boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()) {
						playTrack(0);
					} else if ((audioService.isPaused()) && (!(thisPlaylist))) {
						playTrack(0);
					}
				} else {
					// Nothing pending, so startPlaybackPending is left untouched.
					return;
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * As written this yields SEQUENTIAL, because the local starts non-null; the fallback through
	 * playlist and service applies only to a null start.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// getPreferences is private to this activity class, and a missing entry scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored. -1, meaning no row is fully visible, becomes
			// 0. The playback state and current index are stored as well, and commit writes
			// synchronously.
			int index = layoutManager
			   .findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState",
							       playlist.playbackState.name());
						editor.putInt("currentTrack",
							       playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both the service and the list exist and the service holds this same list.
	 */
	private boolean serviceHoldsThisPlaylist() {
		boolean result = false;
		if ((audioService != null) && (playlist != null))
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Create the menu items
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Set menu item attributes
		if (shareMenuEnabled) {
			// When sharing is enabled the share entry is always shown in the toolbar with its
			// icon; otherwise it is removed.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
				item.setShowAsAction(
					       MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(
						       R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only for lists that can be refreshed. An animation requested
		// before the menu existed starts now that the entry does.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super
				.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track is shown only when the service holds this list and it has a current
		// index.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null)) {
				boolean thisPlaylist = playlist.isSamePlaylist(audioService
					       .getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if ((thisPlaylist) && (trackIndex != -1))
					visible = true;
			}
			item.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.preferences: {
			Intent i = new Intent(this, PodcastPreferences.class);
			startActivity(i);
			handled = true;
			break;
		}
		case R.id.stop: {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(),
					       null, this, audioService.getClass()));
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			boolean thisPlaylist = false;
			int index = -1;
			if ((playlist != null) && (audioService != null)) {
				thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				index = playlist.getCurrentIndex();
			}
			if ((thisPlaylist) && (index != -1)) {
				Intent i = new Intent(this, Podcast_1590134246_510ca6d2fc_Episode.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.putExtra("TRACK_INDEX", index);
				// Only the index travels in the intent. The episode screen gets the list through
				// the manager's shared slot, and onEpisodeClick does the same.
				Podcast_1590134246_510ca6d2fc_PlaylistManager.setLoadedPlaylist(playlist);
				startActivity(i);
			} else {
				Toast.makeText(this, R.string.no_current_track,
					       Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll is saved first so refreshAdapter can restore it once the expanded list
			// arrives.
			saveScrollPosition();
			expandPlaylist();
			buildAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		// Each repeat entry is consumed only when a list exists; otherwise the base class sees the
		// selection.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.share: {
			// An active service supplies the now-playing text, unless it equals the no-track
			// string, followed by a space and the current item's URI. Otherwise the list's current
			// item is described, and as a last resort the activity name.
			String nowPlaying = "";
			if ((audioService != null) && (audioService.isActive())) {
				String playlistInfo = audioService.getNowPlayingText();
				if ((playlistInfo != null) && (playlistInfo.length() > 0)
						&& (!(playlistInfo.equals(getString(R.string.no_track)))))
					nowPlaying = getString(R.string.listening_to,
						       playlistInfo);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (nowPlaying.length() > 0)
						nowPlaying = new StringBuilder()
								.append(nowPlaying)
								.append(" ")
								.toString();
					nowPlaying = new StringBuilder()
							 .append(nowPlaying)
							 .append(currentItem.uri)
							 .toString();
			}
			} else if ((playlist != null)
					&& (playlist.getCurrentIndex() != -1)) {
				nowPlaying = getListeningText(playlist.getCurrentItem());
			}
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to,
					       AnalyticsUtils.getActivityName(this, analyticsId));
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(i);
			handled = true;
			break;
		}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Asks the manager to load the saved JSON list if it is no older than ageMillis. The outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long ageMillis) {
		Intent intent = new Intent(
			       "com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.action.LOAD", null, this,
			       Podcast_1590134246_510ca6d2fc_PlaylistManager.class);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
			       "Podcast_1590134246_510ca6d2fc_playlist.json");
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
		startService(intent);
	}

	/**
	 * With a refresh entry, its action view expands now and nothing is left pending. Without one,
	 * refreshAnimating is set so that onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean animate = true;
		if (refreshItem != null) {
			animate = false;
			MenuItemCompat.expandActionView(refreshItem);
		}
		refreshAnimating = animate;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshAnimating = false;
	}

	/**
	 * Marks the index current and takes the item from the adapter. The list is handed to the
	 * service and a PLAY intent sent. A non-negative value from getCacheIndex for the item's URI
	 * goes along as SEEK_TO.
	 */
	private void playTrack(int index) {

		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent i = new Intent(audioService.getPlayAction(), null, this,
				       audioService.getClass());
			i.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", index);
			if ((cacheService != null)) {
				int offset = cacheService.getCacheIndex(item.uri);
				if (offset >= 0)
					i.putExtra("com.soldedex.andapps21.extra.SEEK_TO", offset);
			}
			startService(i);
			// The title view reference is dropped; setStatusText finds it again on its next use.
			trackTitleView = null;
			// Without a live binding, the play intent itself is used to bind, so audioService gets
			// filled.
			if (!(serviceBound)) {
				serviceBinding = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * The list travels through the manager's shared slot, which is set before startService; the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			       "com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc.PlaylistManager.action.SAVE", null, this,
			       Podcast_1590134246_510ca6d2fc_PlaylistManager.class);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
			       "Podcast_1590134246_510ca6d2fc_playlist.json");
		Podcast_1590134246_510ca6d2fc_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The mode goes to the service, the list and a shared preferences file. A non-empty text is
	 * shown through the single reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

			SharedPreferences prefs = getSharedPreferences(
				       "com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
			if (toastText != null) {
				if (toastText.length() > 0) {
				if (toast == null)
					toast = Toast
							.makeText(this, "",
								       Toast.LENGTH_SHORT);
				if (toast != null) {
		toast.setText(toastText);
		toast.show();
		}
		}
		}

	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent i = new Intent(audioService.getPlayAction(),
						       null, this, audioService.getClass());
					// Plays the list's current index, or 0 without a list.
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", index);
					i.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
					startService(i);
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
				}
			case R.id.stop: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
						       null, this, audioService.getClass());
					startService(i);
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(),
						       null, this, audioService.getClass());
					startService(i);
				}
				break;
			}
			// With the service on this list, the step goes through the service. Otherwise only
			// this list's current index moves and the rows are redrawn.
			case R.id.prev: {
				if (serviceHoldsThisPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(),
						       null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.next: {
				if (serviceHoldsThisPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null,
						       this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.indicator_shuffle: {
	    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
	    } else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
			}
			break;
			}
			case R.id.indicator_repeat: {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step. A missing list counts as OFF.
				Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeat) {
			case OFF:
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
					break;
			case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										       getString(R.string.repeating_all_songs));
						break;
			case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Lower-cases the type name and appends "_event", giving "podcast_event".
	 */
	private static String buildAnalyticsEventName() {
		StringBuilder b = new StringBuilder();
		b.append("Podcast".toLowerCase());
		b.append("_event");
		return b.toString();
	}

	/**
	 * Builds "title (artist, album, year) uri" from whichever tags are present, then wraps it in
	 * the listening_to string. Example: title "Ep 1" with only artist "Ann" gives "Ep 1 (Ann) "
	 * followed by the URI. With no title only the URI is used.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = ((artist != null) && (artist.length() > 0));
				boolean showAlbum = ((album != null) && (album.length() > 0));
				boolean showYear = ((year != null) && (year.length() > 0));
				if ((showArtist) || (showAlbum) || (showYear)) {
					StringBuilder b = new StringBuilder();
					b.append(title).append(" (");
					if (showArtist) {
						b.append(artist);
						if (showAlbum)
							b.append(", ").append(album);
						if (showYear) {
							// The year is parsed by DateParser and shown as a year with
							// abbreviated fields.
							Date date = DateParser.parse(year);
							b.append(", ")
									.append(DateUtils.formatDateTime(this,
										       date.getTime(),
										       DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (showAlbum) {
						b.append(album);
						if (showYear) {
							Date date = DateParser.parse(year);
							b.append(", ")
									.append(DateUtils.formatDateTime(this,
										       date.getTime(),
										       DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else if (showYear) {
						Date date = DateParser.parse(year);
						b.append(DateUtils.formatDateTime(this,
								       date.getTime(),
								       DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL));
					}
					b.append(")");
					title = b.toString();
			}
				StringBuilder b = new StringBuilder();
				if (title.length() > 0)
					b.append(title).append(" ");
			b.append(item.uri);
				text = b.toString();
			} else {
			// With no title, only the URI is used. A null item gives an empty text.
			String uri = item.uri;
			if ((uri != null) && (uri.length() > 0))
				text = item.uri;
		}
		}
		// Only non-empty text is wrapped; empty text is returned as is, so callers can fall back.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1590134246_510ca6d2fc_activity_title);
	}

	@Override
	public final void onEpisodeClick(int index) {
		// Negative positions are ignored.
		if (index < 0)
			return;

		Intent i = new Intent(this, Podcast_1590134246_510ca6d2fc_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", index);
		// Only the index travels in the intent; the list goes through the shared slot. Launching
		// waits for any interstitial ad through AdLoader.
		Podcast_1590134246_510ca6d2fc_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, i));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Each entry uses the action as group id and the row position as item id. Remote items without
	 * a local file get download and stream entries. Other items get entries from
	 * playlist.playbackState. Share is added to every valid row when enabled.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int viewPosition) {
		if ((playlist != null) && (playlist.isValidIndex(viewPosition))) {
			AudioItem item = playlist.getItem(viewPosition);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (cacheService != null) {
				boolean isCurrent = false;
				// The download branch applies only to a remote item that is not a local file and
				// has no cached local file.
				if ((item != null) && (item.isRemote()) && (!(item.isLocalFile())) && (!(cacheService.hasLocalFile(item.uri)))) {
					if (downloadEnabled) {
						String uri = item.uri;
						boolean allow = false;
						CacheItem.CacheStatus status;
						if (cacheService != null) {
							status = cacheService.getItemStatus(uri);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while it
							// streams.
							if ((status != CacheItem.CacheStatus.QUEUED)
									&& (status != CacheItem.CacheStatus.DOWNLOADING)
									&& (status != CacheItem.CacheStatus.DOWNLOADED)
									&& (status != CacheItem.CacheStatus.PLAYING))
								allow = true;
						}
						if (allow) {
							if (cacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(COMPOUND_ID_PLAY_DOWNLOADED, viewPosition, 0,
									       R.string.audio_context_menu_download_and_play);
							}
							menu.add(COMPOUND_ID_DOWNLOAD, viewPosition, 0,
								       R.string.audio_context_menu_download);
						}
					}
					{
						String uri = item.uri;
						boolean allow = false;
						CacheItem.CacheStatus status;
						if (cacheService != null) {
							status = cacheService.getItemStatus(uri);
							// Cancel is offered only while a download runs.
							if (status == CacheItem.CacheStatus.DOWNLOADING)
								allow = true;
						}
						if (allow) {
							menu.add(COMPOUND_ID_CANCEL_DOWNLOAD, viewPosition, 0,
								       R.string.audio_context_menu_cancel_download);
						}
					}
					{
						String uri = item.uri;
						boolean allow = false;
						CacheItem.CacheStatus status;
						if (cacheService != null) {
							status = cacheService.getItemStatus(uri);
							if ((status != CacheItem.CacheStatus.STREAMING)
									&& (status != CacheItem.CacheStatus.DOWNLOADING)
									&& (status != CacheItem.CacheStatus.DOWNLOADED)
									&& (status != CacheItem.CacheStatus.PLAYING))
								allow = true;
						}
						if (allow) {
							menu.add(COMPOUND_ID_STREAM, viewPosition, 0,
								       R.string.audio_context_menu_stream);
						}
					}
					// Current means the service holds this list and the row is its current index.
					isCurrent = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist
							       .isCurrentIndex(viewPosition)));
					if ((isCurrent) && (audioService.isPlaying())) {
						menu.add(COMPOUND_ID_PAUSE, viewPosition, 0,
							       R.string.audio_context_menu_pause);
					}
					if ((isCurrent) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
						menu.add(COMPOUND_ID_STOP, viewPosition, 0,
							       R.string.audio_context_menu_stop);
						// Rewind appears for the current track once its position is past 0, and
						// for other rows when the cache index for the URI is above 0.
						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(COMPOUND_ID_REWIND, viewPosition, 0,
								       R.string.audio_context_menu_rewind);
					} else if (cacheService.getCacheIndex(item.uri) > 0) {
						menu.add(COMPOUND_ID_REWIND, viewPosition, 0,
							       R.string.audio_context_menu_rewind);
					}
				} else {
					isCurrent = ((audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist
							       .isCurrentIndex(viewPosition)));
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this row is current and already playing.
					if ((!(isCurrent)) || (state != AudioService.PlaybackState.Playing))
						menu.add(COMPOUND_ID_PLAY, viewPosition, 0,
							       R.string.audio_context_menu_play);
					if (isCurrent) {
						// Pause also appears while preparing, and Stop in any state but Stopped.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
							menu.add(COMPOUND_ID_PAUSE, viewPosition, 0,
								       R.string.audio_context_menu_pause);
						if (state != AudioService.PlaybackState.Stopped)
							menu.add(COMPOUND_ID_STOP, viewPosition, 0,
								       R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0))
							menu.add(COMPOUND_ID_REWIND, viewPosition, 0,
								       R.string.audio_context_menu_rewind);
					} else if (cacheService.getCacheIndex(item.uri) > 0) {
						menu.add(COMPOUND_ID_REWIND, viewPosition, 0,
							       R.string.audio_context_menu_rewind);
					}
					if (item != null) {
						// Delete appears only when the cache holds a local file for the item.
						if (cacheService.hasLocalFile(item.uri))
							menu.add(COMPOUND_ID_DELETE, viewPosition,
								       0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled)
				menu.add(COMPOUND_ID_SHARE, viewPosition, 0,
					       R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu entries carry the action as group id and the track position as item id, as
		// added in onCreateContextMenu. The group ids therefore have to stay distinct from each
		// other.
		int trackIndex = item.getItemId();
		int groupId = item.getGroupId();
		// Entries without a position are passed to the base class.
		if (trackIndex != -1) {
			switch (groupId) {
			case COMPOUND_ID_SHARE: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = getListeningText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AnalyticsUtils
									       .getActivityName(this, analyticsId));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								       Toast.LENGTH_LONG).show();
							}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
	  case COMPOUND_ID_RINGTONE:
				if (ringtoneEnabled) {
					// Without write-settings access the settings screen is asked first, then the
					// storage permission. Codes 1, 2 and 3 stand for ringtone, notification and
					// alarm.
					if (canWriteSettings()) {
						saveWithStoragePermission(1, trackIndex);
					} else {
						saveWithSettingsPermission(1, trackIndex);
					}
				}
				break;
			case COMPOUND_ID_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(2, trackIndex);
					} else {
						saveWithSettingsPermission(2, trackIndex);
					}
				}
				break;
			case COMPOUND_ID_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						saveWithStoragePermission(3, trackIndex);
					} else {
						saveWithSettingsPermission(3, trackIndex);
					}
				}
				break;
			case COMPOUND_ID_DETAILS:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to start the lookup.
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			default:
				switch (groupId) {
				case COMPOUND_ID_PLAY:
				case COMPOUND_ID_STREAM:
					// Play and stream share one path; the service decides how to reach the item.
					playTrack(trackIndex);
					buildAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case COMPOUND_ID_PAUSE:
					// Pause and stop act only on the current track of this list.
					if ((audioService != null) && (playlist != null)) {
						boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if ((thisPlaylist) && (playlist.isCurrentIndex(trackIndex))) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent i = new Intent(audioService.getPauseAction(),
								       null, this, audioService.getClass());
							startService(i);
						}
					}
					break;
			case COMPOUND_ID_STOP:
					if ((audioService != null) && (playlist != null)) {
						boolean thisPlaylist = playlist.isSamePlaylist(audioService
								       .getPlaylist());
						if ((thisPlaylist) && (playlist.isCurrentIndex(trackIndex))) {
							audioService.playerType = 2;
							audioService.setActive(true);
							Intent i = new Intent(audioService.getStopAction(),
								       null, this, audioService.getClass());
							startService(i);
						}
					}
					break;
				case COMPOUND_ID_REWIND:
					if ((audioService != null) && (playlist != null)) {
						boolean isChanged = false;
						boolean thisPlaylist = playlist.isSamePlaylist(audioService
								       .getPlaylist());
						if ((thisPlaylist) && (playlist.isCurrentIndex(trackIndex))) {
							audioService.playerType = 2;
							audioService.setActive(true);
							// The current track seeks to 0. Any track also has its cache priority
							// set to 0 for its URI. The rows redraw whenever one of these was
							// done.
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemPriority(
									       playlist.getUri(trackIndex), 0);
							isChanged = true;
						} else if (cacheService != null) {
							cacheService.setItemPriority(
								       playlist.getUri(trackIndex), 0);
							isChanged = true;
						}
						if (isChanged) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case COMPOUND_ID_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null) && (audioItem.isRemote())
								&& (!(audioItem.isLiveStream()))) {
							// Without a bound cache service the download is requested by intent;
							// the service then starts if needed.
							if (cacheService == null) {
								Intent intent = new Intent(
									       "com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
									       null, getApplicationContext(),
									       AudioCacheService.class);
								intent.putExtra(
									       "com.soldedex.andapps21.extra.FROM_URI",
									       audioItem.uri);
								intent.putExtra(
									       "com.soldedex.andapps21.extra.AUTOPLAY",
									       false);
								startService(intent);
							} else {
								cacheService.downloadAudio(audioItem.uri, false);
							}
						}
					}
					break;
				case COMPOUND_ID_PLAY_DOWNLOADED:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ((audioItem != null) && (audioItem.isRemote())
								&& (!(audioItem.isLiveStream()))) {
							// A fresh request code keeps this play PendingIntent separate from
							// earlier ones. It goes to the cache service to start playback after
							// the download.
							int requestCode = IdGenerator.nextId();
							PendingIntent playIntent = createPlayPendingIntent(this,
								       playlist, trackIndex, audioItem.title, requestCode);

							// A null PendingIntent ends in an error toast instead of a download.
							if (playIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(
										       audioItem.uri, false, true, playIntent);
								} else {
									Intent intent = new Intent(
										       "com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
										       null, getApplicationContext(),
										       AudioCacheService.class);
									intent.putExtra(
										       "com.soldedex.andapps21.extra.FROM_URI",
										       audioItem.uri);
									intent.putExtra(
										       "com.soldedex.andapps21.extra.AUTOPLAY",
										       true);
									intent.putExtra(
										       "com.soldedex.andapps21.extra.AUTOPLAY_INTENT",
										       playIntent);
									startService(intent);
								}
								buildAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									       Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case COMPOUND_ID_CANCEL_DOWNLOAD:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				case COMPOUND_ID_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								// A bound service deletes directly; otherwise a DELETE intent is
								// sent with the URI.
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent intent = new Intent(
									       "com.soldedex.andapps21.AudioCache.action.DELETE", null,
									       getApplicationContext(),
									       AudioCacheService.class);
								intent.putExtra(
									       "com.soldedex.andapps21.extra.FROM_URI",
									       audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
				break;
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every group handled here, including disabled ones, is reported as handled.
		return true;
	}
}
