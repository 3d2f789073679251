/*
 * Shows a podcast's episodes in a RecyclerView and controls them through three services: a bound
 * AudioService plays them, a bound AudioCacheService downloads them, and the playlist manager
 * service loads, expands and saves the episode list. onStart binds both services and registers
 * four local broadcast receivers, and onStop undoes all of it after saving an expandable playlist.
 * The playlist field is the state that the list, the receivers and the player all read. It is
 * either built straight from resource arrays or replaced by the manager's loaded or expanded copy,
 * which the manager passes through a static slot and announces by broadcast. CacheSyncTask
 * reconciles cache item states with files on storage and with the player, and it is restarted
 * whenever a service connects or a cache file loads; context menu items encode the action in their
 * group id and the track index in their item id.
 */
package com.soldedex.andapps21;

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
 * Lists the podcast episodes and controls their playback.
 */
public class Podcast_1589786514_8519d54384 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume a parked ringtone request. Storage permission
     * requests use the codes 1 to 3 instead, and their answers arrive in
     * onRequestPermissionsResult rather than here.
     */
    private static final int RESULT_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Keys in this activity's private preferences, written by savePlaybackState on pause and
     * before a refresh. Within this class only the list index is read back, by
     * restoreScrollPosition, to reopen the list at the same row.
     */
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Analytics id of this screen, -1 until onCreate asks AnalyticsUtils for it; it names the
     * activity in the fallback share text when no track can be described.
     */
    protected int activityId = -1;
    private CacheSnapshot cacheSnapshot;

    /**
     * Set when the audio service connects and cleared in onDestroy; playback paths test it for
     * null first, because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles the activity's playlist with whatever the service already holds. An empty
        // service receives ours. A service holding the same playlist keeps its own instance, and
        // the activity and adapter adopt it so the service's current index and state show in the
        // list. A service holding some other playlist is left alone. The player type 2 set here is
        // the same value that every play intent in this class carries.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service player not yet initialized
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance rather than handing it ours leaves one
                    // shared object, so index changes made by either side show in both.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Cancelling before creating keeps one live sync task; an older run that is still
                // finishing sees isCancelled in onPostExecute and does not refresh the rows. A
                // fresh run is needed here because the player state it mirrors onto the cache can
                // only be read once the service is bound.
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A track requested through the AutoPlayTrack extra plays only when the service is
                // stopped, or paused on a different playlist, so an episode already playing from
                // this list is not restarted. For example, extra 3 with the service stopped calls
                // playTrackAt(3). In every case the value drops to -1, so it fires once;
                // updateRecyclerAdapter runs the same check when the playlist arrives after the
                // service.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service's playlist can be compared with ours.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. onStop still unbinds, since serviceBinding stays true.
            serviceBound = false;
        }
    };

    /**
     * Set to the bound cache service on connection and nulled in onStop. The download and delete
     * actions fall back to sending intents to the service while it is null, so they still work
     * before the binding completes.
     */
    private AudioCacheService audioCacheService;
    private boolean isAudioCacheBound;
    /**
     * True from the bind call in onStart until onStop. Together with isAudioCacheBound it stops
     * onStart from starting and binding twice, and it lets onStop release a binding that has not
     * connected yet.
     */
    private boolean isAudioCacheStarting;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Selects the shared cache file and preloads this podcast's own cache file. It then hands
        // the service to the adapter so rows can show download status, and restarts the cache sync
        // now that cache items can be read. A LOADED broadcast for either file name triggers
        // another sync once that file is in memory.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            isAudioCacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589786514_8519d54384_cache.dat");

            if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                // There is a service running and it is playing
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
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

        // Drops every reference to the cache service so the adapter stops reading it; the binding
        // itself is still released in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            isAudioCacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };
    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when its
     * field is null, and onStop unregisters and nulls it, so none is ever registered twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each tick flips the current-time label between visible and invisible, so it shows on one
     * tick and hides on the next; a missing label makes the tick do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView == null) {
                return;
            }

            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Moves the seek bar and time label to the service's position, then reposts itself one second
     * later while the service is playing. A position of -1 means no position is known, so the
     * label reads 0:00. The chain ends on its own when playback stops or when onStop nulls
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            final int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.formatMilliseconds(position));
                }
            }
            else {
                seekBar.setProgress(position);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }

            // Update progress again 1 second from now if still playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
    /**
     * The episodes shown in the list. It may be the service's own instance (see
     * onServiceConnected) or the manager's loaded or expanded copy, so changes made to it can
     * reach the player.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playbackMode = PlayMode.STREAM;
    private int initialColorA = 0xDFFFFFFF;
    private int initialColorB = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStop unbinds when either is true, since a bind call must be undone even if it
     * never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification and alarm context actions (groups 1 to 3); a
     * group whose flag is false is still reported as handled. shareEnabled gates both the share
     * menu entry and group 4.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share item stays pinned in the action bar or is removed from the menu.
     */
    private boolean shareActionShown = true;
    private boolean blinkVisible = false;
    /**
     * Whether the resource tracks need expanding by the playlist manager. It decides between
     * loading and building in onCreate, whether to save in onStop and whether to reload in
     * onRestart, and it is kept across restarts in the saved state.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * A ringtone request parked across permission dialogs: the category (1 ringtone, 2
     * notification, 3 alarm) and the track index, both -1 when nothing is pending. Every outcome,
     * whether granted, denied or cancelled, resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the refresh spinner should show but the menu item does not exist yet;
     * onCreateOptionsMenu replays it, and it survives restarts through the saved state.
     */
    private boolean refreshProgressPending;
    private MenuItem refreshMenuItem;

    /**
     * The latest cache sync run; each restart cancels it before replacing it, and onStop cancels
     * and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index to play once both playlist and service are ready, -1 for none; onCreate reads it
     * from the launch intent.
     */
    private int autoPlayTrack = -1;

    /**
     * One toast reused by setRepeatMode, so quick repeated toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    private int themeColor;

    /**
     * Last status or error text shown in the track title view, kept so it can be saved and shown
     * again after a restart.
     */
    private String statusText;
    /**
     * Whether the refresh menu item is kept; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    // Things related to track info dialog
    static final int DIALOG_TRACK_INFO_ID = 2;
    /**
     * The dialog's content view, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info below is held as plain strings rather than in views, so onSaveInstanceState
     * can store it and the dialog can be refilled after a restart. trackInfoScrollY returns the
     * description to where the user left it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    // Things related to track info progress dialog
    static final int DIALOG_PROGRESS_ID = 3;
    /**
     * The track whose info is being fetched while the progress dialog shows. onSaveInstanceState
     * stores it so the fetch can start again after rotation; when it is null, onPrepareDialog
     * reports an error instead.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * URL of a live stream whose metadata is not fetched again; isNewUrl compares against it, and
     * it is saved across restarts.
     */
    volatile String lastBadUrl;
    private boolean retainingInstance;
    /**
     * Display rotation captured in onCreate, -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper whatever thread posts them.
     */
    private final Handler uiHandler = new Handler();
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Whether the context menu offers download and download-and-play for remote tracks not yet on
     * storage.
     */
    private static boolean allowDownloadOptions = true;

    /**
     * Each call needs its own request code; callers use IdGenerator.nextId(). PendingIntents with
     * the same request code and equal intents are reused, extras aside, so a shared code could
     * play the wrong track index.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, episodeTitle);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the service intent that plays a given track. It carries the track index, player type
     * 2, this playlist's id when there is one, the manager's action prefix and the title only when
     * non-empty. It also carries a PendingIntent that asks the playlist manager to load the saved
     * playlist file, created with a fresh IdGenerator code each time.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String episodeTitle) {
        Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1589786514_8519d54384_PlaylistManager.getActionPrefix());
        if (episodeTitle != null && !episodeTitle.isEmpty()) {
            playIntent.putExtra("com.soldedex.andapps21.extra.TITLE", episodeTitle);
        }
        Intent loadPlaylistIntent = Podcast_1589786514_8519d54384_PlaylistManager.createLoadIntent(context, "Podcast_1589786514_8519d54384_playlist.json");
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, IdGenerator.nextId(), loadPlaylistIntent, 0);
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
        return playIntent;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds share text of the form title (album, artist, date) uri, wrapped in the listening_to
     * string. Each bracketed part appears only when non-empty, and the brackets are left out when
     * all three are empty. For example, title Ep 5 with artist Host and no album or date gives "Ep
     * 5 (Host) uri". With no title the text is just the URI, and a null track or an empty title
     * and URI return "" unwrapped, so callers can detect it and fall back.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                description = trackTitle;
                final String album = track.album;
                final String artist = track.artist;
                final String dateString = track.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (dateString != null && dateString.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    description += " (";

                    Date date;
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and formatted with FORMAT_SHOW_DATE
                            // and FORMAT_ABBREV_ALL, so only an abbreviated date, with no time,
                            // enters the text.
                            date = DateParser.parse(dateString);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasDate) {
                            date = DateParser.parse(dateString);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else {
                        date = DateParser.parse(dateString);
                        description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    description += ")";
                }
                if (description.length() > 0) {
                    description += " ";
                }
                description += track.uri;
            }
            else {
                final String trackFile = track.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    description = track.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Sets a track as ringtone, notification or alarm once external storage may be written. The
     * category (1, 2 or 3) doubles as the permission request code, so onRequestPermissionsResult
     * can map a grant back to a ringtone type, while the track index waits in pendingTrackIndex.
     * With permission already granted, the sound is set at once and the pending pair cleared.
     * Otherwise a rationale dialog or the system prompt comes first.
     */
    private void setRingtoneWithPermission(int ringtoneCategory, int trackIndex) {
        pendingRingtoneType = ringtoneCategory;
        pendingTrackIndex = trackIndex;
        // Request write permission from the user
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have write permission
            final boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1589786514_8519d54384.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer but OK abandons the request, so a later result
                                // callback cannot act on stale values.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // A confirm dialog is not required, so proceed with the original plan
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneCategory);
            }
        }
        else {
            // Write permission is already granted
            switch (ringtoneCategory) {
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
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589786514_8519d54384_activity_title);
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
     * Handles the return from the system write-settings screen. The grant is read from
     * canWriteSettings rather than from resultCode. If it was granted and a request is parked, the
     * code re-enters setRingtoneWithPermission, which then checks storage permission; otherwise
     * the parked request is dropped. Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list and restores saved state, then decides where the playlist comes from. An
     * expandable playlist is requested from the manager, and its arrival is handled by
     * PlaylistManagerReceiver; a fixed one is built from resource arrays and shown at once. If the
     * manager is already loading or expanding, no second request is sent, and the spinner shows
     * while it expands. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1589786514_8519d54384_activity_title);

        // Create the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = AnalyticsUtils.getActivityId(this);
        }

        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Recover state
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running at save time counts as showing track info, so the playlist
            // load below accepts a file of any age and does not disturb the reader.
            if (pendingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text goes back into the title view straight away; the saved value is
            // null when nothing was ever shown.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // A load or expansion that is already running will announce its result to the receiver
        // registered in onStart, so starting another one is skipped.
        if (!Podcast_1589786514_8519d54384_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589786514_8519d54384_track_types, R.array.Podcast_1589786514_8519d54384_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Attempt to load the playlist in case it has been expanded previously
                long maxAgeMillis = 24L*60L*60L*1000L; // Default of one day old
                if (showingTrackInfo || restoredShowingTrackInfo) {
                    // Don't care if the playlist is outdated because we don't want to interrupt the
                    // rhythm of the user when reading a description of a track.
                    maxAgeMillis = 0;
                }
                // The reply comes by broadcast: PLAYLIST_LOADED installs the file's playlist,
                // while PLAYLIST_NOT_LOADED makes the receiver expand the resource tracks instead.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create and populate a basic playlist object
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id, type, modes and item class as the template in expandPlaylist,
                // so both routes describe the same playlist.
                builder.id = "Podcast_1589786514_8519d54384/podcast_playlist_2";
                builder = builder.addTracks(this, R.array.Podcast_1589786514_8519d54384_track_files, R.array.Podcast_1589786514_8519d54384_track_titles, R.array.Podcast_1589786514_8519d54384_track_descriptions, R.array.Podcast_1589786514_8519d54384_track_types);
                builder.playlistType = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.soldedex.andapps21.Podcast_1589786514_8519d54384_Episode";
                playlist = builder.build();
                updateRecyclerAdapter();
            }
        }
        else {
            // With no saved state, expandability must be worked out here; after a restart the
            // restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589786514_8519d54384_track_types, R.array.Podcast_1589786514_8519d54384_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1589786514_8519d54384_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs. The track info view is inflated here and kept in trackInfoView,
     * and both OK and cancel clear showingTrackInfo so the dialog is not reopened after a restart.
     * The progress dialog is indeterminate; its fetch starts in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // User clicked OK button
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS_ID:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog
                // creates it afresh and onPrepareDialog starts a new fetch. With no task running,
                // cancelling just dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is either pinned in the action bar or removed, and the refresh item is kept
     * only when the playlist can be refreshed. Keeping a reference to the refresh item lets
     * showRefreshAction expand it later, and a spinner requested before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Decide if the share action should still be in action bar
        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Save a reference to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and drops the service reference before the activity goes; the
     * service was already unbound in onStop.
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
     * Handles the options menu; any item left unhandled, including a repeat option when there is
     * no playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The episode screen opens only when the service holds this playlist and a current
            // track is set, the same test onPrepareOptionsMenu uses to show this item. The
            // playlist travels through the manager's static slot and only the index travels in the
            // intent; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                boolean episodeStarted = false;
                if (playlist != null && audioService != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playlistMatches && trackIndex != -1) {
                        Intent episodeIntent = new Intent(this, Podcast_1589786514_8519d54384_Episode.class);
                        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episodeIntent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1589786514_8519d54384_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episodeIntent);
                        episodeStarted = true;
                    }
                }
                if (!episodeStarted) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(Podcast_1589786514_8519d54384.this, PodcastPreferences.class);
                handled = true;
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the list can return to it when the
                // expanded playlist replaces the adapter's data.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by the current item's URI. When the service is inactive, the
            // current item of this playlist is described instead, and with nothing to describe,
            // the text names the activity. For example, an active service showing Ep 2 on URI U
            // shares the listening_to string filled with Ep 2, then a space, then U.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            // Stops playback through the service's stop action; with no service bound, the item is
            // still reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the track info dialog it fills each field, hides the heading,
     * divider and text of any empty field, and shows a placeholder when the title is empty. For
     * the progress dialog it starts the metadata fetch that fits the pending track: SHOUTcast for
     * live streams, the asset file for assets, and HTTP otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                // Set title
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(text);
                }

                // Set/hide artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show artist
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide artist
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Set/hide album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show album
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide album
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Set/hide year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show year
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide year
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Set/hide Shoutcast server data
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show Shoutcast data
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Hide Shoutcast data
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Set/hide description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show description
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // description text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    // Hide description
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS_ID) {
            if (pendingTrackInfoItem != null) {
                final AudioItem track = pendingTrackInfoItem;
                // For a live stream the metadata is fetched only when the URL differs from
                // lastBadUrl. Otherwise the dialog opens with empty metadata.
                if (track.isLiveStream()) {
                    // Get SHOUTcast metadata
                    if (isNewUrl(track.uri)) {
                        pendingTrackInfoItem = track;
                        // The task reports to a listener that holds this activity and the track.
                        StreamInfoTask.DownloadListener listener = new Podcast_1589786514_8519d54384_StreamInfoDownloadListener(this, track);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(track.uri);
                    }
                    else {
                        showTrackInfo(track, StreamMetadata.empty());
                    }
                }
                else {
                    // Get metadata from file
                    pendingTrackInfoItem = track;
                    InfoListener listener = new Podcast_1589786514_8519d54384_TrackInfoLoadListener(this, track);
                    // Asset paths are prefixed with the playlist folder when one is set, so folder
                    // podcast and URI ep1.mp3 open podcast/ep1.mp3. A file that cannot be opened
                    // ends the lookup and posts a runnable for the track instead of running a
                    // task.
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = track.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            assetInfoTask.execute(getAssets().openFd(fileName));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Podcast_1589786514_8519d54384_ShowTrackInfoRunnable(this, track));
                            }
                        }
                    }
                    else {
                        HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
                        trackInfoTask = httpInfoTask;
                        httpInfoTask.execute(track.uri);
                    }
                }
            }
            else {
                // With nothing pending, as after a cancelled fetch is restored, the dialog is
                // removed with an error toast once the current showDialog call has finished.
                if (uiHandler != null){
                    uiHandler.post(new Podcast_1589786514_8519d54384_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service holds this playlist and the
     * playlist has a current index, matching the check in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean currentTrackIsAvailable = false;
            if (playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistMatches && trackIndex != -1) {
                    currentTrackIsAvailable = true;
                }
            }
            gotoItem.setVisible(currentTrackIsAvailable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone categories used in setRingtoneWithPermission, and a
     * grant sets the parked track as ringtone, notification or alarm. An empty result array, as
     * from an interrupted request, counts as a denial. The parked request is cleared in every
     * case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Picks up work the manager finished while the screen was stopped. An EXPANDED status runs the
     * expansion again, a SAVED status reloads the file if it is at most a day old, and any other
     * status leaves the list as it is. Fixed playlists skip all of this.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            // Play list may have been expanded. Reload it if it was.
            PlaylistStatus expanderStatus = Podcast_1589786514_8519d54384_PlaylistManager.readStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (expanderStatus == PlaylistStatus.SAVED) {
                // Attempt to load the playlist in case it has been expanded previously
                loadPlaylist(24L*60L*60L*1000L); // Upper limit of one day old
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called after onStop and before onDestroy
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state and the flags that onCreate reads back. The description's scroll
     * offset is taken from the live scroll view only while the dialog is showing; otherwise no
     * offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, then binds the audio service, and starts and binds the cache service,
     * unless a binding already exists or is pending. The cache service is started as well as
     * bound, so it keeps running after onStop unbinds it. The four receivers are registered with
     * LocalBroadcastManager, so only broadcasts sent inside this app's process reach them.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            // The connection arrives later in audioServiceConnection; until then audioService is
            // null.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!isAudioCacheBound && !isAudioCacheStarting) {
            isAudioCacheStarting = true;
            Intent startIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // Start and bind share one intent; the binding belongs to this activity and is
            // released in onStop.
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (isAudioCacheBound) {
            if (audioCacheService != null) {
                audioCacheService.switchCurrentFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1589786514_8519d54384_cache.dat");
            }
        }

        if (audioCacheReceiver == null) {
            // Register for audio cache responses
            IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            // Register for player responses
            IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register for ringtone response
            IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register for playlist manager responses
            IntentFilter intentFilter = new IntentFilter("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart in a fixed order. An expandable playlist is saved unless the manager is
     * already saving or expanding it. The sync task is cancelled before the services are released,
     * so its loop stops at the next track, and the cache is asked to save while its reference is
     * still set. Views are nulled last, so the progress loop stops and setStatusText looks the
     * title view up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast_1589786514_8519d54384_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist to file
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        AudioCacheService.requestSave(this, audioCacheService);
        if (isAudioCacheBound || isAudioCacheStarting) {
            unbindService(cacheServiceConnection);
            isAudioCacheBound = false;
            isAudioCacheStarting = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means no swatch, so the previous theme colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        if (swatchColor != -1) {
            themeColor = swatchColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A null URL is never new. For example, when lastBadUrl equals a stream's URL, that stream's
     * fetch is skipped and its dialog opens with empty metadata.
     */
    private boolean isNewUrl(String url) {
        return (url != null &&
                !url.equals(lastBadUrl));
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, as in an empty list.
     * When a playlist exists, it also stores the playlist's playback state and current index.
     * commit writes synchronously, so the values are on disk before the screen goes away.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItem == -1) {
            firstCompletelyVisibleItem = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(PREFERENCE_LIST_INDEX, firstCompletelyVisibleItem);
                if (playlist != null) {
                    editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREFERENCE_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /** The finished lookup is dropped: its task and its item. */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track-info views are to show the newly filled info from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The options menu is built again for the changed track-info state. */
    void refreshTrackInfoMenu() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Called when a lookup ends; it clears the lookup at once and posts the dialog work to the UI
     * thread. With real stream metadata, the title gains the current song two newlines down, and a
     * SHOUTcast block lists online status, listeners, peak, maximum and bitrate; a non-zero
     * streamStatus reads as online. Artist, album and year are emptied so onPrepareDialog hides
     * them, and the scroll offset resets so a new description starts at its top.
     */
    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_ID);
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        // Take some extra space for SHOUTcast
                        String newline = System.getProperty("line.separator");
                        String info;
                        if (metadata.getSongTitle().length() > 0) {
                            info = track.title + newline + newline + metadata.getSongTitle();
                        }
                        else {
                            info = track.title;
                        }
                        trackInfoTitle = info;

                        String shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * Returns podcast_event.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Applies a repeat mode to the service and to the playlist, and stores its name under
     * REPEAT_MODE in a named preferences file. A toast appears only for a non-empty message: the
     * indicator button passes one, while the options menu passes null and stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusMessage != null && statusMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist and cache
     * service, then returns the list to the saved row. If the service is already bound, a
     * requested autoplay runs here with the same stopped-or-paused-elsewhere test as
     * onServiceConnected. If not, autoPlayTrack stays set for onServiceConnected to handle.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1589786514_8519d54384));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Asks the playlist manager to read the playlist file with the given maximum age; the result
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1589786514_8519d54384_PlaylistManager.class);
        loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1589786514_8519d54384_playlist.json");
        loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands the manager, through its static slot, an empty template with this playlist's id and
     * modes, plus the resource arrays of files, titles, descriptions and types to fill it from.
     * The manager is told to save the result, which is why the PLAYLIST_EXPANDED handler does not
     * save again. The refresh spinner shows until that broadcast or an expansion error hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast_1589786514_8519d54384_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1589786514_8519d54384/podcast_playlist_2";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.soldedex.andapps21.Podcast_1589786514_8519d54384_Episode";
        Podcast_1589786514_8519d54384_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1589786514_8519d54384_track_files);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1589786514_8519d54384_track_titles);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1589786514_8519d54384_track_descriptions);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1589786514_8519d54384_track_types);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1589786514_8519d54384_playlist.json");
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, which carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1589786514_8519d54384_PlaylistManager.class);
        saveIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1589786514_8519d54384_playlist.json");
        Podcast_1589786514_8519d54384_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Defaults to the first row when no position was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstCompletelyVisibleItem = preferences.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleItem);
            }
        }
    }

    /**
     * The spinner is the refresh item's expandable action view; when there is no item yet, the
     * request is parked for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else {
            // Remember we need to display the refresh icon
            refreshProgressPending = true;
        }
    }

    /**
     * Also clears a parked request, so a rebuilt menu does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Remembers the text even when the title view cannot be found, so it can be saved and shown
     * after a restart.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes trackIndex current on the playlist, hands the playlist to the service and sends the
     * play action with that index. If the cache has a seek position of 0 or more for the track, it
     * goes along as SEEK_TO. Nothing is sent when the adapter has no item at that index or
     * audioService is null. The bind at the end runs only when audioService is set but
     * serviceBound was cleared by a disconnect.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                // If this track is in the cache, tell the service where to resume
                if (audioCacheService != null) {
                    int cacheIndex = audioCacheService.getCacheIndex(selectedItem.uri);
                    if (cacheIndex >= 0) {
                        intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", cacheIndex);
                    }
                }
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Below API level M (23), writing system settings needs no runtime grant, so the answer there
     * is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device reporting
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Runs its checks in order: storage mounted, playlist present, index valid, track not a live
     * stream, and, for the ringtone type, a phone radio. The first check that fails shows a toast.
     * A track that passes them all goes to SetRingtoneService together with the playlist folder
     * and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
            .show();
        }
        else if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                selectedItem = playlist.getItem(trackIndex);
            }

            if (selectedItem != null) {
                if (selectedItem.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                    .show();
                }
                else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                    .show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * True only when Environment reports MEDIA_MOUNTED, so read-only media count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Called by PlaylistAdapter
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        // Builds a track's context menu. The group id is the action and the item id is the track
        // index, which onContextItemSelected reads back, and an invalid index leaves the menu
        // empty. Without a bound cache service, only the header and the share entry appear. Remote
        // tracks not yet on storage get download, cancel, stream and player options; all other
        // tracks get play, player controls and delete.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track != null) {
            menu.setHeaderTitle(track.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (track != null &&
                    track.isRemote() && !track.isLocalFile() &&
                    !audioCacheService.hasLocalFile(track.uri)) {
                // The file is not downloaded yet; show options to download and
                // download & play if allowed
                if (allowDownloadOptions) {
                    // Download choices appear only when the item is not queued, downloading,
                    // downloaded or playing, and download-and-play is also hidden while the track
                    // streams. For example, a STREAMING item offers download only, and no stream
                    // entry either.
                    CacheItem.CacheStatus status = audioCacheService.getItemStatus(track.uri);
                    boolean canDownload = status != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getItemStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                // If this track is currently downloading, show an option to cancel download
                if (audioCacheService.getItemStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                // Option to stream the track
                CacheItem.CacheStatus streamStatus = audioCacheService.getItemStatus(track.uri);
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // Current means the service holds this playlist and this row is its current index.
                // Pause needs the track playing, stop needs it playing or paused, and rewind needs
                // a position past 0.
                boolean trackIsCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                if (trackIsCurrent && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                if (trackIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    // If the track is playing or paused, show an option to rewind it
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getCacheIndex(track.uri) > 0) {
                    // Show an option to rewind a track that is in the cache
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                // Check if it is in the playlist and currently playing
                boolean trackIsCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                // Here the state comes from playlist.playbackState, which updatePlaylistInService
                // copies from the service, not from live service queries.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is offered unless this row is current and playing.
                if (!trackIsCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (trackIsCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // A track that is not current offers rewind when the cache holds a seek
                    // position above 0 for it, the same value playTrackAt sends as SEEK_TO.
                    if (audioCacheService.getCacheIndex(track.uri) > 0) {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // If the downloaded file can be deleted, give that option
                if (track != null && audioCacheService.hasLocalFile(track.uri)) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    // Called when an episode row has been selected
    @Override
    public final void onEpisodeClick(int index) {
        // Episode rows open the episode screen after any interstitial ad. The playlist goes
        // through the manager's static slot and only the index goes in the intent; negative
        // indexes are ignored.
        if (index < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1589786514_8519d54384_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1589786514_8519d54384_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Handles the player buttons. Play sends the current index, or 0 when there is no playlist.
     * Prev and next go through the service only when it holds this playlist; otherwise they move
     * the playlist's own index and refresh the rows. The repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, with a toast at each step.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (serviceHoldsThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                            adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                String statusMessage;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    statusMessage = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    statusMessage = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Toggle the repeat mode
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * True whenever the service's playlist matches ours, whether or not it is actually playing.
     */
    private boolean serviceHoldsThisPlaylist() {
        boolean currentPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            currentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return currentPlaylistPlaying;
    }

    // Called by the system when the user selects an item from the context menu
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index and the group id the action, as set in
        // onCreateContextMenu. Every group this switch knows counts as handled even when its guard
        // stops it, so only unknown groups reach the superclass.
        Intent intent;
        boolean handled = false;
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            AudioItem track = null;
            int category = menuItem.getGroupId();
            switch (category) {
                // Ringtone actions ask for write-settings access first; storage permission is
                // checked afterwards, inside setRingtoneWithPermission.
                case 1:
                    // Set track as ringtone
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    // Set track as notification
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    // Set track as alarm
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    // Share track with another application
                    if (shareEnabled) {
                        String description = "";
                        intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(trackIndex);
                            if (track != null) {
                                description = describeTrack(track);
                                if (description.length() == 0) {
                                   description = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    // Show the track info; the data is fetched when the progress dialog is prepared
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    handled = true;
                    break;
                // Download-and-play builds a play PendingIntent with a fresh request code, so a
                // PendingIntent made earlier for another track is not reused. Live streams and
                // local tracks are ignored. When the cache service is not bound, a DOWNLOAD intent
                // with autoplay extras starts it instead.
                case 11:
                    // Download the track and play it when done
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null && track.isRemote() && !track.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, pendingIntent);
                                }
                                else {
                                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same routing as download-and-play, without autoplay.
                case 12:
                    // Download the track
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null && track.isRemote() && !track.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(track.uri, false);
                            }
                            else {
                                intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", track.uri);
                                intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    // Play
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only on the row that is current in a service holding this
                // playlist; for other rows they do nothing.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (playlistPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (playlistPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                // Rewind seeks the current track to 0 and resets its cache priority to 0, while a
                // track that is not current only has its cache priority reset. The rows refresh
                // when either happened.
                case 18:
                    // Rewind
                    if (audioService != null && playlist != null) {
                        boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                        boolean rowsChanged = false;
                        if (playlistPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            }
                            rowsChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            rowsChanged = true;
                        }
                        if (rowsChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletion goes through the bound cache service or, when it is not bound, a DELETE
                // intent; the DELETED broadcast then shows a toast if the URI is in this playlist.
                case 19:
                    // Delete the downloaded audio
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                            }
                            else {
                                intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Parks the request, then asks the user whether to open the system write-settings screen for
     * this package; its return lands in onActivityResult with RESULT_PERMISSION_WRITE_SETTINGS.
     * Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int ringtoneCategory, final int trackIndex) {
        pendingRingtoneType = ringtoneCategory;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri packageUri = Uri.parse("package:com.soldedex.andapps21");
                        intent.setData(packageUri);
                        startActivityForResult(intent, RESULT_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which must switch on the button id it receives; back
     * presses and outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Reacts to cache service broadcasts. Status changes refresh the rows, and a deletion shows a
     * toast only for URIs in this playlist. A loaded cache file with one of this screen's two
     * names restarts the sync and refreshes the rows, and errors show their message in a toast
     * when it is non-empty.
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
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String trackUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (trackUri != null && trackUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(trackUri);
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
                String trackUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (trackUri != null && trackUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(trackUri) != -1) {
                        Toast.makeText(Podcast_1589786514_8519d54384.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
                // The cache file has been loaded. The adapter needs to be updated so that it
                // can show the cache status for each item.
                String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1589786514_8519d54384_cache.dat")) {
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
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1589786514_8519d54384.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Player broadcasts are ignored unless the service holds this playlist, so playback of another
     * playlist does not move this seek bar. State changes refresh the rows, position changes move
     * the seek bar and time label, and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We will not be sending updates to UI for track changes if
            // playlist is not playing
            if (!serviceHoldsThisPlaylist()) {
                // Service playlist is not ours
                return;
            }

            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMilliseconds(seekPosition));
                    }
                }
            }
            else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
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
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the current
     * one, gets repeat OFF and the shuffle mode from getShuffleMode, and is passed to the service
     * and the adapter before the menu is rebuilt; a loaded one is also saved back at once. A
     * failed load falls back to expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service playlist matches the current one.
                // If so, the service gets the loaded playlist.
                boolean synchronizePlayer = false;
                // Decided before the playlist field is replaced, so the comparison is still
                // against the old playlist.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        synchronizePlayer = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1589786514_8519d54384_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistInService(playlist);
                    updateRecyclerAdapter();
                    savePlaylist(); // Save the playlist with the correct state
                    if (synchronizePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager was unable to load the playlist from file. Expand it.
                expandPlaylist();
            }
            else if ("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the service playlist matches the current one.
                // If so, the service gets the expanded playlist.
                boolean synchronizePlayer = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        synchronizePlayer = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1589786514_8519d54384_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistInService(playlist);
                    updateRecyclerAdapter();
                    if (synchronizePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            }
            else if ("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.soldedex.andapps21.Podcast_1589786514_8519d54384.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop showing the throbber if it is running
                String statusString = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant; any other string
                    // throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

        // Hands the playlist to the service, keeping the service's current track and state.
        private void updatePlaylistInService(Playlist playlist) {
            // Callers assign the field before calling, so the field and the parameter are the same
            // object here. A service with no playlist simply receives this one, and a service
            // holding another playlist keeps it. For a matching playlist, the new one takes over
            // the service's current track: the service's index is kept when its item is the
            // service's current item, and otherwise that item is looked up by equality, then by
            // URI. For example, an item found only by URI at 4 makes 4 current, while -1 leaves
            // the index unchanged.
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.isIdentical(Podcast_1589786514_8519d54384.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            // The service plays another playlist; leave it alone
                            return;
                        }
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            // Get the index from the service's current track
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                currentIndex = playlist.indexOf(serviceItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(serviceItem.uri);
                                }
                            }
                            else {
                                currentIndex = -1;
                            }
                        }

                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The player state is copied whenever the service had a playlist, so rows and
                    // context menus read the real state from playlist.playbackState.
                    playlist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
        }
    }

    // Checks whether the cached file for the given name exists on storage
    private boolean hasLocalFileFor(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Background pass that reconciles the cache items for this playlist's tracks with the files on
     * storage and, when the player is bound, with what it is playing. It returns whether anything
     * changed, and onPostExecute refreshes the rows only then and only if the task was not
     * cancelled. The loop checks isCancelled before each track, so cancel(true) from onStop or a
     * restart ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        // Read once per run, so the loop keeps one reference while the UI thread clears the field.
        private AudioCacheService audioCacheService;

        public CacheSyncTask() {}

        /**
         * The cache service is copied into the task's own field once at the start; the playlist
         * and audioService fields are read directly from this background thread.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean changed = false;
            audioCacheService = Podcast_1589786514_8519d54384.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                final boolean haveExternalStorage = StorageUtils.isStorageAvailable();
                final boolean storageWritable = StorageUtils.isStorageWritable();
                if (audioService != null) {
                    boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // track, so no row here matches it.
                    AudioItem currentTrack = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String uri = track.uri;
                        final boolean trackIsCurrent = track.isSameItem(currentTrack);
                        // Check if there are any state changes for cache items
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A retained item whose file is gone, or whose storage is unavailable,
                            // stops being retained. A downloaded item whose file is present
                            // becomes retained, and one without its file falls back to NONE. For
                            // example, a DOWNLOADED item whose file no longer exists reads NONE
                            // after this pass.
                            if (cacheItem.retained) {
                                // Check if there is still a local file for the track
                                if (!(haveExternalStorage && hasLocalFileFor(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setItemRetained(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (haveExternalStorage && hasLocalFileFor(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setItemRetained(uri, true);
                                }
                                else {
                                    // The downloaded file is gone; reset the cache item
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            // Queued downloads start only when storage is writable, and only for
                            // remote tracks that are not live streams.
                            final CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Start queued downloads if storage is writable
                            if (storageWritable &&
                                    cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (track.isRemote() && !track.isLiveStream()) {
                                    audioCacheService.downloadAudio(track.uri, false);
                                }
                            }
                            else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                    cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                    (!playlistIsPlaying || !trackIsCurrent)) {
                                // Nothing is playing or the current track is not this one
                                audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // Make the cache status follow the player for the current track
                        if (playlistIsPlaying && trackIsCurrent) {
                            // Mirrors the player onto the current track: playing becomes STREAMING
                            // or PLAYING, paused becomes PAUSED, and any other state leaves the
                            // item untouched.
                            CacheItem.CacheStatus cacheItemStatus;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheItemStatus = CacheItem.CacheStatus.STREAMING;
                                }
                                else {
                                    cacheItemStatus = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            else if (audioService.isPaused()) {
                                cacheItemStatus = CacheItem.CacheStatus.PAUSED;
                            }
                            else {
                                continue;
                            }
                            audioCacheService.setItemStatus(uri, cacheItemStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // Service hasn't started. Check the cache items against the files on storage.
                    final int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        final String uri = track.uri;
                        if (audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.retained) {
                                // Check if there is still a local file for the track
                                if (!(haveExternalStorage && hasLocalFileFor(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setItemRetained(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (haveExternalStorage && hasLocalFileFor(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setItemRetained(uri, true);
                                }
                                else {
                                    // The downloaded file is gone; reset the cache item
                                    audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
