/*
 * Shows a podcast episode list in a RecyclerView, drives playback through a bound AudioService and
 * drives downloads through a bound AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers, and onStop saves state, unbinds and unregisters them, so the
 * service fields are set only between those two calls. The playlist is either built at once from
 * resource arrays in onCreate or, when it is expandable, requested from the playlist manager
 * service. That service answers with LOADED, NOT_LOADED or EXPANDED broadcasts, and the receiver
 * then pushes the list to the adapter and the player. A CacheSyncTask brings each item's cache
 * status in line with the files on storage and with the player state. Menu entries and control
 * buttons become service intents, and a track info dialog is filled from metadata that background
 * tasks fetch.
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

public class Podcast_1589786822_2893e26132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means the analytics id has not been looked up yet. onCreate fills it once, and the share
	 * actions use it to get the activity name for their fallback text.
	 */
	int activityId = -1;

	/**
	 * The item whose metadata lookup is running. Context menu group 6 sets it before
	 * showDialog(3). It is saved as the "GettingTrackInfo" parcelable, so after recreation
	 * onCreate treats track info as still wanted.
	 */
	AudioItem trackInfoItem;

	/**
	 * Static, so every instance shares it. It gates the download entries that onCreateContextMenu
	 * adds for remote items.
	 */
	private static boolean downloadsAllowed = true;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Replaced in onStart by the value that PodcastPreferences returns.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * A single Toast is reused by setRepeatMode, so quick repeated taps on the repeat indicator
	 * replace its text instead of queueing new toasts.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * These three flags gate context menu groups 1, 2 and 3. While one is false, selecting its
	 * group does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled decides whether onCreateContextMenu adds the share entry and whether group 4
	 * acts. shareInMenu decides whether the options menu keeps its share item.
	 */
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Inflated anew in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
	 * the scroll offset of its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the description scroll view. It is saved only while the dialog is
	 * showing, reset to 0 for freshly filled info, and applied after layout by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the track info dialog contents. fillTrackInfo writes them,
	 * onPrepareDialog hides each section whose string is null or empty, and all of them go into
	 * the saved state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * audioBinding is set when bindService is issued, and audioBound when the connection arrives.
	 * onStop unbinds if either flag is set, so a bind that has not yet connected is also released.
	 */
	private boolean audioBound = false;
	private boolean audioBinding = false;
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service through serviceReference, so the activity calls the
			// service object directly instead of sending intents for queries.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioBound = true;
			// Player type 2 is the value this screen writes every time it hands the service a list
			// or makes it active.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// Service has no playlist: give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setActive(true);
				}
				else {
					// If service list is what were expecting (or close enough), set our list to what's playing
					if (playlist.isSamePlaylist(serviceList)) {
						// Adopting the service's own instance keeps the current index and playback
						// state shown here in step with what is actually playing. If the service
						// holds a different list, neither list is changed.
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setActive(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) { adapter.setPlaylist(serviceList); }
					}
				}
				// The previous sync task is cancelled before a new one starts, so only one task
				// writes cache statuses at a time.
				if (cacheSyncTask != null) { cacheSyncTask.cancel(true); }
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) { cacheSyncTask.execute(); }
				// autoPlayTrack comes from the "AutoPlayTrack" intent extra. Playback starts only
				// when the service is stopped, or paused on another list. Both autoplay fields are
				// then cleared whether or not playback started, so the request acts only once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) { playTrack(autoPlayTrack); }
					autoPlayTrack = -1; pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) { playTrack(0); pendingAutoPlay = false; }
			}
			// Update the options menu (menu items might need enabling/disabling)
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView trackTitle;

	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;
	/**
	 * Cache service connection. On connect it selects the cache files, hands the service to the
	 * adapter as its cache snapshot and restarts the sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			audioCacheBound = true;
			// Selects the shared cache file and preloads this screen's own cache file. onStart
			// repeats the same two calls when the service is already bound.
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.preloadCache("Podcast_1589786822_2893e26132_cache.dat");
			if (audioService != null && playlist != null) {
				// The player is made active again only if it already holds this screen's list, so
				// other playback is left alone.
				if (playlist.isSamePlaylist(audioService.getPlaylist())) { audioService.setActive(true); }
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) { adapter.setCacheSnapshot(audioCacheService); }
			if (cacheSyncTask != null) { cacheSyncTask.cancel(true); }
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) { cacheSyncTask.execute(); }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The adapter snapshot is cleared so rows no longer read statuses from a service that
			// has gone away.
			audioCacheBound = false;
			cacheSnapshot = null;
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) { adapter.setCacheSnapshot(null); }
		}
	};

	private CacheSyncTask cacheSyncTask;
	private CacheSnapshot cacheSnapshot;

	private boolean blinkVisible;
	/**
	 * Each tick flips timeCurrent between visible and invisible, and blinkVisible alternates so
	 * the next tick does the opposite.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and the elapsed time from the service position. A position of -1 means
	 * there is no position: the progress is set to -1 and the time shows "0:00". The runnable
	 * posts itself again after 1000 ms only while playing, so it stops once playback pauses or
	 * stops.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						// The time view is looked up on first use and kept. onStop does not clear
						// it, unlike trackTitle and seekBar.
						if (timeCurrent == null) {
							timeCurrent = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrent != null) {
							timeCurrent.setText(TimeFormatter.formatMilliseconds(position));
						}
					}
					else {
						seekBar.setProgress(position);
						if (timeCurrent == null) {
							timeCurrent = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrent != null) {
							timeCurrent.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Filled in onCreate from the default display. -1 stays if no display is returned.
	 */
	private int rotation = -1;

	/**
	 * volatile because it is also read through isNewUrl. It is kept across recreation
	 * under "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * The running lookup task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and it is set to null once a result is shown.
	 */
	MetadataTask metadataTask;

	/**
	 * True when the list comes from the playlist manager instead of the resource arrays. It is
	 * saved in state, it decides whether onStop saves the list, and it decides whether onRestart
	 * reloads or expands.
	 */
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
	/**
	 * The refresh menu item whose action view, when expanded, serves as the progress indicator. It
	 * is null when the menu has no refresh item.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when progress is asked for before the menu exists. onCreateOptionsMenu starts the
	 * progress later and clears the flag.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item. It is true only for expandable lists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Last status or error text put in the title view. It is saved in state and shown again after
	 * recreation.
	 */
	private String statusText;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Pending ringtone request: type 1 is ringtone, 2 notification and 3 alarm, with -1 meaning
	 * none. The type also serves as the permission request code, and permissionTrack is the list
	 * position to use once the permission arrives.
	 */
	private int permissionRequest = -1;
	private int permissionTrack = -1;
	/**
	 * Static, so one checker serves every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	/**
	 * If storage write permission is already granted, the ringtone is set at once and the pending
	 * request is cleared. Otherwise the request stays stored, and onRequestPermissionsResult
	 * completes it. The rationale dialog clears it if the user declines or cancels.
	 */
	private void startRingtoneSet(final int type, final int position) {
		permissionRequest = type;
		permissionTrack = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The stored type is used as the request code.
								// onRequestPermissionsResult maps codes 1 to 3 back to ringtone
								// types.
								ActivityCompat.requestPermissions(Podcast_1589786822_2893e26132.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequest = -1;
								permissionTrack = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequest = -1;
						permissionTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Any type other than 1, 2 or 3 sets nothing, but the pending request is still
				// cleared below.
				case 1: { setRingtone(position, RingtoneManager.TYPE_RINGTONE); break; }
				case 2: { setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break; }
				case 3: { setRingtone(position, RingtoneManager.TYPE_ALARM); break; }
			}
			permissionRequest = -1;
			permissionTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the list from its JSON file, if that file is no
	 * older than maxAgeMillis. The answer arrives as a LOADED or NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.action.LOAD", null, this, Podcast_1589786822_2893e26132_PlaylistManager.class);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1589786822_2893e26132_playlist.json");
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The lookup has ended and its progress dialog is gone: the task and item are cleared, so a
	 * later state save does not restart the lookup.
	 */
	void clearTrackInfoLookup() {
		metadataTask = null;
		trackInfoItem = null;
	}

	/** The description of newly filled track info is shown from its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built anew for the item whose fields are being shown. */
	void removeTrackInfoDialog() {
		// Removing dialog 2 makes onCreateDialog inflate a fresh view the next time the dialog is
		// shown.
		removeDialog(2);
	}

	/** Shows the track info dialog for the item, filled from the stream metadata if there is any */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The lookup state is cleared at once, and the dialog work is posted to the handler so it
		// runs on the main thread. Inside, the progress dialog is removed first and
		// showingTrackInfo is set before showDialog, because onPrepareDialog fills the view only
		// when that flag is true.
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * StreamMetadata.empty() is compared by identity and treated like null. Artist, album and year
	 * are always cleared, so those sections stay hidden. Example: title "Ep 1" with current song
	 * "X" becomes "Ep 1", two line separators, then "X".
	 */
	private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// A non-zero streamStatus selects the online string. The five status lines are joined
			// by the line separator, with none after the last line.
			shoutcastInfo = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showStatusText(final String text) {
		// The text is stored so onSaveInstanceState keeps it. The title view is looked up on first
		// use because onStop clears it.
		statusText = text;
		if (trackTitle == null) { trackTitle = (TextView) findViewById(R.id.track_title); }
		if (trackTitle != null) { trackTitle.setText(text); }
	}

	/**
	 * The mode is applied to the service and the local list, then saved under "REPEAT_MODE" in a
	 * shared preferences file. commit writes it synchronously. A toast is shown only for a
	 * non-empty message, and the options menu passes null, so only the repeat indicator shows one.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastString) {
		if (audioService != null) { audioService.setRepeatMode(repeatMode); }
		if (playlist != null) { playlist.repeatMode = repeatMode; }
		final SharedPreferences prefs = getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastString != null && toastString.length() > 0) {
			if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if (toast != null) { toast.setText(toastString); toast.show(); }
		}
	}

	/**
	 * Opens the system screen for modifying system settings for this package, with request code
	 * 50. onActivityResult then checks canWriteSettings and, if it passes, continues with
	 * startRingtoneSet using the stored type and position.
	 */
	private void requestWriteSettings(final int type, final int position) {
		permissionRequest = type;
		permissionTrack = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.soldedex.andapps21"));
						startActivityForResult(settingsIntent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						permissionRequest = -1;
						permissionTrack = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequest = -1;
				permissionTrack = -1;
			}
		});
	}

	private void showPermissionDialog(final String text, final DialogInterface.OnClickListener buttonClickListener, final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		// Dismissing by back or outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, buttonClickListener).setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Hands a freshly loaded list to the player while keeping its place. If the service has no
	 * list, the loaded one is given over directly. If the service list is identical to the field
	 * playlist, only the playback state is copied. If the service plays a different playlist, the
	 * method returns without touching the service. Both receivers assign playlist before calling,
	 * so the identity test compares the service list with the loaded list itself.
	 */
	private void setPlaylistForService(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loaded)) {
						return;
					}
					int newCurrentIndex = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only when it points at the item the
					// service reports as current. Otherwise that item is searched for in the
					// loaded list, first as an item and then by URI, and -1 results if it is
					// absent.
					if (newCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
						// Audio item in local/newly loaded playlist is not the same as currently playing item
						// If we can find the current audio item in the local, set the new current index to that
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newCurrentIndex = loaded.indexOf(currentItem);
							if (newCurrentIndex == -1) {
								// No exact match - try the URL
								newCurrentIndex = loaded.indexOfUri(currentItem.uri);
							}
						}
						else {
							newCurrentIndex = -1;
						}
					}
					// An invalid index such as -1 leaves the loaded list's own current index
					// unchanged.
					if (loaded.isValidIndex(newCurrentIndex)) { loaded.setCurrentIndex(newCurrentIndex); }
				}
				loaded.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.playerType = 2;
		}
	}

	/**
	 * Returns false for a null URI and for the URI in lastBadUrl. onPrepareDialog uses this test
	 * to skip the stream metadata fetch for that URI.
	 */
	private boolean isNewUrl(final String uri) { return (uri != null && !uri.equals(lastBadUrl)); }

	/**
	 * This is static and takes the cache service because the background task calls it. It returns
	 * false when the cache service is unbound or the name is null or empty.
	 */
	static boolean isCacheFileAvailable(final AudioCacheService audioCacheService, final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Before API 23 there is no runtime check, so the result is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { canWrite = Settings.System.canWrite(this); }
		return canWrite;
	}

	/**
	 * Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE counts as having
	 * no telephony.
	 */
	private boolean hasTelephony() {
		boolean telephonyAvailable = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) { telephonyAvailable = false; }
		}
		return telephonyAvailable;
	}

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Throws for any other value. Every caller passes one of the three RingtoneManager type
	 * constants.
	 */
	private String ringtoneTypeName(final int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM: { stringResId = R.string.alarm_sound; break; }
			case RingtoneManager.TYPE_NOTIFICATION: { stringResId = R.string.notification_sound; break; }
			case RingtoneManager.TYPE_RINGTONE: { stringResId = R.string.ringtone; break; }
			default: { throw new IllegalArgumentException("Invalid type: " + ringtoneType); }
		}
		return getString(stringResId);
	}

	/**
	 * Each check below shows a toast and returns when it fails: storage mounted, playlist present,
	 * valid position, not a live stream, and, for the ringtone type only, telephony available. The
	 * work itself is done by SetRingtoneService, which gets the item, the playlist folder and the
	 * type.
	 */
	private void setRingtone(final int position, final int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.trackType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * If the menu item does not exist yet, progressPending stays true and onCreateOptionsMenu
	 * starts the progress once the item is found.
	 */
	private void startRefreshProgress() { progressPending = true; if (refreshItem != null) { MenuItemCompat.expandActionView(refreshItem); progressPending = false; } }

	/**
	 * The pending flag is cleared even without a menu item, so a later menu creation does not
	 * start stale progress.
	 */
	private void stopRefreshProgress() { if (refreshItem != null) { MenuItemCompat.collapseActionView(refreshItem); } progressPending = false; }

	/**
	 * Example: title "Ep 1", artist "A", no album, with a date gives "Ep 1 (A, <date>) <uri>". An
	 * empty title gives the URI alone, and a null item gives an empty result. A non-empty result is
	 * wrapped in listening_to.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String publishDate = item.date;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasDate = publishDate != null && publishDate.length() > 0;
				if (hasArtist || hasAlbum || hasDate) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) { details += ", " + album; }
						// The date string goes through DateParser and is formatted as an
						// abbreviated date in the device locale, after a comma that separates it
						// from the artist or album.
						if (hasDate) { final Date date = DateParser.parse(publishDate); details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE); }
					}
					else if (hasAlbum) {
						details += album;
						if (hasDate) { final Date date = DateParser.parse(publishDate); details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE); }
					}
					else if (hasDate) {
						final Date date = DateParser.parse(publishDate); details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					title = details + ")";
				}
				// The item URI always follows the title text, separated by one space.
				nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					// Default to filename
					nowPlaying = item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playback state name and the current index. It runs on every onPause and before a refresh.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) { pos = 0; }

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);

					// Also save the player state and the current track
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
	 * The adapter is created on the first call, with this activity as its click, episode and
	 * context menu listener. Later calls only swap in the current list and cache snapshot. If the
	 * audio service is not bound yet, the autoplay fields are left set, and onServiceConnected
	 * handles them later.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) { return; }
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1589786822_2893e26132));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) { adapter.setCacheSnapshot(audioCacheService); }
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay never interrupts an active session. It plays only if the service is
				// stopped, or paused on a different list. Example: paused on this same list gives
				// canAutoPlay false, so nothing starts.
				boolean canAutoPlay = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
				if (canAutoPlay) { playTrack(autoPlayTrack); }
				// The track request is cleared even when playback was refused, so it cannot fire
				// on a later call.
				autoPlayTrack = -1;
			} else if (pendingAutoPlay) {
				// Start playing index 0
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));
				if (canAutoPlay) { playTrack(0); }
			} else {
				// With nothing pending, pendingAutoPlay is left as it is.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) { shuffleMode = playlist.shuffleMode; }
			else if (audioService != null) { shuffleMode = audioService.getShuffleMode(); }
			else { shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; }
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the "listIndex" value that saveScrollPosition stored, or to row 0 if nothing was
	 * stored.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int savedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedIndex);
			}
		}
	}

	private boolean serviceHoldsThisPlaylist() {
		// True only when the service is bound, a list exists and the service holds the same
		// playlist. The player buttons and the audio broadcasts depend on this test.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The row's item is taken from the adapter, so nothing plays before refreshAdapter has set
	 * one. The list is handed to the service first, so the TRACK_INDEX in the play intent refers
	 * to this list. If the cache service returns a value of 0 or more for the URI, it is sent as
	 * SEEK_TO, and a negative value leaves the extra out.
	 */
	private void playTrack(final int position) {
		if (playlist != null) { playlist.setCurrentIndex(position); }
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) { audioItem = (AudioItem) adapter.getItem(position); }
		else { audioItem = null; }
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekPosition = audioCacheService.getCacheIndex(audioItem.uri);
				if (seekPosition >= 0) { intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition); }
			}
			startService(intent);
			// Cleared so the next status update looks the title view up again.
			trackTitle = null;
			// Binding with the play intent lets this screen receive the service even if the play
			// happened before onStart's bind had connected.
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void savePlaylistState() {
		final Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.action.SAVE", null, this, Podcast_1589786822_2893e26132_PlaylistManager.class);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1589786822_2893e26132_playlist.json");
		// The manager reads the list through this static setter, so it must be set before the save
		// intent is started.
		Podcast_1589786822_2893e26132_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a play intent that carries the index, the player type, the playlist id and the
	 * manager prefix, plus a PendingIntent that reloads the list from its JSON file. The reload
	 * PendingIntent gets a fresh IdGenerator request code, so it does not match and reuse an
	 * earlier PendingIntent with an equal intent.
	 */
	private static Intent createPlayIntent(final Context context, final Playlist list, final int position, final String title) {
		final Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", position);
		playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
		if (list != null) { playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", list.id); }
		playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1589786822_2893e26132_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) { playIntent.putExtra("com.soldedex.andapps21.extra.TITLE", title); }

		final Intent loadIntent = Podcast_1589786822_2893e26132_PlaylistManager.createLoadIntent(context, "Podcast_1589786822_2893e26132_playlist.json");
		playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

		return playIntent;
	}

	/**
	 * Used by download-and-play, which passes it to the cache service so the cache service can
	 * start playback after the download.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist list, final int position, final String title, final int requestCode) {
		return PendingIntent.getService(context, requestCode, createPlayIntent(context, list, position, title), 0);
	}

	@Override protected boolean isDetailActivity() { return false; }

	@Override protected boolean isParentReachable() { return parentChecker.isParentReachable(this, "material"); }

	@Override protected boolean isToolbarEnabled() { return true; }

	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast_1589786822_2893e26132_activity_title); }

	@Override protected String getActivityTypeForAnalytics() { return "Podcast"; }

	private static String analyticsEventName() { return "Podcast".toLowerCase() + "_event"; }

	/**
	 * Request code 50 is the system settings screen opened by requestWriteSettings. The stored
	 * request is resumed only when both its type and position are set. If permission is still
	 * missing, the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequest != -1 && permissionTrack != -1) { startRingtoneSet(permissionRequest, permissionTrack); }
			}
			else {
				permissionRequest = -1;
				permissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			// The episode screen opens only when the service holds this list and the list has a
			// current index, which is the same test onPrepareOptionsMenu uses to show the item.
			case R.id.goto_current_track: {
				handled = true;
				boolean currentPlaylistPlaying = false;
				int currentIndex = -1;
				if (playlist != null && audioService != null) {
					currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					currentIndex = playlist.getCurrentIndex();
				}
				if (!currentPlaylistPlaying || currentIndex == -1) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else {
					intent = new Intent(this, Podcast_1589786822_2893e26132_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast_1589786822_2893e26132_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				break;
			}
			case R.id.preferences: {
				handled = true;
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.share: {
				handled = true;

				// Build the share message
				String shareStr = "";
				// While the service is active, its now-playing text is used unless it equals the
				// no_track string, and the current item's URI is appended. Otherwise the text is
				// built from the local current item. If both give nothing, the activity name is
				// the fallback.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareStr = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareStr.length() > 0) { shareStr += " "; }
						shareStr += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareStr = buildNowPlayingText(currentItem);
				}
				if (shareStr.length() == 0) { shareStr = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId)); }

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareStr);
				startActivity(intent);
				break;
			}
			case R.id.refresh: {
				handled = true;
				// The scroll position is saved before the list is replaced by the expansion
				// result, so refreshAdapter can restore it.
				saveScrollPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				handled = true;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat items count as handled only when a list exists. Otherwise the base
				// class gets them.
				if (playlist != null) { handled = true; setRepeatMode(Playlist.RepeatMode.OFF, null); }
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) { handled = true; setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); }
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) { handled = true; setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); }
				break;
			}
		}
		if (!handled) { handled = super.onOptionsItemSelected(item); }
		return handled;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// onCreateContextMenu adds every entry with the row position as its item id and the action
		// as its group id. An id of -1 and any unknown group go to the base class. Each known
		// group returns true even when its guards stop it from acting.
		final int position = menuItem.getItemId();
		if (position == -1) { return super.onContextItemSelected(menuItem); }

		final int groupId = menuItem.getGroupId();
		Intent intent = null;
		switch (groupId) {
			case 1: {
				if (ringtoneAllowed) {
					// Write-settings permission is sought first through the system screen. Storage
					// permission is then handled in startRingtoneSet.
					if (canWriteSettings()) { startRingtoneSet(1, position); }
					else { requestWriteSettings(1, position); }
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) { startRingtoneSet(2, position); }
					else { requestWriteSettings(2, position); }
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) { startRingtoneSet(3, position); }
					else { requestWriteSettings(3, position); }
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					// The share text for a row is the same now-playing text the options menu
					// builds for the current item, with the same fallback to the activity name.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareStr = buildNowPlayingText(audioItem);
							if (shareStr.length() == 0) { shareStr = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId)); }
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareStr);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) { startActivity(intent); }
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// showDialog(3) shows the progress dialog, and its onPrepareDialog starts
						// the metadata lookup for trackInfoItem.
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					// Only remote, non-live items can be downloaded. If the cache service is
					// bound, it is called directly. Otherwise it is started with a DOWNLOAD intent
					// carrying the same URI and autoplay PendingIntent.
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						final int requestCode = IdGenerator.nextId();
						final PendingIntent playIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
							else {
								final Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							// Download without autoplay. It uses the same direct call or
							// start-intent fallback as group 11.
							audioCacheService.downloadAudio(audioItem.uri, false);
						} else {
							Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: {
				if (playlist != null) {
					// Cancel has no start-intent fallback, so it does nothing while the cache
					// service is unbound.
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 14:
			case 15: {
				// Stream (14) and play (15) both go through playTrack. The difference lies only in
				// which entry onCreateContextMenu offers.
				playTrack(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				if (audioService != null && playlist != null) {
					// Pause and stop act only on the row that is the current item of the list the
					// service is playing. Any other row is ignored.
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (isCurrent) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					if (isCurrent) {
						audioService.playerType = 2;
						audioService.setActive(true);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				if (audioService != null) {
					if (playlist != null) {
						boolean changed = false;
						// For the current item, playback seeks to 0 and the cache priority is
						// reset to 0. For any other item, only the priority is reset, which needs
						// the cache service. The list is redrawn only if one of these happened.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrent) {
							audioService.playerType = 2;
							audioService.setActive(true);
							audioService.seekTo(0);
							if (audioCacheService != null) { audioCacheService.setItemPriority(playlist.getUri(position), 0); }
							changed = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setItemPriority(playlist.getUri(position), 0);
								changed = true;
							}
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) { adapter.notifyDataSetChanged(); }
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Delete uses the bound service when there is one, and otherwise
							// starts the cache service with a DELETE intent for the URI.
							audioCacheService.deleteItem(audioItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}


	/** Called when we want to show the context menu for a playlist entry */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Invalid positions get no menu at all. Without a bound cache service only the share entry
		// is offered.
		if (playlist == null || !playlist.isValidIndex(position)) { return; }

		final AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) { menu.setHeaderTitle(audioItem.title); }
		else { menu.setHeaderTitle(R.string.audio_context_menu_title); }

		if (audioCacheService != null) {
			// This branch covers remote items with no local copy. Download entries need a status
			// other than queued, downloading, downloaded or playing, and download-and-play is also
			// withheld while streaming. For example, a DOWNLOADING item gets cancel and, where it
			// applies, pause, stop or rewind, but no download or stream entries.
			if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasLocalFile(audioItem.uri)) {
				if (downloadsAllowed) {
					final CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(audioItem.uri);
					boolean downloadable = (cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
							cacheStatus != CacheItem.CacheStatus.PLAYING);
					if (downloadable) {
						if (audioCacheService.getItemStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) { menu.add(11, position, 0, R.string.audio_context_menu_download_and_play); }
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				boolean downloading = (audioCacheService.getItemStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING);
				if (downloading) { menu.add(13, position, 0, R.string.audio_context_menu_cancel_download); }
				final CacheItem.CacheStatus streamStatus = audioCacheService.getItemStatus(audioItem.uri);
				boolean streamable = (streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
						streamStatus != CacheItem.CacheStatus.PLAYING);
				if (streamable) { menu.add(14, position, 0, R.string.audio_context_menu_stream); }
				// For these items, the current-track test asks the service whether it is playing
				// or paused.
				boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isCurrent && audioService.isPlaying()) { menu.add(16, position, 0, R.string.audio_context_menu_pause); }
				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					// Rewind appears for the current item once its position is past 0, or for any
					// other item whose cache index is above 0.
					if (audioService != null && audioService.getPosition() > 0) { menu.add(18, position, 0, R.string.audio_context_menu_rewind); }
				}
				else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) { menu.add(18, position, 0, R.string.audio_context_menu_rewind); }
			}
			else {
				// For local or already cached items, the entries follow the list's stored
				// playbackState instead of asking the service. Play is offered unless this is the
				// current item and it is Playing. Pause is offered while Playing or Preparing, and
				// stop is offered unless the state is Stopped.
				boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				AudioService.PlaybackState playbackState = playlist.playbackState;
				if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) { menu.add(15, position, 0, R.string.audio_context_menu_play); }
				if (isCurrent) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) { menu.add(16, position, 0, R.string.audio_context_menu_pause); }
					if (playbackState != AudioService.PlaybackState.Stopped) { menu.add(17, position, 0, R.string.audio_context_menu_stop); }
					if (audioService != null && audioService.getPosition() > 0) { menu.add(18, position, 0, R.string.audio_context_menu_rewind); }
				}
				else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) { menu.add(18, position, 0, R.string.audio_context_menu_rewind); }
				if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) { menu.add(19, position, 0, R.string.audio_context_menu_delete); }
			}
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/** A track has been selected from the playlist: open its episode screen */
	@Override
	public void onEpisodeClick(final int trackIndex) {
		// Negative indexes are ignored. The list is passed to the episode screen through the
		// manager's static holder, and the launch runs after AdLoader's interstitial step.
		if (trackIndex < 0) { return; }

		Intent intent = new Intent(this, Podcast_1589786822_2893e26132_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing episode screen back to the top instead of
		// stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		Podcast_1589786822_2893e26132_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
	}

	/** Click on one of the control buttons */
	@Override
	public void onClick(final View view) {
		if (view == null) { return; }

		Intent intent;
		final int id = view.getId();
		if (id == R.id.play) {
			// Play always hands this screen's list to the service and plays its current index, or
			// index 0 when there is no list.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", position);
				intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go to the service only while it plays this list. Otherwise only
			// the local current index moves, and the rows are redrawn to show the new highlight.
			if (serviceHoldsThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
		}
		else if (id == R.id.next) {
			if (serviceHoldsThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = currentShuffleMode();
			Playlist.ShuffleMode newShuffleMode = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
			String toastString = (newShuffleMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// A null repeat mode counts as OFF. Each tap moves OFF to ONE_TRACK, ONE_TRACK to
			// ALL_TRACKS and ALL_TRACKS back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (repeatMode) {
				case OFF: { setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break; }
				case ONE_TRACK: { setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break; }
				case ALL_TRACKS: { setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break; }
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1589786822_2893e26132_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The activity id is looked up only once per instance.
		if (activityId == -1) { activityId = AnalyticsUtils.getActivityId(this); }

		boolean restoredTrackInfo = false;
		// Restores the track info and status fields. A saved lookup item also marks track info as
		// restored, which affects the playlist max age below.
		if (savedInstanceState != null) {
			restoredTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			// See if track info was being fetched for an item
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) { restoredTrackInfo = true; }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) { showStatusText(statusText); }
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay index is read on every creation. refreshAdapter or onServiceConnected
			// acts on it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// When the manager is not already busy, an expandable list is loaded from its file, and a
		// fixed list is built at once from the resource arrays. When the manager is busy, the
		// flags are computed only on a fresh start, because a recreation restores them from the
		// bundle, and progress is shown if an expansion is running.
		if (!Podcast_1589786822_2893e26132_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589786822_2893e26132_track_types, R.array.Podcast_1589786822_2893e26132_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is 24 × 3,600,000 = 86,400,000 ms. Track info that is showing or being
				// restored forces a max age of 0.
				long maxAge = showingTrackInfo || restoredTrackInfo ? 0 : (24 * (1000 * 60 * 60)); // 1 day
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id is the one expandPlaylist gives its seed list, and isSamePlaylist checks
				// compare lists across the service and this screen.
				builder.id = "Podcast_1589786822_2893e26132/podcast_playlist_5";
				builder = builder.addTracks(this, R.array.Podcast_1589786822_2893e26132_track_files, R.array.Podcast_1589786822_2893e26132_track_titles, R.array.Podcast_1589786822_2893e26132_track_descriptions, R.array.Podcast_1589786822_2893e26132_track_types);
				builder.playlistType = Playlist.PlaylistType.MANUAL;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.itemClassName = "com.soldedex.andapps21.Podcast_1589786822_2893e26132_Episode";
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589786822_2893e26132_track_types, R.array.Podcast_1589786822_2893e26132_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast_1589786822_2893e26132_PlaylistManager.isExpanding(this)) { startRefreshProgress(); }
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getSystemService is cast without a null check, so a missing WindowManager would throw
		// here.
		if (display != null) { rotation = display.getRotation(); }
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 is the track info view. Both OK and cancel clear showingTrackInfo, so
			// onSaveInstanceState stops recording the dialog as open.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup only while a task exists. The
				// dialog is then removed so it is created anew next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * For dialog 2, each section is hidden when its text is null or empty. For dialog 3, preparing
	 * the dialog starts the metadata fetch: live streams use a stream task unless the URI equals
	 * lastBadUrl, assets read a file descriptor, and everything else uses a URL task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string instead of a
					// blank line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
					if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
					if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
				}
				else {
					if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
					if (artistLine != null) { artistLine.setVisibility(View.GONE); }
					if (artistText != null) { artistText.setVisibility(View.GONE); }
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
					if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
					if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
				}
				else {
					if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
					if (albumLine != null) { albumLine.setVisibility(View.GONE); }
					if (albumText != null) { albumText.setVisibility(View.GONE); }
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
					if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
					if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
				}
				else {
					if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
					if (yearLine != null) { yearLine.setVisibility(View.GONE); }
					if (yearText != null) { yearText.setVisibility(View.GONE); }
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
					if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
				}
				else {
					if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
					if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
					if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the scroll position once the layout is done
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					// A live stream whose URI equals lastBadUrl skips the fetch and shows info at
					// once with empty metadata, which fillTrackInfo treats like no metadata.
					if (isNewUrl(item.uri)) {
						trackInfoItem = item;
						final StreamInfoTask.DownloadListener listener = new Podcast_1589786822_2893e26132_StreamInfoDownloadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						metadataTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				trackInfoItem = item;
				final InfoListener listener = new Podcast_1589786822_2893e26132_TrackInfoLoadListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					metadataTask = task;
					try {
						final String fileName = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// For folder "audio" and URI "ep1.mp3" the path is "audio/ep1.mp3". A null
						// or empty folder uses the URI alone as the asset path.
						final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Podcast_1589786822_2893e26132_ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				HttpInfoTask task = new HttpInfoTask(listener);
				metadataTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no item to look up, an error runnable is posted to the handler.
			if (handler != null) {
				handler.post(new Podcast_1589786822_2893e26132_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the ringtone types that startRingtoneSet used as request codes.
		// Only the first grant result is checked, and the pending request is cleared after every
		// result, including codes handled by the base class.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE); }
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION); }
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM); }
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequest = -1;
		permissionTrack = -1;
	}

	/**
	 * Seeds the manager's static holder with a fresh empty list that has the same id and settings
	 * as the fixed list, then passes the resource ids of the track arrays. SAVE_AFTER_EXPANDING
	 * asks the manager to write the JSON file, so the EXPANDED branch below does not save again.
	 * Progress runs until EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1589786822_2893e26132_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast_1589786822_2893e26132/podcast_playlist_5";
		builder.playlistType = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.soldedex.andapps21.Podcast_1589786822_2893e26132_Episode";
		Podcast_1589786822_2893e26132_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1589786822_2893e26132_track_files);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1589786822_2893e26132_track_titles);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1589786822_2893e26132_track_descriptions);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1589786822_2893e26132_track_types);
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1589786822_2893e26132_playlist.json");
		intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/** Event handler for RINGTONE_SET and ERROR broadcasts */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/** Event handler for LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's list,
		 * NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the refresh
		 * progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the list is replaced, so it compares against the old
				// list. It is true when the service has no list or holds the old one.
				final boolean sameAsService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loaded = Podcast_1589786822_2893e26132_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// Repeat is forced to OFF and shuffle is taken from currentShuffleMode,
					// whatever the loaded file stored.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistForService(playlist);
					refreshAdapter();
					// The loaded list is saved back, and the player is then given it if it had
					// none or was playing the previous version.
					savePlaylistState();
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing found - launch the expander right away
				expandPlaylist();
			} else if ("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean sameAsService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expanded = Podcast_1589786822_2893e26132_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistForService(playlist);
					refreshAdapter();
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Progress stops even when the manager returned no list.
				stopRefreshProgress();
			} else if ("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra is parsed by enum name. Only ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: { stopRefreshProgress(); break; }
						default: { break; }
					}
				}
			}
		}
	}

	/** Event handler for AUDIO_CACHE_SERVICE broadcasts */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Keeps the rows in step with the cache service. Status changes redraw the list, deletions
		 * of this list's URIs show a toast, reloads of either cache file this screen uses restart
		 * the sync, and errors with text show a toast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) { if (playlist != null) { playlist.indexOfUri(fromUri); } }
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(fromUri) != -1) {
							Toast.makeText(Podcast_1589786822_2893e26132.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
				// Sync the status of the items when loaded
				String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
				// Only the shared file and this screen's own cache file trigger a resync.
				// Broadcasts for other screens' cache files are ignored.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1589786822_2893e26132_cache.dat"))) {
					if (cacheSyncTask != null) { cacheSyncTask.cancel(true); }
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) { cacheSyncTask.execute(); }
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1589786822_2893e26132.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/** Event handler for AUDIO_SERVICE broadcasts */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds this list, so playback started from
		 * another screen does not move this seek bar or change the status text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!serviceHoldsThisPlaylist()) {
				return;
			}
			if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
				int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
				// Update playlist display so that current track will update highlight and animated state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
				// Progress on the seek bar
				if (seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrent == null) {
						timeCurrent = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrent != null) {
						timeCurrent.setText(TimeFormatter.formatMilliseconds(position));
					}
				}
			} else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
				// Playback errors are shown in the track title view through showStatusText, which
				// also keeps the text for state saving.
				if (text != null) { showStatusText(text); }
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The play mode is read again on every start, so a change made in the preferences screen
		// takes effect on return.
		playMode = PodcastPreferences.getPlayMode(this);

		// The audio service is only bound here, with no start command. It starts playing only when
		// a play intent arrives.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound. A started service keeps running after
		// onStop unbinds, so downloads can continue.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound) {
			if (audioCacheService != null) {
				audioCacheService.switchCurrentFile("audio_cache.dat");
				audioCacheService.preloadCache("Podcast_1589786822_2893e26132_cache.dat");
			}
		}

		// Each receiver is registered only if its field is null. onStop unregisters it and nulls
		// the field, so each start registers exactly once.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) { broadcastManager.registerReceiver(cacheReceiver, filter); }
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
			filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) { broadcastManager.registerReceiver(audioReceiver, filter); }
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, filter); }
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soldedex.andapps21.Podcast_1589786822_2893e26132.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, filter); }
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Podcast_1589786822_2893e26132_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter snapshot is cleared before the cache service reference is dropped, so rows
		// never read from an unbound service.
		if (adapter != null) { adapter.setCacheSnapshot(null); }
		// The save request runs before unbinding, while audioCacheService still holds the bound
		// reference, which may be null if the bind never connected.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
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
		// These view references are cleared so the next start looks them up in the current layout.
		trackTitle = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its result cannot try to show a dialog for a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save track info and current status of showingTrackInfo so we can restore it on rotation
		if (trackInfoItem != null) { outState.putParcelable("GettingTrackInfo", trackInfoItem); }
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the key is not written, and onCreate reads its default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override protected void onUserLeaveHint() { }

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and player state go to preferences on every pause, not only when the
		// activity finishes.
		saveScrollPosition();

		retainingInstance = false;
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

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color was found, so the previous toolbar color is kept.
		if (color != -1) { toolbarColor = color; }
	}


	/** Called by the base class when delayed ads may be loaded */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// When enabled, share always shows as a toolbar action with its own icon. Otherwise it is
		// removed from the menu.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else { menu.removeItem(R.id.share); }

		// The refresh item exists only for expandable lists. Progress that was asked for before
		// the menu existed starts now that the item can be found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) { startRefreshProgress(); }
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			// Go-to-current is shown only when the service plays this list and the list has a
			// current index, the same test the item's handler applies.
			boolean isCurrent = (playlist != null && audioService != null);
			if (isCurrent) {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isCurrent) {
					int currentTrack = playlist.getCurrentIndex();
					isCurrent = (currentTrack != -1);
				}
			}
			item.setVisible(isCurrent);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return. An EXPANDED status expands again, a SAVED
		// status reloads the file with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			final PlaylistStatus playlistStatus = Podcast_1589786822_2893e26132_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * (1000 * 60 * 60));
			}
		}
	}


	/**
	 * Runs the cache reconciliation off the main thread and returns a Boolean that says whether
	 * any status changed. onPostExecute redraws the rows only for true and only if the task was
	 * not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected void onCancelled() { }

		public CacheSyncTask() { }

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (recyclerView != null) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}
			}
		}

		@Override protected Object doInBackground(final Object[] parameters) {
			// The cache service is copied into a local variable once, so onStop setting the field
			// to null during the loop does not change which service this pass uses.
			final AudioCacheService audioCacheService = Podcast_1589786822_2893e26132.this.audioCacheService;
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				final boolean storageAvailable = StorageUtils.isStorageAvailable();
				final boolean storageWritable = StorageUtils.isStorageWritable();

				if (audioService != null) {
					// active means the service plays this list. When it does not, the comparison
					// item is AudioItem.empty(), and current is used only together with active.
					final boolean active = (playlist.isSamePlaylist(audioService.getPlaylist()));
					final AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					// isCancelled is checked before each item, so a cancel stops the loop between
					// items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String streamUrl = audioItem.uri;
							final boolean current = audioItem.isSameItem(currentItem);
							if (audioCacheService.containsItem(streamUrl)) {
								final CacheItem item = audioCacheService.getCacheItem(streamUrl);
								// A retained item whose file is missing, or whose storage is
								// unavailable, loses its retained flag. A non-retained DOWNLOADED
								// item becomes retained if its file exists and returns to NONE if
								// it does not, and both cases count as a change.
								if (item.retained) {
									boolean hasFile = false;
									if (storageAvailable) {
										hasFile = isCacheFileAvailable(audioCacheService, item.fileName);
									}
									if (!hasFile) {
										audioCacheService.setItemRetained(streamUrl, false);
										changed = true;
									}
								}
								else {
									if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean hasFile = false;
										if (storageAvailable) { hasFile = isCacheFileAvailable(audioCacheService, item.fileName); }
										if (hasFile) {
											audioCacheService.setItemRetained(streamUrl, true);
										}
										else {
											audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheStatus itemStatus = item.status;
								// Queued remote, non-live items have their download requested
								// again, but only while storage is writable.
								if (storageWritable && itemStatus == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
										audioCacheService.downloadAudio(audioItem.uri, false);
									}
								} else if (itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING) {
									// A PLAYING or STREAMING status left on any item other than
									// the service's current item of this list is reset to STOPPED.
									final boolean resetToStop = (!active || !current);
									if (resetToStop) {
										audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item takes its status from the player:
							// STREAMING or PLAYING while playing, PAUSED while paused, and no
							// change otherwise.
							if (active && current) {
								if (audioService.isPlaying()) {
									audioCacheService.setItemStatus(streamUrl, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				// No audio service - sync only with the cache index
				else {
					// Without an audio service only the file checks run. Queued downloads and
					// playing statuses are left as they are.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							final String streamUrl = audioItem.uri;
							if (audioCacheService.containsItem(streamUrl)) {
								final CacheItem item = audioCacheService.getCacheItem(streamUrl);
								if (item.retained) {
									boolean hasFile = false;
									if (storageAvailable) {
										hasFile = isCacheFileAvailable(audioCacheService, item.fileName);
									}
									if (!hasFile) {
										audioCacheService.setItemRetained(streamUrl, false);
										changed = true;
									}
								}
								else {
									if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
										boolean hasFile = false;
										if (storageAvailable) { hasFile = isCacheFileAvailable(audioCacheService, item.fileName); }
										if (hasFile) { audioCacheService.setItemRetained(streamUrl, true); }
										else { audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.NONE); }
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}
	}
}
