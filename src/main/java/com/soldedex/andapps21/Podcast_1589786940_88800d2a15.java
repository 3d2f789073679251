/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads, cached files and per-item status. The playlist
 * comes from one of two places: the playlist manager service loads or expands it and answers with
 * broadcasts to PlaylistManagerReceiver, or, when the resource arrays need no expansion, onCreate
 * builds it directly. onStart binds both services and registers four local broadcast receivers,
 * and onStop undoes all of that, so the two must stay paired. Context-menu actions are encoded as
 * menu group ids with the track index as item id, and onContextItemSelected dispatches on them.
 * Track info is fetched by a background task that starts when the progress dialog is prepared, and
 * its text lives in fields that survive recreation through the saved instance state.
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

public class Podcast_1589786940_88800d2a15 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed dialog ids passed to showDialog and removeDialog: 2 is the filled-in track info
	 * dialog and 3 is the spinner whose preparation starts the info fetch.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * ringtone request held in the pending fields.
	 */
	private static final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;

	/**
	 * Gates the download entries in the context menu; within this class it is only read.
	 */
	private static boolean cacheEnabled = true;

	/**
	 * One helper for every instance of the activity; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set when the player binding connects and cleared in onDestroy, so nearly every playback path
	 * checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheStarted records that onStart asked for the cache binding, audioCacheBound that the
	 * binding connected; either flag makes onStop unbind, so a bind still in flight is released
	 * too.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	/**
	 * The bound cache service; onStop sets it to null after unbinding, and CacheSyncTask copies it
	 * once at the start of a pass.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Local broadcast manager used to register and unregister the four receivers in onStart and
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The one running cache sync pass, replaced by startCacheSync and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated when the track info dialog is created; onPrepareDialog and onSaveInstanceState look
	 * up its child views.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info text, saved across recreation and applied after layout
	 * when the description section is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Section texts of the track info dialog; a null or empty value hides that section's heading,
	 * rule and text in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while a fetch runs, and saved under
	 * "GettingTrackInfo" so onCreate knows a fetch was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch; cancelled when the spinner is cancelled and in onDestroy.
	 */
	MetadataTask trackInfoTask;
	/**
	 * Volatile because TrackInfoDownloadListener writes it from the stream task, while isNewUrl
	 * reads it. It holds the last URL whose stream page could not be used, and it is kept across
	 * recreation under "LastBad7Html".
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource arrays need the playlist manager to expand them; it picks load versus
	 * build in onCreate and whether onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Max age handed to the load request: 1000 × 60 × 60 × 24 = 86,400,000 ms.
	 */
	private static final long playlistTimeoutMillisecs = 1000L * 60L * 60L * 24L; // 1 day
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; it is cleared
	 * after one attempt.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action view, held only while the menu keeps a refresh entry; null means the
	 * spinner cannot be shown yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can expand it later; saved as "StartProgressWhenActionReady".
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps its refresh entry; true once the playlist is known to be
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be open; OK and cancel clear it, and it is
	 * saved so a recreated activity reopens with the fetch state.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	/**
	 * Views looked up lazily; onStop drops seekBar and titleView so later calls find them again in
	 * the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	/**
	 * Last text put in the track title view, kept even when the view is missing so onCreate can
	 * restore it.
	 */
	private String statusText;
	/**
	 * -1 means no activity id is set yet. onCreate then fills it from AnalyticsUtils.getActivityId.
	 */
	int activityId = -1;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * answer; -1 in both means nothing is pending, and the type doubles as the permission request
	 * code.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;
	/**
	 * Filled from the podcast preferences on each onStart.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * One toast reused by setRepeatMode so repeated presses replace its text.
	 */
	private Toast toast = null;
	private int defaultFlagsPrimary = -536870913;
	private int defaultFlagsSecondary = -536870913;

	/**
	 * serviceStartRequested marks that bindService was called and serviceBound that it connected;
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Gate the ringtone, notification and alarm context actions; they start false and this class
	 * does not set them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareContextEnabled adds the share entry to each row's context menu, shareMenuVisible keeps
	 * the share item in the options menu.
	 */
	private boolean shareContextEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on each blink tick so the current time alternates between shown and hidden.
	 */
	private boolean timeVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on the
	 * main thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * onServiceConnected or updateAdapter first has both playlist and service consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the player service; it decides whose playlist wins and runs any pending
	 * autoplay once the service is reachable.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The binder exposes the service through serviceReference; if get() yields null the
		// playlist work is skipped, but the options menu is still refreshed at the end.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist replaces the local one,
				// so both share current index and state, and the adapter is switched to it; a
				// different non-empty playlist is left alone, and an empty or missing one is
				// replaced by this activity's playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive(true);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				// The cache sync runs again now that the playing item can be compared against the
				// playlist.
				startCacheSync();
				// && binds tighter than ||, so play starts when the service is stopped, or when it
				// is paused on another playlist; paused on this same playlist keeps the paused
				// track and drops the request.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The go-to-current-track item's visibility depends on the service, so the menu is
			// rebuilt.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it selects the cache files, lets the adapter
	 * read cache status and starts a sync pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			// Selects the shared cache file and preloads this podcast's own file; a LOADED
			// broadcast for either name triggers another sync in AudioCacheServiceReceiver.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Podcast_1589786940_88800d2a15_cache.dat");
			// The service is marked active only when it already plays this playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setActive(true);
			}
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// On disconnect the adapter stops reading cache status, so rows no longer show stale
			// download state.
			audioCacheBound = false;
			cacheSnapshot = null;
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSnapshot(null);
			}
		}
	};

	// Toggles the visibility of the current time text on each tick.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the player once a second while it plays; it reposts itself only when isPlaying is
	 * true, so a pause ends the loop until it is posted again. A position of -1 sets the bar to -1
	 * and shows 0:00.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMilliseconds(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Wraps the play intent for the cache service to fire after a download. Flags are 0, so a
	 * PendingIntent matching an existing one by request code and intent keeps the older extras;
	 * callers pass a fresh IdGenerator id.
	 */
	static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String activityTitle, final int requestCode) {
		return PendingIntent.getService(
				context,
				requestCode,
				buildPlayIntent(context, playlist, trackIndex, activityTitle),
				0);
	}

	/**
	 * Builds the service's PLAY action with the track index, player type 2, the playlist id when
	 * there is a playlist, the manager prefix and an optional title, plus a nested PendingIntent
	 * carrying the manager's load request for this podcast's playlist file.
	 */
	private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String activityTitle) {
		final Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1589786940_88800d2a15_PlaylistManager.getPrefix());
		// The title extra is left out for null or empty titles.
		if (activityTitle != null && !activityTitle.isEmpty()) {
			intent.putExtra("com.soldedex.andapps21.extra.TITLE", activityTitle);
		}
		// The nested intent gets its own IdGenerator request code so it does not collide with
		// other PendingIntents.
		final Intent playlistIntent = Podcast_1589786940_88800d2a15_PlaylistManager.buildLoadIntent(context, "Podcast_1589786940_88800d2a15_playlist.json");
		intent.putExtra(
				"com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(
					context,
					IdGenerator.nextId(),
					playlistIntent,
					0));
		return intent;
	}

	/**
	 * Builds the share text. Example: title "Ep 1", album "Show", no artist and no date give "Ep 1
	 * (Show) " followed by the uri. With no title only the uri is used, and with a null item the
	 * text is empty. A non-empty result is wrapped in the listening_to string.
	 */
	private String buildTrackTitle(final AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String audioTitle = audioItem.title;
			if (audioTitle != null && audioTitle.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String timestamp = audioItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasTimestamp = timestamp != null && timestamp.length() > 0;
				// Album, artist and date go inside the parentheses in that order, joined by ", ".
				// Example: title "Ep 1", artist "Ann" and a date give "Ep 1 (Ann, " plus the
				// formatted date and ")"; with none of the three the title stays bare.
				if (hasAlbum || hasArtist || hasTimestamp) {
					String extraInfo = audioTitle + " (";
					if (hasAlbum) {
						extraInfo += album;
						if (hasArtist) {
							extraInfo += ", " + artist;
						}
						if (hasTimestamp) {
							final Date date = DateParser.parse(timestamp);
							extraInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						extraInfo += artist;
						if (hasTimestamp) {
							final Date date = DateParser.parse(timestamp);
							extraInfo += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasTimestamp) {
						final Date date = DateParser.parse(timestamp);
						extraInfo += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					audioTitle = extraInfo + ")";
				}

				// audioTitle is non-empty in this branch, so a single space separates it from the
				// uri.
				trackTitle = (audioTitle.length() > 0 ? audioTitle + " " : audioTitle) + audioItem.uri;
			} else {
				// A missing or empty uri leaves the text empty, which the share paths replace with
				// the activity name.
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}

		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : trackTitle;
	}

	/**
	 * Stores the request first so the dialog and permission callbacks can read it. Without storage
	 * permission it shows a rationale dialog or asks directly, then returns; with permission it
	 * maps types 1, 2 and 3 to RingtoneManager types, and any other value does nothing. The
	 * pending pair is cleared once the ringtone step runs.
	 */
	private void setRingtoneWithStorageCheck(final int ringtoneType, final int trackIndex) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionPosition = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The positive button asks with the stored type as request code;
								// the negative button, any other button and cancelling all clear
								// the pending pair.
								ActivityCompat.requestPermissions(
										Podcast_1589786940_88800d2a15.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
									pendingPermissionRequest = -1;
									pendingPermissionPosition = -1;
								}
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				});
			} else {
				// Asking directly also uses the type as request code, so
				// onRequestPermissionsResult knows which ringtone kind to set.
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
			// The ringtone is set later from onRequestPermissionsResult, which reads the pending
			// pair.
			return;
		}

		switch (ringtoneType) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * Asks the playlist manager to load this podcast's saved playlist file; the answer comes back
	 * as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand instead.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.action.LOAD", null, this, Podcast_1589786940_88800d2a15_PlaylistManager.class);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1589786940_88800d2a15_playlist.json");
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Takes a finished fetch, clears the task and pending item at once so a cancel or recreation
	 * does not restart it, and posts the dialog work through mainHandler onto the main thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The spinner is removed before the info dialog is shown, so the two never
					// stack.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String status = "";
					// Null or empty metadata gives the item title and no status section; otherwise
					// a non-empty song title follows the item title after a blank line.
					if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
						final String nl = System.getProperty("line.separator");
						if (streamMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + nl + nl + streamMetadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero streamStatus reads as online; the following lines list
						// current and unique listeners, peak, maximum and bitrate, one per line.
						status = getString(streamMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ nl + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
								+ nl + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)
								+ nl + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)
								+ nl + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = status;
					// Artist, album and year are blanked so their sections are hidden for this
					// source.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Clears the track info and the dialog's scroll position before they are filled for another
	 * item.
	 */
	static void resetTrackInfo(final Podcast_1589786940_88800d2a15 podcast) {
		podcast.trackInfoTitle = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoArtist = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = "";
		podcast.trackInfoScrollY = 0;
	}

	/**
	 * Has the options menu prepared again once new track info is held.
	 */
	static void refreshTrackInfoMenu(final Podcast_1589786940_88800d2a15 podcast) {
		podcast.supportInvalidateOptionsMenu();
	}

	/**
	 * Shows the held title in the track info dialog's view while the dialog is showing. The other
	 * sections are laid out when the dialog is prepared.
	 */
	static void updateTrackInfoViews(final Podcast_1589786940_88800d2a15 podcast) {
		if (!podcast.showingTrackInfo || podcast.trackInfoView == null) {
			return;
		}
		final TextView titleTextView = (TextView) podcast.trackInfoView.findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(podcast.trackInfoTitle);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
	 * listener handles the dialog being cancelled without a button.
	 */
	private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Returns false for null and for the URL last recorded by TrackInfoDownloadListener. onPrepareDialog uses
	 * this to skip fetching a stream page that has already failed.
	 */
	private boolean isNewUrl(final String uri) {
		return uri != null && !uri.equals(lastBadUrl);
	}

	/**
	 * Yields SEQUENTIAL, the order given to playlists built here and to every loaded or expanded
	 * playlist.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playOrder = audioService.getShuffleMode();
			} else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Applies the mode to the service and to the local playlist, stores its enum name under
	 * REPEAT_MODE with a synchronous commit, and shows the text in the reused toast; null or empty
	 * text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, final String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences preferences = getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			if (text != null && text.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Stores the pending pair, then offers the system write-settings screen for this package;
	 * onActivityResult continues with REQUEST_CODE_CAN_WRITE_SETTINGS. Declining or cancelling
	 * clears the pair.
	 */
	private void requestSettingsPermission(final int ringtoneType, final int trackPosition) {
		pendingPermissionRequest = ringtoneType;
		pendingPermissionPosition = trackPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						{
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.soldedex.andapps21"));
							startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						{
							pendingPermissionRequest = -1;
							pendingPermissionPosition = -1;
						}
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	// Hands the loaded playlist to the audio service, keeping its current track if it is the same playlist.
	private void syncServicePlaylist(final Playlist update) {
		// With no service, or no update, nothing happens and the update is not handed over.
		if (audioService != null && update != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds this very playlist object no index remapping is done; a
				// playlist that is not the same playlist as the update returns early, so the
				// service keeps its own.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(update)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if it still points at the item
					// the service is playing. Otherwise that item is looked up in the update,
					// first as an item and then by uri. Example: the stored index is 3 but the
					// item now sits at 5, so indexOf gives 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = update.indexOf(currentItem);
							if (index == -1) {
								index = update.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// For -1 or an out-of-range index, the update keeps its own current index.
					if (update.isValidIndex(index)) {
						update.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the update whenever the service
				// holds a playlist.
				update.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(update);
			audioService.playerType = 2;
		}
	}

	/**
	 * The text is saved in statusText even when no view is found, so it survives recreation.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Moves the local current index first, then sends the service a play intent for that index,
	 * adding SEEK_TO when the cache reports a stored position of 0 or more. Nothing is sent
	 * without an adapter item and a service; titleView is dropped so the next title lookup finds
	 * the view again.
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
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				final int position = audioCacheService.getCacheIndex(audioItem.uri);
				if (position >= 0) {
					intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", position);
				}
			}
			startService(intent);
			titleView = null;
			// When not bound, a bind is requested as well and marked so onStop releases it.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * phone hardware for the ringtone type; each failure shows its own toast and stops. Success
	 * starts SetRingtoneService with the item, playlist folder and type, and its result arrives at
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				final AudioItem audioItem;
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
					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to string resources; any other value throws
	 * IllegalArgumentException, so callers pass only those types.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		final int nameResId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
				case RingtoneManager.TYPE_RINGTONE:
					nameResId = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					nameResId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			nameResId = R.string.alarm_sound;
		}
		return getString(nameResId);
	}

	/**
	 * Gives "podcast_event".
	 */
	private static String eventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Gives the manager a playlist built with this podcast's id, manual type, default order, no
	 * repeat and the episode class, but no tracks, then asks it to expand from four parallel
	 * resource arrays and save the result. The spinner starts here and stops on PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1589786940_88800d2a15_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1589786940_88800d2a15/podcast_playlist_7";
		builder.playlistType = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.soldedex.andapps21.Podcast_1589786940_88800d2a15_Episode";
		Podcast_1589786940_88800d2a15_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1589786940_88800d2a15_track_files);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1589786940_88800d2a15_track_titles);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1589786940_88800d2a15_track_descriptions);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1589786940_88800d2a15_track_types);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1589786940_88800d2a15_playlist.json");
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist and cache
	 * service, then restores the saved scroll row and runs any pending autoplay as
	 * onServiceConnected does.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1589786940_88800d2a15));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSnapshot(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		// Autoplay waits until both playlist and service exist; without a track request and with
		// autoPlayFirst false it returns before clearing anything.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same test as in onServiceConnected: a stopped service, or one paused on another
				// playlist, is the only case that starts playback.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Reads the row stored by saveScrollPosition from this activity's own preferences, 0 when none
	 * was stored.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Looks the view up once and keeps it; a missing view makes the call do nothing.
	 */
	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Also stores the playlist's playback state name and current index under playerState and
	 * currentTrack, using a synchronous commit; nothing is written before the layout manager
	 * exists.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, and that is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * True only when the service is bound and holds the same playlist as this screen.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so it returns true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Each call cancels an older pass, starts a new background pass and keeps it in cacheSyncTask.
	 * That one is cancelled in onStop.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * A missing telephony service counts as a phone; only PHONE_TYPE_NONE blocks setting a
	 * ringtone.
	 */
	private boolean isPhoneDevice() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present the spinner expands now and progressActive becomes false;
	 * otherwise progressActive is set to true so onCreateOptionsMenu expands it once the menu is
	 * built.
	 */
	private void showRefreshAction() {
		final boolean startProgress;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
		progressActive = startProgress;
	}

	/**
	 * Collapses the spinner if present and clears the flag, so a rebuilt menu does not restart it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * The playlist is passed through the manager's static current-playlist slot, as expandPlaylist
	 * and the episode launch also do, and the intent names only the file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.action.SAVE", null, this, Podcast_1589786940_88800d2a15_PlaylistManager.class);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1589786940_88800d2a15_playlist.json");
		Podcast_1589786940_88800d2a15_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * False for a missing service or an empty name; otherwise checks for a file at the service's
	 * local path for that name.
	 */
	private boolean cachedFileExists(final AudioCacheService audioCacheService, final String localFile) {
		return audioCacheService != null && localFile != null && localFile.length() > 0
				&& new File(audioCacheService.getLocalPath(localFile)).exists();
	}

	/**
	 * Resumes the pending ringtone request when write settings were granted on the system screen,
	 * which still goes through the storage check; without the grant the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == REQUEST_CODE_CAN_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
					setRingtoneWithStorageCheck(pendingPermissionRequest, pendingPermissionPosition);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Buttons reach the service through intents rather than direct calls. Prev and next go to the
	 * service only when it plays this playlist; otherwise they move the local index and redraw the
	 * list, or toast when there is no playlist.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts from the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
					startService(intent);
					eventName(); getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				switch (shuffleMode) {
					case SEQUENTIAL:
						shuffleMode = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
						break;

					case SHUFFLE:
					default:
						shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
						getString(R.string.audio_shuffle_is_off);
						break;
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each; a
				// missing playlist or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// Each entry's item id is a track index and its group id is the action, as added in
		// onCreateContextMenu. Item id -1 and unknown groups go to the superclass. Group 6
		// opens the track info progress dialog, which starts the fetch.
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		if (groupId != 6) {
			Intent intent = null;
			switch (groupId) {
				// Groups 1 to 3 set a ringtone kind when enabled: with write settings granted the
				// storage check runs next, otherwise the settings screen is asked for first.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithStorageCheck(1, itemId);
						} else {
							requestSettingsPermission(1, itemId);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithStorageCheck(2, itemId);
						} else {
							requestSettingsPermission(2, itemId);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithStorageCheck(3, itemId);
						} else {
							requestSettingsPermission(3, itemId);
						}
					}
					break;

				// Share builds text from the item and falls back to the activity name, then sends
				// it as plain text.
				case 4:
					if (shareContextEnabled) {
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null) {
								String text = buildTrackTitle(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				// Download-and-play applies to remote, non-live items only; the play PendingIntent
				// goes straight to a bound cache service, or rides in a DOWNLOAD intent with
				// AUTOPLAY true when not bound.
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
							final int requestCode = IdGenerator.nextId();
							final PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
							if (playIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
								} else {
									final Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}
								eventName(); getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Download without play, sent the same two ways as above.
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService == null) {
								final Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.downloadAudio(audioItem.uri, false);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// 14 (stream) and 15 (play) both start the track through playTrack.
				case 14:
				case 15:
					playTrack(itemId);
					eventName(); getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when this row is the current track on the service's
				// playlist.
				case 16:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case 17:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 2;
						audioService.setActive(true);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// On the current track the player seeks to 0; in either case a bound cache sets
				// the item's priority to 0 and the list is redrawn.
				case 18:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
							refresh = true;
						}
						if (refresh) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete goes to a bound cache service directly, or through a DELETE intent when
				// not bound.
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioCacheService == null) {
								final Intent deleteIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(menuItem);
			}
		} else if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null) {
				pendingTrackInfoItem = audioItem;
				showDialog(DIALOG_TRACK_INFO_PROGRESS);
			}
		}
		// Every handled group returns true, even when its action was skipped by a guard.
		return true;
	}

	/**
	 * Restores the track-info and refresh state before deciding how to get the playlist, because a
	 * track-info restore changes the load age.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1589786940_88800d2a15_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityId == -1) {
			activityId = AnalyticsUtils.getActivityId(this);
		}

		// True when a recreated activity was showing track info or fetching it.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra asks for that track once the service and playlist are ready;
			// -1 asks for nothing.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// With no manager work in progress, an expandable playlist is loaded and a fixed one is
		// built from the resource arrays at once. While the manager is busy, its broadcast brings
		// the playlist, and only a fresh start recomputes expandability.
		if (!Podcast_1589786940_88800d2a15_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589786940_88800d2a15_track_types, R.array.Podcast_1589786940_88800d2a15_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is one day normally and 0 while track info is showing or being fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? playlistTimeoutMillisecs : 0L);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast_1589786940_88800d2a15/podcast_playlist_7";
				final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Podcast_1589786940_88800d2a15_track_files, R.array.Podcast_1589786940_88800d2a15_track_titles, R.array.Podcast_1589786940_88800d2a15_track_descriptions, R.array.Podcast_1589786940_88800d2a15_track_types);
				trackBuilder.playlistType = Playlist.PlaylistType.MANUAL;
				trackBuilder.shuffleMode = getPlayOrder();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1589786940_88800d2a15_Episode";
				playlist = trackBuilder.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589786940_88800d2a15_track_types, R.array.Podcast_1589786940_88800d2a15_track_files);
			}
			if (Podcast_1589786940_88800d2a15_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Managed dialogs are built here once per id until removeDialog drops them, and
	 * onPrepareDialog fills them each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_PROGRESS:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling the spinner stops a running fetch and clears its state so a
						// recreation does not restart it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// OK and cancel both clear the flag, so the dialog is not reopened
								// after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Keeps the share item as an always-shown action when enabled; the refresh item is kept only
	 * when a refresh is possible, and a spinner asked for before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A fetch still running is cancelled and the service reference dropped, so later callbacks
	 * find no service.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Each case sets result; false or an unknown id falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
				break;

			// Prefers the service's now-playing text, skipping the no_track string, followed by
			// the current item's uri; otherwise the playlist's current item through
			// buildTrackTitle; otherwise the activity name.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isActive()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackTitle(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				result = true;
				break;

			// The scroll row is saved first so updateAdapter can restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				eventName(); getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;

			// Both shuffle entries return false and fall to the superclass.
			case R.id.shuffle_mode_off:
				final Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
				break;

			case R.id.shuffle_mode_on:
				final Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
				result = false;
				break;

			// Opens the episode screen for the playing track with CLEAR_TOP, handing the playlist
			// over through the manager's static slot; with no current track on this playlist it
			// toasts instead.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final int trackIndex = playlist.getCurrentIndex();
					if (!samePlaylist || trackIndex == -1) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					} else {
						final Intent episodeIntent = new Intent(this, Podcast_1589786940_88800d2a15_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", trackIndex);
						Podcast_1589786940_88800d2a15_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(episodeIntent);
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;

			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the scroll row and playback position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Track info fills or hides each section of the info view; the spinner id starts the fetch
	 * that will later show that view.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Artist, album, year, stream status and description each show heading, rule and text
			// only when their string is non-empty; an empty title shows track_has_no_title.
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				{
					final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					{
						final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						final View artistLine = trackInfoView.findViewById(R.id.artist_line);
						final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						final View albumLine = trackInfoView.findViewById(R.id.album_line);
						final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						final View yearLine = trackInfoView.findViewById(R.id.year_line);
						final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}
					}
					{
						final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}
					}

					{
						final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
							} else {
								break;
							}

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll applies after the dialog lays out the
								// description.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				final AudioItem audioItem = pendingTrackInfoItem;
				// A dialog with no item to fetch removes itself and says so. This is posted because
				// it runs while the dialog is being prepared.
				if (audioItem == null) {
					if (mainHandler != null) {
						mainHandler.post(new TrackInfoErrorRunnable(this));
					}
					break;
				}

				// Live streams fetch stream metadata unless the URL already failed, in which case
				// the title is shown alone; other items read tags from an asset file descriptor or
				// over HTTP.
				if (audioItem.trackType.isLiveStream()) {
					if (isNewUrl(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						final StreamInfoTask task = new StreamInfoTask(new TrackInfoDownloadListener(this, audioItem));
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					final TrackInfoLoadListener infoListener = new TrackInfoLoadListener(this, audioItem);

					if (audioItem.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(infoListener);
						trackInfoTask = task;
						try {
							final String fileName = audioItem.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; a
							// null or empty folder uses the uri alone.
							final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (final IOException e) {
							// When the asset cannot be opened, the task and pending item are
							// cleared and the dialog opens without the file's tags.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new ShowTrackInfoRunnable(this, audioItem));
							}
						}

					} else {
						final HttpInfoTask task = new HttpInfoTask(infoListener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * The go-to-current-track item is visible only when the service plays this playlist and it has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (samePlaylist && playlist.getCurrentIndex() != -1) {
					visible = true;
				}
			}
			gotoItem.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone kinds from setRingtoneWithStorageCheck; a denial, or
	 * an empty result from a cancelled request, sets nothing. The pending pair is cleared for
	 * every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	/**
	 * When coming back, an expandable playlist is refreshed from the manager's last status:
	 * EXPANDED starts another expansion and SAVED a load with the one-day age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			final PlaylistStatus status = Podcast_1589786940_88800d2a15_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(playlistTimeoutMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the fetch item, failed URL, dialog flag and section texts that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll is captured only while the dialog shows; otherwise no scroll key is written
		// and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The player is only bound, while the cache is also started so it keeps running past the
	 * binding; both connect later, so work that needs them waits in their onServiceConnected. Each
	 * receiver is registered only when its field is null, matching onStop, which unregisters and
	 * clears them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			final Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarted) {
			audioCacheStarted = true;
			final Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Podcast_1589786940_88800d2a15_cache.dat");
		}
		if (audioCacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync pass, unbinds the player, and detaches the adapter from the cache. requestSave receives
	 * the cache service before it is unbound and set to null.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast_1589786940_88800d2a15_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStartRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSnapshot(null);
		}

		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound || audioCacheStarted) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so the next start looks the views up again and the spinner is not left expanded.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * -1 means no swatch, and the previous toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch, final int swatchTextColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the audio_main layout, which holds the recycler, track_title, time_current and
	 * contentAdLayout views looked up by this class.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative indexes are ignored; the playlist is handed over through the manager's static slot
	 * and the episode screen opens after any interstitial ad.
	 */
	@Override
	public void onEpisodeClick(final int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		final Intent intent = new Intent(this, Podcast_1589786940_88800d2a15_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1589786940_88800d2a15_PlaylistManager.setCurrentPlaylist(playlist);

		AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Group ids encode the action and item ids the track, as onContextItemSelected reads them.
	 * Playback and cache entries appear only with a bound cache service; share appears whenever
	 * enabled.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean isCurrent = true;
				// Remote items not yet stored locally get download and stream entries chosen by
				// cache status; local or cached items get play, pause and stop chosen by the
				// playlist's state, plus delete when a local file exists.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasLocalFile(audioItem.uri)) {
					if (cacheEnabled) {
						final String trackUri = audioItem.uri;
						boolean showDownloadButtons = false;
						if (audioCacheService != null) {
							final CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(trackUri);
							// Download entries hide while the item is queued, downloading,
							// downloaded or playing; download-and-play also hides while it
							// streams.
							showDownloadButtons = cacheStatus != CacheItem.CacheStatus.QUEUED
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
									&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
									&& cacheStatus != CacheItem.CacheStatus.PLAYING;
						}
						if (showDownloadButtons) {
							if (audioCacheService.getItemStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
								menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}
					final String trackUri = audioItem.uri;
					final boolean downloading = audioCacheService != null && audioCacheService.getItemStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADING;
					if (downloading) {
						menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean showStreamButton = false;
					if (audioCacheService != null) {
						final CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(audioItem.uri);
						// Stream is offered unless the item is streaming, downloading, downloaded
						// or playing.
						showStreamButton = cacheStatus != CacheItem.CacheStatus.STREAMING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADING
								&& cacheStatus != CacheItem.CacheStatus.DOWNLOADED
								&& cacheStatus != CacheItem.CacheStatus.PLAYING;
					}
					if (showStreamButton) {
						menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
					}
					// After this check, isCurrent is true only when audioService is non-null
					// and on this playlist, so the calls below are guarded by it.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
						isCurrent = false;
					}
					if (isCurrent && audioService.isPlaying()) {
						menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(trackIndex)) {
						isCurrent = false;
					}
					final AudioService.PlaybackState playbackState = playlist.playbackState;
					// Play is offered unless this is the current track and it is playing.
					if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
					}
					if (isCurrent) {
						// Pause shows while playing or preparing, stop in any state but Stopped.
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
						menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
						menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareContextEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1589786940_88800d2a15_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Reacts to cache broadcasts: status changes redraw the list, a load of either cache file used
	 * here reruns the sync, a deletion of an item in this playlist toasts, and errors with text
	 * are shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						final int trackIndex = playlist.indexOfUri(uri);
						if (trackIndex != -1) {
							Toast.makeText(Podcast_1589786940_88800d2a15.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat")
							|| fileName.equals("Podcast_1589786940_88800d2a15_cache.dat")) {
						startCacheSync();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

			} else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast_1589786940_88800d2a15.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Brings the cache status of every playlist item in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Takes no parameters; the pass reads the playlist and services from the activity.
		 */
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(final Object... objects) {
			// The service field is read once, so onStop setting it to null during a pass does not
			// affect this pass.
			final AudioCacheService audioCacheService = Podcast_1589786940_88800d2a15.this.audioCacheService;
			boolean adapterChanged = false;
			if (playlist != null && audioCacheService != null) {
				final boolean storageAvailable = StorageUtils.isStorageAvailable();
				final boolean storageWritable = StorageUtils.isStorageWritable();

				if (audioService != null) {
					final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of its current item.
					final AudioItem playingAudioItem = samePlaylist
							? audioService.getCurrentItem()
							: AudioItem.empty();
					final int size = playlist.size();
					// The loop checks isCancelled each step, so cancel(true) from startCacheSync
					// or onStop ends a pass early.
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String trackUri = audioItem.uri;
							final boolean playingThisItem = audioItem.isSameItem(playingAudioItem);
							if (audioCacheService.containsItem(trackUri)) {
								final CacheItem cacheItem = audioCacheService.getCacheItem(trackUri);
								// A retained item loses retention when storage or its file is
								// gone; a DOWNLOADED item whose file exists becomes retained, and
								// otherwise drops to NONE.
								if (cacheItem.retained) {
									if (!(storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setItemRetained(trackUri, false);
										adapterChanged = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setItemRetained(trackUri, true);
									} else {
										audioCacheService.setItemStatus(trackUri, CacheItem.CacheStatus.NONE);
									}
									adapterChanged = true;
								}

								final CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued items start downloading once storage is writable; live
								// streams and local items are skipped. A PLAYING or STREAMING
								// status on an item that no longer plays becomes STOPPED.
								if (storageWritable
										&& cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
										audioCacheService.downloadAudio(audioItem.uri, false);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
													&& (!samePlaylist || !playingThisItem)) {
									audioCacheService.setItemStatus(trackUri, CacheItem.CacheStatus.STOPPED);
									adapterChanged = true;
								}
							}
							// The playing item's status follows the player: STREAMING or PLAYING
							// while it plays, PAUSED when paused; a stopped player leaves the
							// status unchanged.
							if (samePlaylist && playingThisItem) {
								final CacheItem.CacheStatus cacheStatus;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										cacheStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									cacheStatus = CacheItem.CacheStatus.PAUSED;
								}
								audioCacheService.setItemStatus(trackUri, cacheStatus);
								adapterChanged = true;
							}
						}
					}
				} else {
					// Without a player only retention and the downloaded state are reconciled, by
					// the same rules as above.
					final int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String trackUri = audioItem.uri;
							if (audioCacheService.containsItem(trackUri)) {
								final CacheItem cacheItem = audioCacheService.getCacheItem(trackUri);
								if (cacheItem.retained) {
									if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										continue;
									}
									audioCacheService.setItemRetained(trackUri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && cachedFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setItemRetained(trackUri, true);
									} else {
										audioCacheService.setItemStatus(trackUri, CacheItem.CacheStatus.NONE);
									}
								}
								adapterChanged = true;
							}
						}
					}
				}
			} else if (playlist != null) {
				final AudioCacheService service = audioCacheService;
			}
			// Tells onPostExecute whether any status changed and the list needs a redraw.
			return adapterChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread; a cancelled pass does not redraw.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist; state changes redraw rows,
	 * position changes move the seek bar and time, and an error's text replaces the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
				intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int playPosition = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playPosition);
					setCurrentTime(TimeFormatter.formatMilliseconds(playPosition));
				}
			} else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a load or expansion replaces the local playlist, lines it
	 * up with the service's current track and refreshes the list, and a failed load starts an
	 * expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist update;
			boolean sameAsService;
			String status;
			if ("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameAsService is decided from the previous local playlist, before it is replaced
				// below: the service holds no playlist, or it holds the same one.
				sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlayOrder();
				// A loaded playlist gets no repeat and the default order, is matched with the
				// service's current track, shown, then saved back through the manager.
				update = Podcast_1589786940_88800d2a15_PlaylistManager.getCurrentPlaylist();
				if (update != null) {
					playlist = update;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();

					savePlaylist();
					// When the service held no playlist or the old one, it is handed the new
					// playlist even if syncServicePlaylist returned early.
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

			} else if ("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays.
				expandPlaylist();
			} else if ("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				sameAsService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				repeatMode = Playlist.RepeatMode.OFF;
				shuffleMode = getPlayOrder();
				update = Podcast_1589786940_88800d2a15_PlaylistManager.getCurrentPlaylist();
				if (update != null) {
					playlist = update;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();

					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				// The spinner stops after an expansion whether or not a playlist was set.
				hideRefreshAction();
			} else if ("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.soldedex.andapps21.Podcast_1589786940_88800d2a15.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING has an effect here, stopping the spinner.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's two outcomes; both are matched and neither triggers any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Shows the info dialog with only the item's title and description, posted when the asset
	 * cannot be opened: removes the spinner, clears the fields, then refills them and opens the
	 * dialog.
	 */
	static final class ShowTrackInfoRunnable implements Runnable
	{
	    final Podcast_1589786940_88800d2a15 podcast;
	    final AudioItem item;

	    ShowTrackInfoRunnable(Podcast_1589786940_88800d2a15 podcast, AudioItem audioItem)
	    {
	        this.podcast = podcast;
	        this.item = audioItem;
	    }


	    @Override
	    public final void run()
	    {
	        podcast.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        Podcast_1589786940_88800d2a15.resetTrackInfo(this.podcast);
	        Podcast_1589786940_88800d2a15.updateTrackInfoViews(this.podcast);
	        this.podcast.trackInfoTitle = this.item.title;
	        this.podcast.trackInfoArtist = "";
	        this.podcast.trackInfoAlbum = "";
	        this.podcast.trackInfoYear = "";
	        this.podcast.trackInfoShoutcast = "";
	        this.podcast.trackInfoDescription = this.item.description;
	        Podcast_1589786940_88800d2a15.refreshTrackInfoMenu(podcast);
	        podcast.showingTrackInfo = true;
	        this.podcast.showDialog(DIALOG_TRACK_INFO);
	    }
	}

	/**
	 * Posted when the spinner is prepared with no item: removes the spinner and shows the
	 * unable_to_get_track_info toast.
	 */
	static final class TrackInfoErrorRunnable implements Runnable
	{
	    final Podcast_1589786940_88800d2a15 podcast;

	    TrackInfoErrorRunnable(Podcast_1589786940_88800d2a15 podcast)
	    {
	        this.podcast = podcast;
	    }

	    @Override
	    public final void run()
	    {
	        podcast.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
	        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
	}
}
