/*
 * Shows a podcast's episodes in a RecyclerView list and controls their playback, downloads and
 * ringtone use through an audio service and an audio cache service. It binds both services in
 * onStart and unbinds them in onStop. The playlist is built directly from string-array resources,
 * or, when Playlist.isExpandable says so, comes from a playlist manager service that loads,
 * expands and saves it and reports back by local broadcast. Four receivers registered in onStart
 * turn audio, cache and manager events into list redraws, seek bar moves and toasts. A background
 * CacheSyncTask brings cache entries in line with the files on storage and with what the audio
 * service is playing. Track info is fetched by a task chosen for each item type and shown in a
 * progress dialog and then a detail dialog, and its state is kept across recreation in the saved
 * instance state.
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

import com.soldedex.andapps21.AudioService.PlaybackState;
import com.soldedex.andapps21.CacheItem.CacheStatus;
import com.soldedex.andapps21.Playlist.AdvanceMode;
import com.soldedex.andapps21.Playlist.PlaylistBuilder;
import com.soldedex.andapps21.Playlist.PlaylistType;
import com.soldedex.andapps21.Playlist.RepeatMode;
import com.soldedex.andapps21.Playlist.ShuffleMode;
import com.soldedex.andapps21.PlaylistAdapter.ContextMenuListener;
import com.soldedex.andapps21.PlaylistAdapter.EpisodeClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, episode-click and context-menu listener, so refreshList hands
 * this object to the adapter three times. The adapter then routes row taps to onEpisodeClick and
 * long presses to onCreateContextMenu.
 */
public class Podcast_1589786886_675ba1de0a extends AndromoActivity implements View.OnClickListener, EpisodeClickListener, ContextMenuListener {
    /**
     * Gates the two download entries in onCreateContextMenu. It is static and starts true, so it
     * is shared by every instance of this screen.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen of the "material"
     * kind can be reached from this one.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Service members
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and nulled in onStop. Its onReceive
     * ignores every broadcast unless the service holds this screen's playlist.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound is set only when the connection callback runs. cacheServiceStarted is set
     * as soon as bindService is called, so a second onStart does not bind again while the
     * connection is pending. onStop clears both flags.
     */
    private boolean cacheServiceBound, cacheServiceStarted;
    /**
     * Null until cacheServiceConnection connects, and nulled again in onStop. Every use checks for
     * null first, and CacheSyncTask copies the field into a local before it starts working.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate. All four receivers register with it, so they only hear broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time. Each starter cancels the previous task before it creates
     * and executes a new one, and onStop cancels the task and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info members
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track info dialog. It is saved across recreation and
     * applied with a posted scrollTo once the dialog text is set.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog. A null or empty field hides its heading, divider and
     * text view in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being looked up. It is saved as a parcelable, and a restored non-null
     * value makes onCreate treat track info as pending. showTrackInfo, clearTrackInfoLookup, a
     * cancel of the progress dialog and onDestroy all clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and nulled when the result is shown.
     */
    MetadataTask trackInfoTask;
    /**
     * When a live stream's uri equals this value, onPrepareDialog skips the network fetch. The
     * field is volatile so that a write made on one thread is seen on others. It is saved under
     * the key LastBad7Html.
     */
    volatile String lastBadUrl;

    // Playlist members
    private boolean playlistExpandable;

    // Misc members
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingConfig;

    // UI members
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate. saveListPosition reads the first fully visible row from it, and
     * restoreListPosition scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item. It is kept only when needRefreshAction is true and is null
     * otherwise, and the spinner methods check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before refreshMenuItem existed, so
     * onCreateOptionsMenu can start the spinner later. It is saved under
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu. It is true for playlists the manager
     * expands, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. The dialog's OK button and its cancel clear it. A
     * saved true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * The playlist on screen. It is replaced by the service's own instance when both are the same
     * playlist, and by the manager's playlist when a load or an expansion finishes.
     */
    private Playlist playlist;

    /**
     * Nulled when the cache service disconnects, at the same time the adapter loses its snapshot.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * Checked for null in the receiver and in positionUpdater. onStop nulls it.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by showCurrentTime and by the position broadcast handler, so its first use
     * looks it up.
     */
    private TextView timeCurrentView;
    /**
     * Found lazily by showStatusText. playTrack and onStop null it, so the next status text looks
     * it up again.
     */
    private TextView titleView;
    /**
     * Created once and reused by setRepeatMode, so several quick repeat changes replace the
     * toast's text instead of queuing new toasts.
     */
    private Toast toast = null;

    private int flagMaskA = 0xDFFFFFFF, flagMaskB = 0xDFFFFFFF;
    /**
     * audioServiceStarted is set whenever bindService is called, from onStart or from playTrack,
     * before the connection arrives. Together with audioServiceBound it tells onStop whether an
     * unbind is needed.
     */
    private boolean audioServiceBound = false, audioServiceStarted = false;

    /**
     * These three gate the ringtone, notification and alarm actions in onContextItemSelected. All
     * three start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * The last error text shown in the title view. It is saved and shown again when the activity
     * is recreated.
     */
    private String statusText;
    /**
     * The ringtone type (1 ringtone, 2 notification, 3 alarm) and the track index, held while a
     * permission prompt or the settings screen is pending. -1 means nothing is pending, and both
     * are reset when the request ends, whether it was granted or not.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * showShareInList adds and handles the share entry in the context menu. showShareAction keeps
     * the share action in the toolbar instead of removing it.
     */
    private boolean showShareInList = true;
    private boolean showShareAction = true;

    /**
     * The latest toolbar swatch colour. A -1 from onToolbarSwatchReady leaves the previous value
     * in place.
     */
    private int toolbarColor;

    /**
     * Flipped on each blinkTimer tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Built while the activity is constructed on the main thread, so the runnables posted by
     * onPrepareDialog and showTrackInfo run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means the activity id has not been looked up yet.
     */
    int activityId = -1;

    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * The track index from the AutoPlayTrack extra, or -1. It is used once by whichever of
     * onServiceConnected and refreshList first sees both the playlist and the service, and is then
     * reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Sets a track as ringtone, notification sound or alarm sound (type 1, 2 or 3) once
     * WRITE_EXTERNAL_STORAGE is granted. Without the permission, the type and index are stored and
     * a request is made, behind a rationale dialog when the system asks for one;
     * onRequestPermissionsResult then finishes the job, with the type as request code. With the
     * permission already granted, it acts at once and clears the pending state.
     */
    private void setRingtoneWithPermission(int type, int index) {
        // Stored first, so the dialog callbacks below and onRequestPermissionsResult can read the
        // request after this method returns.
        permissionRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // On the rationale path the request waits until the user taps OK. The negative button,
            // any other button, or a cancel drops the pending type and index.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read here rather than the type parameter, so the
                                // request uses the value stored when the dialog was shown.
                                ActivityCompat.requestPermissions(Podcast_1589786886_675ba1de0a.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(message, onClickListener, onCancelListener);
            } else {
                // The type doubles as the request code, so cases 1, 2 and 3 in
                // onRequestPermissionsResult map straight back to ringtone, notification and
                // alarm.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Any type other than 1 to 3 sets nothing, but it still clears the pending state
            // below.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On connect, this activity and the service settle on one playlist object. A service with no
     * playlist, or an empty one, takes this activity's playlist. A service that already holds the
     * same playlist gives its own instance to this activity and the adapter, so the track index
     * and playback state come from the service. A service playing some other playlist keeps it,
     * and this list stays separate.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's serviceReference. The code below checks
            // it for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Worked case: a newly started service has a playlist of size 0, so it adopts this
                // playlist and becomes active with player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the service has no playlist yet, send it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)){
                    // Synchronize the playlist with the service and sync UI with audio service state
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A sync starts here because the service state it compares against has just become
                // available.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // The auto-play track starts only when the service is stopped, or paused on
                // another playlist. && binds tighter than ||, so a stopped service always plays.
                // The request is used up either way.
                if (autoPlayTrack >= 0){
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu, so goto_current_track becomes visible when the service is
            // playing this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag drops here. audioService keeps its last value until onDestroy nulls
            // it.
            audioServiceBound = false;
        }
    };

    /**
     * Handles playback broadcasts only while the service plays this screen's playlist. A state
     * change redraws the list, a position change moves the seek bar and the time text, and an
     * error message goes to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // serviceHoldsThisPlaylist also returns false before the service connects, so early
            // broadcasts are dropped.
            if (!serviceHoldsThisPlaylist()) {
                // Ignore messages from audio service playing any playlist other than the current (visible) one
                return;
            }
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds. It is used both as seek bar progress and,
                    // after TimeFormatter.formatMilliseconds, as the shown time.
                    int position = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMilliseconds(position));
                    }
                }
            } else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                // Only error broadcasts that carry a message reach the status text. It is stored
                // in statusText and shown again after recreation.
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to cache events whatever playlist the audio service is playing. A status change
     * redraws the list, a deleted file that belongs to this playlist raises a toast, a reload of
     * either cache file restarts the sync, and an error with a message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0
                        && playlist != null) {
                    playlist.indexOfUri(audioUri);
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
                String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (audioUri != null && audioUri.length() > 0
                        && playlist != null) {
                    // For the delete notification we only care if this file is part of our current playlist
                    int index = playlist.indexOfUri(audioUri);
                    // indexOfUri gives -1 for a uri outside this playlist, so deletions of other
                    // playlists' files pass silently.
                    if (index != -1) {
                        Toast.makeText(Podcast_1589786886_675ba1de0a.this, getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                // Only the two files this screen uses trigger a resync: the shared audio_cache.dat
                // and this screen's own preload file, both named in cacheServiceConnection. Loads
                // of other files are ignored.
                if (cacheFileName != null
                        && (cacheFileName.equals("audio_cache.dat")
                            || cacheFileName.equals("Podcast_1589786886_675ba1de0a_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nop
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1589786886_675ba1de0a.this, message, Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager service. A loaded or expanded playlist replaces
     * the one on screen, a failed load starts an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so the service is compared with the
                // old list. A service that had this list, or had no list, receives the new one
                // below.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast_1589786886_675ba1de0a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The manager's shared current playlist becomes this screen's list. Repeat is
                    // reset to OFF and shuffle is taken from getPlayOrder, so any saved modes are
                    // overwritten.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's track index and playback state into
                    // the new list before the list view is redrawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again. The expanded branch below does not save,
                    // because the expand request already asks the manager to save after expanding.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
            } else if ("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlayOrder();
                Playlist expanded = Podcast_1589786886_675ba1de0a_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not an expanded playlist came back.
                stopRefreshSpinner();
            } else if (!"com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Handle an error based on the type of error
                String statusValue = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
                // Only the ERROR action reaches this point. PLAYLIST_SAVED is registered in
                // onStart but takes no branch.
                if (statusValue != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread and corrects cache entries. Retained entries whose
     * file is gone lose the retained flag, and downloaded entries become retained or go back to
     * NONE depending on whether the file exists. Queued remote items start downloading, and
     * playing or streaming marks follow the audio service. The task returns true when anything
     * changed, and only then does onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] objects) {
            // A local copy keeps the service reference stable while onStop clears the field.
            final AudioCacheService audioCacheService = Podcast_1589786886_675ba1de0a.this.audioCacheService;
            boolean result = false;
            if (playlist != null
                    && audioCacheService != null) {
                // hasStorage gates every file existence check. allowDownload gates starting queued
                // downloads.
                boolean hasStorage = StorageUtils.isStorageAvailable();
                boolean allowDownload = StorageUtils.isStorageWritable();
                if (audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(). isCurrentPlaylist is false in that case, so no entry here
                    // gets a play-state mark.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked on every item, so onStop or a newer sync can end a
                    // long walk early.
                    for (int i = 0, playlistSize = playlist.size(); i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);
                                // Example: a retained entry whose file was deleted, or any
                                // retained entry while storage is unavailable, is un-retained and
                                // counts as a change.
                                if (ci.retained) {
                                    boolean isLocallyCached = hasStorage && isCachedFilePresent(audioCacheService, ci.fileName);
                                    if (!isLocallyCached) {
                                        audioCacheService.setItemRetained(uri, false);
                                        result = true;
                                    }
                                } else if (ci.status == CacheStatus.DOWNLOADED) {
                                    // A downloaded but unretained entry is matched against
                                    // storage. A file that is present makes the entry retained; a
                                    // missing file sets its status to NONE. Either way the result
                                    // becomes true.
                                    boolean isLocallyCached = hasStorage && isCachedFilePresent(audioCacheService, ci.fileName);
                                    if (isLocallyCached) {
                                        audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                                CacheStatus status = ci.status;
                                // Queued entries start downloading only for remote, non-live
                                // items, and only when storage is writable. An entry marked
                                // PLAYING or STREAMING that is not the service's current item of
                                // this playlist is marked STOPPED.
                                if (allowDownload && status == CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.isLiveStream()) {
                                        audioCacheService.downloadAudio(item.uri, false);
                                    }
                                } else if ((status == CacheStatus.PLAYING || status == CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Items that are no longer playing are marked as stopped
                                    audioCacheService.setItemStatus(uri, CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's status is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. This runs even for items
                            // that have no cache entry yet.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri, CacheStatus.STREAMING);
                                        result = true;
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheStatus.PLAYING);
                                        result = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri, CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the storage matching runs. Play states are
                    // left as they are.
                    for (int i = 0, playlistSize = playlist.size(); i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);
                                if (ci.retained) {
                                    boolean isLocallyCached = hasStorage && isCachedFilePresent(audioCacheService, ci.fileName);
                                    // continue skips the result = true at the end of the loop
                                    // body, so an unchanged entry does not count as a change.
                                    if (isLocallyCached) {
                                        continue;
                                    }
                                    audioCacheService.setItemRetained(uri, false);
                                } else if (ci.status == CacheStatus.DOWNLOADED) {
                                    boolean isLocallyCached = hasStorage && isCachedFilePresent(audioCacheService, ci.fileName);
                                    if (isLocallyCached) {
                                        audioCacheService.setItemRetained(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object resultObj) {
            // doInBackground returns a boxed boolean, which is unboxed here.
            boolean result = ((Boolean)resultObj).booleanValue();
            // A cancelled task never redraws, even when it found changes before it stopped.
            if (!isCancelled() && result) {
                // Only refresh recyclerview's dataset if the cache has changed
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // nop
        }

    }

    /**
     * On connect, selects the shared cache file, preloads this screen's own file and reactivates
     * the audio service if it holds this playlist. It then hands the cache service to the adapter
     * as its snapshot and starts a fresh sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared file is selected before the preload of this screen's file, the same order
            // onStart uses when the service is already bound.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589786886_675ba1de0a_cache.dat");
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    audioService.setActive(true);
                }
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and the snapshot are cleared. audioCacheService itself is nulled in
            // onStop.
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible. It does nothing until
     * that view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    // Updates the seek bar and current time every second while playing
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable schedules itself again through the seek bar only while the service is
            // playing. One post after playback starts keeps it running, and it stops by itself on
            // pause or stop. A position of -1 sets progress -1 and shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.formatMilliseconds(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1589786886_675ba1de0a.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * PendingIntents whose intents differ only in extras are treated as the same PendingIntent.
     * Callers therefore pass a unique requestCode, such as IdGenerator.nextId(), to keep one tap's
     * track index and title from replacing another's.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // With flags 0, an existing matching PendingIntent is returned unchanged, extras included,
        // which is why the request code must differ for each tap.
        return PendingIntent.getService(context,
                requestCode,
                createPlayIntent(context, playlist, index, title),
                0);

    }

    /**
     * Builds the audio service's PLAY intent with the track index, player type 2, the playlist id
     * when there is one, the manager's prefix and an optional title. It also embeds a pending LOAD
     * intent for this screen's saved playlist file, which gives the service a way to have the
     * manager load the playlist.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1589786886_675ba1de0a_PlaylistManager.getPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.soldedex.andapps21.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1589786886_675ba1de0a_PlaylistManager.createLoadIntent(context,
                "Podcast_1589786886_675ba1de0a_playlist.json");
        // A fresh id from IdGenerator keeps each embedded load intent from matching and reusing an
        // earlier one.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
                IdGenerator.nextId(),
                loadIntent,
                0);
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return playIntent;
    }

    /**
     * Builds share text as "title (artist, album, date) uri", leaving out empty parts and their
     * commas. For example, title "Ep 5" with album "Show" and no artist gives "Ep 5 (Show, <date>)
     * <uri>". Without a title only the uri is used, and with neither the result is empty. A
     * non-empty result is wrapped in R.string.listening_to.
     */
    private String buildTrackText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                // A title with no artist, album or date gives just "title uri", with no brackets.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (!hasArtist) {
                        if (hasAlbum) {
                            details += album;
                            if (hasDate) {
                                // The raw date string goes through DateParser and is shown as an
                                // abbreviated date in the device's locale.
                                details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasDate) {
                            details +=  DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // Example: title "T", artist "A", album "B" and no date give "T (A, B)".
                        // With an artist present, album and date each follow after a comma.
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasDate) {
                            details += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    details += ")";
                    title = details;
                }
                // The title is non-empty at this point, so it is always followed by a space before
                // the uri.
                if (title.length() > 0) {
                    text += title + " ";
                }
                String uri = audioItem.uri;
                text += uri;
            } else {
                // Without a title, the uri is used alone, and only when it is non-empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text += audioItem.uri;
                }
            }
        }
        // Empty text stays empty so callers can fall back to the activity's name; anything else is
        // wrapped in R.string.listening_to.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589786886_675ba1de0a_activity_title);
    }

    /**
     * Gives "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Opens the episode screen for the tapped row. The playlist goes into the manager's shared
     * slot first, because the intent carries only the index. FLAG_ACTIVITY_CLEAR_TOP brings back
     * an episode screen already in the task instead of stacking another one. The launch runs
     * through AdLoader.runAfterInterstitial.
     */
    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions are ignored, so no episode screen opens for them.
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(Podcast_1589786886_675ba1de0a.this, Podcast_1589786886_675ba1de0a_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1589786886_675ba1de0a_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the menu for one episode. Each entry's group id is the action code that
     * onContextItemSelected reads, and its item id is the playlist index. Remote items with no
     * local file get download, cancel, stream, pause, stop and rewind entries chosen from their
     * cache status. Other items get play, pause, stop, rewind and delete entries chosen from the
     * playlist's playback state. Without the cache service only the share entry can appear.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isItemDownloadingOrCompleted = false;
                // This branch covers remote items that are not yet stored on the device.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
                    if (downloadEnabled) {
                        // Example: a QUEUED item shows neither download entry. A NONE item shows
                        // both "download and play" and "download". A STREAMING item shows only
                        // "download", since playing it while it streams is excluded.
                        isItemDownloadingOrCompleted = audioCacheService != null
                                && (
                                audioCacheService.getItemStatus(item.uri) == CacheStatus.QUEUED
                                        || audioCacheService.getItemStatus(item.uri) == CacheStatus.DOWNLOADING
                                        || audioCacheService.getItemStatus(item.uri) == CacheStatus.DOWNLOADED
                                        || audioCacheService.getItemStatus(item.uri) == CacheStatus.PLAYING
                        );
                        if (!isItemDownloadingOrCompleted) {
                            if (audioCacheService.getItemStatus(item.uri) != CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isItemDownloading = audioCacheService != null
                            && audioCacheService.getItemStatus(item.uri) == CacheStatus.DOWNLOADING;
                    if (isItemDownloading) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean isItemStreamingOrCompleted = audioCacheService != null
                            && (
                            audioCacheService.getItemStatus(item.uri) == CacheStatus.STREAMING
                                    || audioCacheService.getItemStatus(item.uri) == CacheStatus.DOWNLOADING
                                    || audioCacheService.getItemStatus(item.uri) == CacheStatus.DOWNLOADED
                                    || audioCacheService.getItemStatus(item.uri) == CacheStatus.PLAYING
                    );

                    if (!isItemStreamingOrCompleted) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    // Pause and stop appear only for the service's current track of this playlist.
                    // Pause needs the track to be playing; stop also accepts paused.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        // Rewind for the current track needs a playback position past zero.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                        // For other tracks, a cache index above zero offers rewind. playTrack
                        // sends the same cache index as a seek position.
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Look into options for cached files/streams
                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    // In this branch the state comes from the playlist's playbackState, not from
                    // the service as it does above.
                    PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this is the current track and it is already playing.
                    if (!isCurrent || playbackState != PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == PlaybackState.Playing
                                || playbackState == PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a local file for the item.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (showShareInList) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bgcolor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If settings
        // can now be written, the stored ringtone request resumes through
        // setRingtoneWithPermission; otherwise it is dropped. Every result still reaches the
        // superclass afterwards.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player bar buttons. Play, pause and stop always go to the service, and play
     * first hands the service this playlist. Previous and next go to the service only when it
     * holds this playlist. Otherwise they move the local playlist's current index and redraw,
     * without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or 0 when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", index);
                    startIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent emitIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(emitIntent);
                }
                return;
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent emitIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(emitIntent);
                }
                return;
            } else if (viewId == R.id.prev) {
                // When the service plays another list, previous only changes which row is current
                // here.
                if (serviceHoldsThisPlaylist()) {
                    Intent emitIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(emitIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (viewId == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    Intent emitIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(emitIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getPlayOrder();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
                return;
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
                // shows its own toast through setRepeatMode.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu and uses the item id as the playlist
     * index. An id of -1 or an unknown group goes to the superclass. Every handled group returns
     * true, even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
        switch (item.getGroupId()) {
                // Ringtone, notification and alarm follow one pattern. With write-settings access
                // they go straight to the storage permission step; otherwise write-settings is
                // requested first, and onActivityResult resumes with the same type and index.
                case 1:
                    /* Ringtone */
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1 , index);
                        } else {
                            requestWriteSettings(1 , index);
                        }
                    }
                    break;
                case 2:
                    /* Notification Sound */
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2 , index);
                        } else {
                            requestWriteSettings(2 , index);
                        }
                    }
                    break;
                case 3:
                    /* Alarm Sound */
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3 , index);
                        } else {
                            requestWriteSettings(3 , index);
                        }
                    }
                    break;
                case 4:
                    /* Share */
                    if (showShareInList) {
                        // If the item gives no track text, the share falls back to the activity's
                        // name wrapped in listening_to. A missing item or playlist shows a toast
                        // instead, and nothing is shared.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildTrackText(audioItem);
                                if (shareText.length() == 0) {
                                    String title = AnalyticsUtils.getActivityName(this, activityId);
                                    shareText = getString(R.string.listening_to, title);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    /* Get track information */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            // Showing dialog 3, the progress dialog, makes onPrepareDialog start
                            // the lookup for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    /* Download and play */
                    if (playlist != null) {
                        // Download and play applies only to remote items that are not live
                        // streams. The cache service receives a PendingIntent that starts this
                        // track in the audio service, built with a fresh request code so parallel
                        // downloads keep separate track indexes. When the cache service is not
                        // bound, the same request goes out as a DOWNLOAD intent that also starts
                        // the service.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream()) {
                            Intent intent;
                            int autoPlayIntentCode = IdGenerator.nextId();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, autoPlayIntentCode);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    /* Download */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream()) {
                            // With the cache service unbound, an explicit DOWNLOAD intent starts
                            // it with the request. With it bound, downloadAudio is called
                            // directly.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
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
                    /* Cancel download */
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Stream and play share one path: playTrack, which also adds the cached position
                // as a seek target.
                case 14:
                    /* Stream */
                case 15:
                    /* Play */
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the service's current track of this playlist, and
                // they reactivate the service with player type 2 before sending the action.
                case 16:
                    /* Pause */
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent emitIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(emitIntent);
                    }
                    break;
                case 17:
                    /* Stop */
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent emitIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(emitIntent);
                    }
                    break;
                // Rewind seeks the service's current track of this playlist to 0. When the cache
                // service is bound, it also sets the item's cache priority to 0. A redraw follows
                // whenever either step ran.
                case 18:
                    /* Rewind to start */
                    if (audioService != null && playlist != null) {
                        // Will handle tracks currently playing or paused after a stop
                        boolean current = playlist.isSamePlaylist(audioService  .getPlaylist()) && playlist.isCurrentIndex(index);
                        if (current) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                        }
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(index), 0);
                            current = true;
                        }
                        if (current && current) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    /* Delete */
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores track info and refresh state from a saved bundle, and reads the
     * auto-play extra. The playlist then arrives in one of three ways: from a manager load that is
     * already running, from a new load request for expandable playlists, or built at once from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1589786886_675ba1de0a_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The activity id is looked up once and then used as the share text fallback.
        if (activityId == -1) {
            activityId = AnalyticsUtils.getActivityId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // These keys are written in onSaveInstanceState. A saved trackInfoItem also counts as
            // pending track info.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
                showStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A manager load is already running, so no new one starts, and its broadcast will deliver
        // the playlist. On a fresh start the refresh flags are worked out here; after a restore
        // they were already read from the bundle.
        if (Podcast_1589786886_675ba1de0a_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1589786886_675ba1de0a_track_types, R.array.Podcast_1589786886_675ba1de0a_track_files);
            }
            // An ongoing expansion shows the spinner, or records the request until the menu
            // exists.
            if (Podcast_1589786886_675ba1de0a_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1589786886_675ba1de0a_track_types, R.array.Podcast_1589786886_675ba1de0a_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted. When track info is shown or
                // pending, a max age of 0 is passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // For a playlist that is not expandable, the list is built synchronously from the
                // four resource arrays. It uses the same id, type, modes and item class as
                // expandPlaylist.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.id = "Podcast_1589786886_675ba1de0a/podcast_playlist_6";
                PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast_1589786886_675ba1de0a_track_files,
                        R.array.Podcast_1589786886_675ba1de0a_track_titles,
                        R.array.Podcast_1589786886_675ba1de0a_track_descriptions,
                        R.array.Podcast_1589786886_675ba1de0a_track_types);
                resourceBuilder.playlistType = PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1589786886_675ba1de0a_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info, and closing it either way clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds a new one.
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog =  super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share item is set to always show as an action with its own icon; with
        // showShareAction false it is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is true. A spinner requested before
        // the menu existed starts now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its result does not arrive after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track, but only when the service
            // holds this playlist and it has a current index. Otherwise a no_current_track toast
            // is shown.
            case R.id.goto_current_track:
                boolean isCurrent = false;
                if (playlist != null && audioService != null) {
                    isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isCurrent && index != -1) {
                        Intent intent = new Intent(Podcast_1589786886_675ba1de0a.this, Podcast_1589786886_675ba1de0a_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast_1589786886_675ba1de0a_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    } else {
                        isCurrent = false;
                    }
                }
                if (!isCurrent) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                Intent preferenceIntent = new Intent(Podcast_1589786886_675ba1de0a.this, PodcastPreferences.class);
                startActivity(preferenceIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent emitIntent;
                    emitIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(emitIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                result = super.onOptionsItemSelected(item);
                break;
            // The repeat options apply only when there is a playlist; otherwise the superclass
            // handles them. No toast appears, since the message passed is null.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            // The scroll position is saved first, so refreshList can return to that row once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Share prefers the active service's now-playing text followed by its current item's
            // uri. Without an active service it uses buildTrackText on the playlist's current
            // item, and the activity's name is the last fallback. Example: now-playing "X" gives
            // listening_to("X") + " " + uri.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder text does not count as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildTrackText(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    String title = AnalyticsUtils.getActivityName(this, activityId);
                    shareText = getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Besides the scroll row, this stores the playlist's playback state and current track each
        // time the screen is paused.
        saveListPosition();
        retainingConfig = false;  // will be set if onRetainCustomNonConfigurationInstance was called
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, the view is filled from the trackInfo fields. For dialog 3, the metadata
        // task matching trackInfoItem starts: stream info for live streams, asset info for assets,
        // and HTTP info otherwise. Without an item, an error task is posted.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = null;
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text together, or hides all
                // three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text just set has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                            }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.isLiveStream()) {
                    // A live stream whose uri equals lastBadUrl skips the network fetch and shows
                    // the dialog with empty metadata.
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        final TrackDownloadListener metadataReceiver = new TrackDownloadListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(metadataReceiver);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoListener metadataReceiver = new TrackInfoListener(this, item);
                    // Asset items are read through an AssetFileDescriptor taken from the app's
                    // assets rather than over the network.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataReceiver);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3" from
                            // the assets. A null or empty folder uses the uri alone.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(uri);
                            assetInfoTask.execute(afd);
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // ShowTrackInfoTask for the item is posted to the handler.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        HttpInfoTask httpInfoTask = new HttpInfoTask(metadataReceiver);
                        trackInfoTask = httpInfoTask;
                        httpInfoTask.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and it has a
        // current index, the same test onOptionsItemSelected applies.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean isCurrent = false;
            if (playlist != null && audioService != null) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                isCurrent = isCurrent && index != -1;
            }
            menuItem.setVisible(isCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types passed by setRingtoneWithPermission, and a
        // grant sets the stored track. Other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending state is cleared after every result, granted or denied, and for every
        // request code.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's last status decides what happens. EXPANDED
        // expands again, SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1589786886_675ba1de0a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way. onPause clears the mark on every pause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The keys written here must match those read in onCreate.
        super.onSaveInstanceState(savedState);

        // Set any custom state we need to save
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise no
        // TrackInfoScrollY is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);
        // Binds the audio service, starts and binds the cache service, and registers the four
        // receivers. Each step is guarded, so a second onStart without an onStop does nothing
        // twice. The audio service is only bound here, while the cache service is also started, so
        // it is not tied to this screen's binding alone.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent startIntent = new Intent("com.soldedex.andapps21.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent startIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            // When the cache service is already bound, the cache files are selected again in the
            // same order as on connect.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589786886_675ba1de0a_cache.dat");
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.broadcast.ERROR");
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
            // An expandable playlist is saved unless the manager is already saving.
            if (!Podcast_1589786886_675ba1de0a_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Detach from cacheSyncTask and cancel
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // audioServiceStarted also covers a bind whose connection has not arrived yet, which must
        // still be unbound.
        if (audioServiceBound || audioServiceStarted) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // Detach from cacheSnapshot
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // requestSave gets the cache service while the field still holds it. The field is nulled
        // only after the unbind below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }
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
        // These views are looked up again the next time they are needed.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Stores the first fully visible row, the playback state and the current track in this
     * activity's private preferences. restoreListPosition reads back only listIndex.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, position 0 is stored.
            if (index == RecyclerView.NO_POSITION) {  // most likely a sign that there are no completely visible itemViews
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age in
     * milliseconds of a saved copy. PlaylistManagerReceiver handles the broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1589786886_675ba1de0a_PlaylistManager.class);
        loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1589786886_675ba1de0a_playlist.json");
        loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist as the one
     * on screen. It decides whether service broadcasts and the previous and next buttons apply
     * here.
     */
    private boolean serviceHoldsThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the request and shows a rationale. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles. The negative button or a
     * cancel drops the request.
     */
    private void requestWriteSettings(int type, int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent startIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        startIntent.setData(Uri.parse("package:com.soldedex.andapps21"));
                        Podcast_1589786886_675ba1de0a.this.startActivityForResult(startIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(message, onClickListener, onCancelListener);
    }

    /**
     * Gives the service a freshly loaded playlist while keeping its place. If the service holds a
     * list that is neither identical to nor the same playlist as this one, nothing changes.
     * Otherwise the current index comes from the service's list, or is found again by item and
     * then by uri when that index no longer points at the playing item, and the service's playback
     * state is copied over. A service with no playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Attempt to preserve the service's current track position in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's list has current index 3, but item 3 is no longer the
                    // one playing. indexOf on the loaded list finds the playing item, say at 5,
                    // which becomes its current index. If indexOfUri also fails, the result stays
                    // -1.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that fails isValidIndex is not applied, so the loaded list keeps
                    // its own current index.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Grab the current playerState as well
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on the first call, or gives the existing one the new playlist and cache
     * service, and then scrolls to the saved row. When the playlist and the service are both
     * ready, it also runs a pending auto-play under the same stopped-or-paused-elsewhere rule as
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1589786886_675ba1de0a));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With nothing pending it returns early, before the flag reset below.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Places a playlist built without tracks, carrying this screen's id, type, modes and item
     * class, in the manager's shared slot. It then asks the manager to fill it from the resource
     * arrays and save it afterwards. PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, later
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1589786886_675ba1de0a_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.id = "Podcast_1589786886_675ba1de0a/podcast_playlist_6";
        playlistBuilder.playlistType = PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = getPlayOrder();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1589786886_675ba1de0a_Episode";
        // The shared slot must hold this skeleton before the EXPAND intent is sent.
        Podcast_1589786886_675ba1de0a_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1589786886_675ba1de0a_track_files);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1589786886_675ba1de0a_track_titles);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1589786886_675ba1de0a_track_descriptions);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1589786886_675ba1de0a_track_types);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1589786886_675ba1de0a_playlist.json");
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.soldedex.andapps21.Podcast_1589786886_675ba1de0a.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1589786886_675ba1de0a_PlaylistManager.class);
        saveIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1589786886_675ba1de0a_playlist.json");
        // The shared slot is set to this playlist just before the SAVE intent is sent.
        Podcast_1589786886_675ba1de0a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshSpinning and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API 23 the system-settings check always passes, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Devices without a phone radio report PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having one.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, that the index
     * is valid and that the item is not a live stream. A phone ringtone also needs a phone radio.
     * When every check passes, SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type; each failed check shows a toast.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.isLiveStream()) {
                        String ringtoneLabel = getRingtoneLabel(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setIntent = new Intent(Podcast_1589786886_675ba1de0a.this, SetRingtoneService.class);
                            setIntent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setIntent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setIntent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneLabel = getRingtoneLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have labels. Any other value throws, so
                // callers must pass one of those three.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only for a non-empty name whose file exists under the cache service's local path.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Makes the index current, hands the playlist to the service and sends it PLAY for that index.
     * The item comes from the adapter, so nothing plays before refreshList has created one. If
     * audioServiceBound is false, the same intent is also used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekToTime = audioCacheService.getCacheIndex(audioItem.uri);
                // Example: a cache index of 0 is still sent as SEEK_TO. Only negative values leave
                // the extra out.
                if (seekToTime >= 0) {
                    startIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekToTime);
                }
            }
            startService(startIntent);
            titleView = null;
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Kept in statusText so onSaveInstanceState can carry it across recreation.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void showCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The lookup has ended and its progress dialog is gone: the task and item are cleared, so a
     * later state save does not restart the lookup.
     */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The description of newly filled track info is shown from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built anew for the item whose fields are being shown. */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Ends the lookup, then on the main thread closes the progress dialog, fills the track info
     * fields from the item and any stream metadata, and opens dialog 2. Artist, album and year are
     * always emptied here, so only the title, the description and the stream status text can show.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // StreamMetadata.empty() is compared by identity, so only that exact object
                    // counts as having no metadata.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // Example: item "Radio" with song title "Tune" gives "Radio", two line
                        // separators, then "Tune". An empty song title leaves only the item title.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
                        // A streamStatus of 0 reads as offline, and any other value as online.
                        trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist. It stores the mode's name under
     * REPEAT_MODE in the preferences file com.soldedex.andapps21.SoundBoardActivity, then shows
     * the message, if any, in the reused toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode for every playlist built or loaded here. It starts from
     * SEQUENTIAL, and only when that value is null does it fall back to the playlist's mode, then
     * the service's.
     */
    private ShuffleMode getPlayOrder() {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both OK and Cancel and tells them apart by its which
        // argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * A null uri never counts as new. Any other uri counts as new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }
}
