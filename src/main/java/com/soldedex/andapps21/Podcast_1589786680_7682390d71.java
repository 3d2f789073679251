/*
 * Presents one playlist of audio episodes as a scrolling list and drives playback, downloading,
 * sharing, ringtone setting and track-info lookups for it through two bound services, an audio
 * playback service and an audio cache service. The playlist is either built at once from resource
 * arrays or, when those arrays mark it expandable, obtained from a playlist manager service that
 * loads, expands and saves a JSON file and reports back through local broadcasts caught by
 * PlaylistManagerReceiver. onStart binds both services and registers four local receivers, and
 * onStop saves the playlist when needed, cancels background work, unbinds and unregisters, so each
 * start is paired with a stop. When either service connects, its state is reconciled with the
 * activity's playlist and a CacheRefreshTask recomputes per-item cache statuses off the main
 * thread before the list adapter redraws. Track info is fetched by a task started from
 * onPrepareDialog whose listener returns through loadTrackInfo.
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
 * Implements PlaylistAdapter's row-click and context-menu callbacks and the click listener for the
 * views whose ids onClick switches on. Each row's context menu is filled by
 * onCreateContextMenu(ContextMenu, int) and acted on by onContextItemSelected, with the row
 * position carried as the menu item id.
 */
public class Podcast_1589786680_7682390d71
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
                PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu actions. Each is used as the group id of a menu item whose item id is the row
     * position, and onContextItemSelected switches on the group to choose the action. The three
     * ringtone values also serve as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which ringtone kind the user asked for.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE_TYPE_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_RINGTONE_TYPE_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_VIEW_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CACHE_CANCEL = 13;

    private static final int CONTEXT_MENU_STREAM = 14;

    private static final int CONTEXT_MENU_CURRENT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CURRENT_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_ITEM = 19;

    /**
     * Ringtone kinds handed to SetRingtoneService and named by getRingtoneTypeName. They differ
     * from the menu ids above: the alarm menu action 3 maps to kind 4, and
     * requestStoragePermissionForRingtone and onRequestPermissionsResult perform that mapping.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog on every
     * showDialog call.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; each put and get must
     * use the same key, and the key for the pending lookup holds a parcelled AudioItem rather than
     * a flag.
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_REFRESH_ACTION_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Static, so it holds for every instance; while true, onCreateContextMenu may offer the
     * download entries for remote items not yet cached.
     */
    private static boolean canShowDownloadOption = true;
    /**
     * Shared checker behind isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker =
            new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after a
     * disconnect it can still refer to the old service; every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each "Bound" flag becomes true on connection and each "BindRequested" flag as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending and
     * onStop unbinds in either state.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest cache refresh; startCacheRefresh cancels any older one before replacing it, and
     * onStop cancels and drops it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text the info dialog shows. applyTrackInfo fills them,
     * onPrepareDialog copies them into views, and they are saved and restored with the instance
     * state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is under way. It is saved as a
     * parcel so onCreate can treat a restored lookup as still showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * volatile so a write made on another thread is seen on the main thread; isNewUrl compares
     * against it, and it is carried across recreation in the saved state.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays mark the playlist expandable; it decides whether the playlist
     * comes from the playlist manager and whether onStop and onRestart talk to that manager.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the audio service exist; onCreate
     * resets it, and the service connection or setupList consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should show although the menu item did not yet exist;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshActionPending;
    /**
     * Whether the options menu keeps the refresh item at all; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers reset
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown by the list. It may be replaced by the service's own instance on
     * connection or by a newly loaded one from the playlist manager, so code reads the field each
     * time instead of keeping a copy.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 means the activity id has not been looked up yet. onCreate resolves it once for the
     * share fallbacks.
     */
    int activityId = -1;
    /**
     * Ringtone request code and track held across the permission dialogs and the settings screen;
     * -1 in either means nothing is pending, and each outcome path resets both to -1.
     */
    private int pendingRingtoneRequest = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * Play mode read from the preferences in onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private int unsetValue1 = ~(1 << 29);
    private int unsetValue2 = ~(1 << 29);
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Gate the three ringtone cases in onContextItemSelected; while a flag is false that case does
     * nothing but still reports the item as handled.
     */
    private boolean ringtoneLocalAllowed = false;
    private boolean ringtoneNotificationAllowed = false;
    private boolean ringtoneAlarmAllowed = false;
    /**
     * canShareEpisode controls the per-row Share entry; showShareAction controls whether the
     * toolbar share item stays in the options menu.
     */
    private boolean canShareEpisode = true;
    private boolean showShareAction = true;
    /**
     * Whether the next blink tick shows the time label; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; lookup results reach the views through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Consumed once
     * both playlist and service exist.
     */
    private int autoPlayTrack = -1;
    /**
     * Links the playback service to this screen. On connection it shares or adopts playlists,
     * refreshes cache state and carries out any auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder keeps a reference to the service, and the service object is read straight
            // from it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist and
                // marked active with player type 2, the same type used by the play intents built
                // here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    // When the service already plays this same playlist, the activity switches to
                    // the service's instance so the current index and playback state seen by the
                    // list match what is playing; a different playlist in the service is left
                    // untouched.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Cache statuses depend on which item the service is playing, so they are
                // recomputed now that the service is known.
                startCacheRefresh();
                // An auto-play request starts playback only when the service is stopped, or paused
                // on another playlist, so a track already playing or paused from this list is not
                // restarted; either way the request is consumed. Example: autoPlayTrack 2 with the
                // service paused on this same playlist plays nothing and resets autoPlayTrack to
                // -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The go-to-current-track item depends on the service, so the menu is rebuilt to
            // re-run onPrepareOptionsMenu.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };
    /**
     * Links the cache service. On connection it selects the cache files, gives the adapter cache
     * access and starts a status refresh; on disconnection it removes that access.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            // Switches to the shared cache file and preloads this playlist's own file; the LOADED
            // broadcast for either name later triggers another refresh in
            // AudioCacheServiceReceiver.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589786680_7682390d71_cache.dat");
            // Re-marks the playback service active when it is already on this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter may not exist yet when the cache connects; setupList then passes
            // audioCacheService when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            startCacheRefresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache view so rows stop reading a service that has gone.
            audioCacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };
    // Toggles the current time label on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Alternates the time label on each tick. blinkVisible starts false, so the first tick
        // hides the label and sets the flag true, and the second tick shows it again.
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
    /**
     * Moves the seek bar and time label to the service position, then reposts itself on the seek
     * bar one second later while the service is playing; once playback stops the chain ends until
     * something posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is treated as no position: the bar gets -1 and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMilliseconds(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1589786680_7682390d71.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent so the cache service can start playback after a download. requestId
     * must differ per call: PendingIntent matching ignores extras, so two requests with the same
     * code and intent would share one PendingIntent and its first extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
            int trackIndex, String caption, int requestId) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, caption);
        return PendingIntent.getService(context, requestId, playIntent, 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
            String caption) {
        // The play intent targets AudioService directly and carries the track index, player type
        // 2, the playlist id when there is a playlist, the playlist manager prefix and an optional
        // title.
        Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1589786680_7682390d71_PlaylistManager.getPrefix());
        // A null or empty caption adds no title extra.
        if (caption != null && !caption.isEmpty()) {
            playIntent.putExtra("com.soldedex.andapps21.extra.TITLE", caption);
        }
        // A PendingIntent that loads this playlist's JSON file through the playlist manager rides
        // along with the play request; it gets its own request code from IdGenerator for the
        // reason given at createPlayPendingIntent.
        Intent loadIntent = Podcast_1589786680_7682390d71_PlaylistManager.createLoadIntent(context,
                "Podcast_1589786680_7682390d71_playlist.json");
        PendingIntent pendingLoadIntent =
                PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0);
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return playIntent;
    }

    /**
     * Builds the share text. Example: title "Ep 1", artist "Ann", no album or year gives "Ep 1
     * (Ann) " followed by the item uri, wrapped in R.string.listening_to. With no title only the
     * uri is used. With neither, or a null item, the result is empty.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each part counts only when non-null and non-empty; the parts are joined inside
                // one pair of parentheses, separated by a comma and a space, for example title "Ep
                // 1" with album "Show" and artist "Ann" gives "Ep 1 (Show, Ann)".
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            // The year text is parsed into a date and shown in an abbreviated date
                            // format for the device locale.
                            Date date = DateParser.parse(year);
                            details += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            details += ", " +
                                    DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            // With a year alone no comma is added, so the parentheses hold only
                            // the date.
                            details += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // title is never empty here, so a single space always separates it from the uri:
                // "Ep 1" with uri U becomes "Ep 1 U".
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped in listening_to, which lets callers test for an empty
        // result and fall back to the activity name.
        return text.length() > 0 ? getString(com.soldedex.andapps21.R.string.listening_to, text) : text;
    }

    /**
     * Storage-permission step of a ringtone request. The request code and track are stored first
     * because the answer may arrive later through onRequestPermissionsResult, which uses the same
     * request code to pick the ringtone kind.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int trackIndex) {
        pendingRingtoneRequest = requestCode;
        pendingRingtoneTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, an OK/Cancel dialog comes first;
            // OK issues the permission request with the stored code, and Cancel or dismissal
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(com.soldedex.andapps21.R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Podcast_1589786680_7682390d71.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneRequest = -1;
                                pendingRingtoneTrack = -1;
                                break;
                            }
                            default: {
                                pendingRingtoneRequest = -1;
                                pendingRingtoneTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneRequest = -1;
                                pendingRingtoneTrack = -1;
                            }
                        };
                showPermissionDialog(message, listener, onCancelListener);
            } else {
                // No rationale needed: the system prompt is shown and its answer goes to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the ringtone is set at once, mapping menu action to
            // ringtone kind (1 to 1, 2 to 2, 3 to 4), and the pending request is cleared.
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE_TYPE_RINGTONE: {
                    setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_SET_RINGTONE_TYPE_NOTIFICATION: {
                    setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_SET_RINGTONE_TYPE_ALARM: {
                    setRingtoneFromTrack(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneRequest = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing maxAge in milliseconds;
     * the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to
     * startPlaylistExpand.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.action.LOAD",
                null, this, Podcast_1589786680_7682390d71_PlaylistManager.class);
        loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1589786680_7682390d71_playlist.json");
        loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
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
     * Entry point for a finished lookup. Task and item are cleared at once, and the dialog work is
     * posted to uiHandler so the dialog changes run on its looper whatever thread calls this.
     */
    void loadTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll offset is reset so the new text opens at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, and stores its name under
     * "REPEAT_MODE" in a separate preferences file so it outlives the activity. A non-empty
     * message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns only after the value is stored.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast object is created lazily and reused for every later message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata; artist, album and year
     * are always cleared, so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // The check compares references with what StreamMetadata.empty() returns, so only that
        // exact object counts as having no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line: item "Radio" and song "Tune"
            // give "Radio", two line separators, then "Tune". An empty song title leaves just the
            // item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // The stream status text has five lines: online or offline, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each from a string
            // resource.
            shoutcastText = getString(metadata.streamStatus != 0 ?
                    com.soldedex.andapps21.R.string.metadata_status_online :
                    com.soldedex.andapps21.R.string.metadata_status_offline) + newLine
                    + getString(com.soldedex.andapps21.R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + newLine
                    + getString(com.soldedex.andapps21.R.string.metadata_peak_listeners,
                            metadata.peakListeners) + newLine
                    + getString(com.soldedex.andapps21.R.string.metadata_max_listeners,
                            metadata.maxListeners) + newLine
                    + getString(com.soldedex.andapps21.R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal without a button.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * False for a null service or a null or empty file name; otherwise it checks the disk for the
     * path the cache service reports. It runs on CacheRefreshTask's background thread.
     */
    private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * True only for a non-null url that differs from lastBadUrl. A null url gives false.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * First step of a ringtone request when the app may not yet modify system settings. OK opens
     * the system screen managing that access for this app's package and waits for onActivityResult
     * with ACTIVITY_REQUEST_WRITE_SETTINGS_PERMISSION; any other answer clears the pending
     * request.
     */
    private void requestWriteSettingsForRingtone(int requestCode, int trackIndex) {
        pendingRingtoneRequest = requestCode;
        pendingRingtoneTrack = trackIndex;
        String message = getString(com.soldedex.andapps21.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent requestWriteSettingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestWriteSettingsIntent.setData(Uri.parse("package:" +
                                "com.soldedex.andapps21"));
                        startActivityForResult(requestWriteSettingsIntent,
                                ACTIVITY_REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneRequest = -1;
                        pendingRingtoneTrack = -1;
                        break;
                    }
                    default: {
                        pendingRingtoneRequest = -1;
                        pendingRingtoneTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneRequest = -1;
                pendingRingtoneTrack = -1;
            }
        };
        showPermissionDialog(message, listener, onCancelListener);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. When
     * the service has no playlist, the new one is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not identical to the activity's and is not the
                // same playlist as the new one either, the service stays on its own playlist and
                // nothing is changed.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise that item is looked up in the new list, first as an item and
                    // then by uri. Example: service index -1 with a current item whose uri sits at
                    // position 5 of the new list gives 5.
                    int currentServiceTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentServiceTrackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentServiceTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentServiceTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentServiceTrackIndex == -1) {
                                currentServiceTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentServiceTrackIndex = -1;
                        }
                    }
                    // An index that is not valid for the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(currentServiceTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentServiceTrackIndex);
                    }
                }
                // Playback state is copied so row icons match the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached for every case that did not return above, including a service with no
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it; the title view is found
     * lazily because it is cleared in onStop and after playTrackAt.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.soldedex.andapps21.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The index is set on the playlist, the item is taken from the
     * adapter, and nothing more happens when either the item or the service is missing.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        // The service gets this playlist, player type 2 and the active flag before the play intent
        // is sent, so the index in the intent refers to this list.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // A value of zero or more from the cache service's getCacheIndex for the uri is
                // sent as the seek extra, so playback starts from there.
                int resumePosition = audioCacheService.getCacheIndex(audioItem.uri);
                if (resumePosition >= 0) {
                    playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", resumePosition);
                }
            }
            // Started as well as bound, so the service keeps running after this activity unbinds.
            startService(playIntent);
            // Forces setStatusText to look up the title view again.
            trackTitleView = null;
            // Binds only when no connection exists yet; audioServiceBindRequested lets onStop know
            // it must unbind.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, external storage, the playlist, a valid item, a non-live track and phone
     * service for the ringtone kind, toasting the first failure; only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the kind.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.trackType.isLiveStream()) {
                        // Notification and alarm sounds need no phone service; only the ringtone
                        // kind does.
                        if (hasPhoneService() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent
                                    .putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this,
                                    com.soldedex.andapps21.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(
                                com.soldedex.andapps21.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.soldedex.andapps21.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.soldedex.andapps21.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.soldedex.andapps21.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used in toast messages; any value other than the three kinds throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(com.soldedex.andapps21.R.string.ringtone);
            case RINGTONE_TYPE_ALARM:
                return getString(com.soldedex.andapps21.R.string.alarm_sound);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(com.soldedex.andapps21.R.string.notification_sound);
        }
        throw new IllegalArgumentException("Invalid type: " +
                String.valueOf(ringtoneType));
    }

    /**
     * Lowercases the type name and appends "_event", giving "podcast_event".
     */
    private static String buildAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist with this screen's fixed id and modes is handed over first through the static
     * setLoadedPlaylist, then the EXPAND intent names the four resource arrays and the JSON file
     * and asks for saving afterwards. The refresh spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1589786680_7682390d71_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1589786680_7682390d71/podcast_playlist_3";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.soldedex.andapps21.Podcast_1589786680_7682390d71_Episode";
        Podcast_1589786680_7682390d71_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1589786680_7682390d71_track_files);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1589786680_7682390d71_track_titles);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1589786680_7682390d71_track_descriptions);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1589786680_7682390d71_track_types);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1589786680_7682390d71_playlist.json");
        expandIntent.putExtra(
              "com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Attaches or updates the list adapter and then carries out any pending auto-play; it needs
     * recyclerView and returns when that is missing.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the current playlist and, when
        // connected, the cache service.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                            com.soldedex.andapps21.R.layout.podcast_list_row_podcast_1589786680_7682390d71));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        // Restores the scroll position stored by saveListPosition.
        restoreListPosition();
        // Auto-play needs both the playlist and the service; without the service the request waits
        // for onServiceConnected. Playback starts only when the service is stopped or paused on
        // another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean currentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, whether or not playback started, so a request
            // is tried only once.
            autoPlayPending = false;
        }
    }

    /**
     * Gives the shuffle mode assigned to playlists built or reloaded here; as written it starts
     * from SEQUENTIAL, and that is the value returned.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "listIndex" from the activity's own private preferences, defaulting to 0, and scrolls
     * the list there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Looks up the time label lazily and ignores the call when the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.soldedex.andapps21.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the scroll position plus the playlist's playback state name and current index in the
     * activity's private preferences; called from onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for instance with an empty list; 0 is stored
            // instead.
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == -1) {
                top = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);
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
     * True only with a service, a playlist, and the service holding the same playlist; transport
     * buttons and the service receiver use it to decide whether service events concern this list.
     */
    private boolean serviceHoldsThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Runtime write-settings access exists from Android 6.0 (API 23); earlier versions have no
     * such check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * An AsyncTask can execute only once, so each refresh needs a new instance. An older one is
     * cancelled, and only the latest one is kept for onStop to cancel.
     */
    private void startCacheRefresh() {
        // cancel(true) may interrupt the older task's thread, and a cancelled AsyncTask never
        // reaches onPostExecute, so only the newest task redraws the list.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute();
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = true;
        }
        return hasPhoneService;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or an absent card gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a spinner; if the menu is not built yet,
     * refreshActionPending remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshActionPending = pending;
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending flag.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionPending = false;
    }

    /**
     * The playlist travels to the manager through the static setLoadedPlaylist, not inside the
     * intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.action.SAVE", null, this,
                Podcast_1589786680_7682390d71_PlaylistManager.class);
        saveIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1589786680_7682390d71_playlist.json");
        Podcast_1589786680_7682390d71_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for a row. Negative positions, such as RecyclerView's -1 for a row
     * no longer bound, are ignored.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast_1589786680_7682390d71_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task, removing anything above it.
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        // The episode screen receives the playlist through the manager's static holder and the
        // index in TRACK_INDEX; the launch waits until an interstitial ad has run.
        Podcast_1589786680_7682390d71_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, episodeIntent));
    }

    /**
     * Fills a row's context menu, adding items with the action constant as group and the row
     * position as item id. Items that are remote and not on disk get download and stream actions;
     * local or cached items get play, pause, stop and delete actions; rewind and share can appear
     * for both.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(com.soldedex.andapps21.R.string.audio_context_menu_title);
            }
            // Every playback and cache entry needs the cache service; without it only the share
            // entry can be added.
            if (audioCacheService != null) {
                boolean isCurrentTrack;
                // Remote branch: the item is remote, not a local file, and the cache holds no
                // local copy.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
                        !audioCacheService.hasLocalFile(audioItem.uri)) {
                    if (canShowDownloadOption) {
                        String fromUri = audioItem.uri;
                        CacheItem.CacheStatus cacheStatus;
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play is further held back while the
                        // item is streaming.
                        boolean canShowCachingSubMenu = audioCacheService != null &&
                                (cacheStatus = audioCacheService.getItemStatus(fromUri)) !=
                                        CacheItem.CacheStatus.QUEUED &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheStatus != CacheItem.CacheStatus.PLAYING;
                        if (canShowCachingSubMenu) {
                            if (audioCacheService.getItemStatus(audioItem.uri) !=
                                    CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_CACHE_AND_PLAY, position,
                                        Menu.NONE,
                                        com.soldedex.andapps21.R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_CACHE, position,
                                    Menu.NONE, com.soldedex.andapps21.R.string.audio_context_menu_download);
                        }
                    }
                    String cacheUri = audioItem.uri;
                    // Cancel appears only while a download is running.
                    boolean caching = audioCacheService != null &&
                            audioCacheService.getItemStatus(cacheUri) ==
                                    CacheItem.CacheStatus.DOWNLOADING;
                    if (caching) {
                        menu.add(CONTEXT_MENU_CACHE_CANCEL, position,
                                Menu.NONE,
                                com.soldedex.andapps21.R.string.audio_context_menu_cancel_download);
                    }
                    String streamUri = audioItem.uri;
                    CacheItem.CacheStatus streamStatus;
                    // Stream appears unless the item is already streaming, downloading, downloaded
                    // or playing.
                    boolean streamAllowed = audioCacheService != null &&
                            (streamStatus = audioCacheService.getItemStatus(streamUri)) !=
                                    CacheItem.CacheStatus.STREAMING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (streamAllowed) {
                        menu.add(CONTEXT_MENU_STREAM, position,
                                Menu.NONE,
                                com.soldedex.andapps21.R.string.audio_context_menu_stream);
                    }
                    // Current track means the service holds this playlist and this row is its
                    // current index. Pause needs it playing, stop needs it playing or paused, and
                    // rewind then needs a service position above zero.
                    isCurrentTrack = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE, position,
                                Menu.NONE, com.soldedex.andapps21.R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack &&
                            (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP, position,
                                Menu.NONE, com.soldedex.andapps21.R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_CURRENT_REWIND, position,
                                    Menu.NONE,
                                    com.soldedex.andapps21.R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
                        // Otherwise rewind appears when the cache reports a value above zero from
                        // getCacheIndex for the row's uri.
                        menu.add(CONTEXT_MENU_CURRENT_REWIND, position,
                                Menu.NONE,
                                com.soldedex.andapps21.R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local branch: the play entry is hidden only for the current track while the
                    // playlist's own playbackState is Playing.
                    isCurrentTrack = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    if (!isCurrentTrack ||
                            playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_CURRENT, position, Menu.NONE,
                                com.soldedex.andapps21.R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        // Pause for Playing or Preparing; stop for any state but Stopped; rewind
                        // for the current track needs a position above zero.
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE, position,
                                    Menu.NONE, com.soldedex.andapps21.R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP, position, Menu.NONE,
                                    com.soldedex.andapps21.R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_CURRENT_REWIND, position,
                                    Menu.NONE,
                                    com.soldedex.andapps21.R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getCacheIndex(audioItem.uri) > 0) {
                        menu.add(CONTEXT_MENU_CURRENT_REWIND, position,
                                Menu.NONE,
                                com.soldedex.andapps21.R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache holds a local file for the item.
                    if (audioItem != null &&
                            audioCacheService.hasLocalFile(audioItem.uri)) {
                        menu.add(CONTEXT_MENU_DELETE_CACHED_ITEM, position,
                                Menu.NONE,
                                com.soldedex.andapps21.R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row while canShareEpisode is true, even without the
            // cache service.
            if (canShareEpisode) {
                menu.add(CONTEXT_MENU_SHARE, position,
                        Menu.NONE, com.soldedex.andapps21.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.soldedex.andapps21.R.string.Podcast_1589786680_7682390d71_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                com.soldedex.andapps21.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen. The result code is not used; access is queried again,
     * and if granted the stored request moves on to the storage-permission step, otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both stored values must still be set, so a request cleared in the meantime does
                // not resume.
                if (pendingRingtoneRequest != -1 && pendingRingtoneTrack != -1) {
                    requestStoragePermissionForRingtone(pendingRingtoneRequest, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneRequest = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Transport controls. Play sends this playlist's current index, or 0 without a playlist,
        // to the service, which first receives the playlist.
        if (v != null) {
            switch (v.getId()) {
                case com.soldedex.andapps21.R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case com.soldedex.andapps21.R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case com.soldedex.andapps21.R.id.stop: {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case com.soldedex.andapps21.R.id.prev: {
                    // Previous and next go to the service only when it holds this playlist;
                    // otherwise they move the playlist's own current index and redraw the list, or
                    // toast when there is no playlist.
                    boolean isCurrentPlaylist = serviceHoldsThisPlaylist();
                    if (isCurrentPlaylist) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.soldedex.andapps21.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case com.soldedex.andapps21.R.id.next: {
                    boolean isCurrentPlaylist = serviceHoldsThisPlaylist();
                    if (isCurrentPlaylist) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.soldedex.andapps21.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case com.soldedex.andapps21.R.id.indicator_shuffle: {
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        @SuppressWarnings({"unused"})
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(com.soldedex.andapps21.R.string.audio_shuffle_is_on);
                    } else {
                        @SuppressWarnings({"unused"})
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        getString(com.soldedex.andapps21.R.string.audio_shuffle_is_off);
                    }
                    break;
                }
                case com.soldedex.andapps21.R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, toasting each new
                    // mode; with no playlist the cycle starts from OFF.
                    Playlist.RepeatMode currentRepeatMode =
                            playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.soldedex.andapps21.R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.soldedex.andapps21.R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(com.soldedex.andapps21.R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Handles a chosen context entry. The item id carries the row position and the group id
     * carries the action; anything not handled goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        int trackIndex = menuItem.getItemId();
        // -1 is not a row position, so such items go straight to the base class.
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Only records the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the lookup.
                case CONTEXT_MENU_VIEW_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem contextAudioItem = playlist.getItem(trackIndex);
                        if (contextAudioItem != null) {
                            pendingTrackInfoItem = contextAudioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
                // Write-settings access is requested first when missing, and the
                // storage-permission step follows from onActivityResult; with access already held
                // the storage step runs directly. The notification and alarm cases follow the same
                // path.
                case CONTEXT_MENU_SET_RINGTONE_TYPE_RINGTONE: {
                    if (ringtoneLocalAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(
                                    CONTEXT_MENU_SET_RINGTONE_TYPE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsForRingtone(
                                    CONTEXT_MENU_SET_RINGTONE_TYPE_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_MENU_SET_RINGTONE_TYPE_NOTIFICATION: {
                    if (ringtoneNotificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(
                                    CONTEXT_MENU_SET_RINGTONE_TYPE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsForRingtone(
                                    CONTEXT_MENU_SET_RINGTONE_TYPE_NOTIFICATION, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_MENU_SET_RINGTONE_TYPE_ALARM: {
                    if (ringtoneAlarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForRingtone(
                                    CONTEXT_MENU_SET_RINGTONE_TYPE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsForRingtone(
                                    CONTEXT_MENU_SET_RINGTONE_TYPE_ALARM, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_MENU_SHARE: {
                    Intent shareIntent = null;
                    if (canShareEpisode) {
                        if (playlist != null) {
                            AudioItem contextAudioItem = playlist.getItem(trackIndex);
                            if (contextAudioItem != null) {
                                String listeningToText = buildListeningToText(contextAudioItem);
                                // An empty share text, as for an item with neither title nor uri,
                                // falls back to listening_to with the activity name found from
                                // activityId.
                                if (listeningToText.length() == 0) {
                                    String appName = AnalyticsUtils.getActivityName(this, activityId);
                                    listeningToText = getString(com.soldedex.andapps21.R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText(this, com.soldedex.andapps21.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.soldedex.andapps21.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Only remote, non-live items can be downloaded. A PendingIntent from
                // createPlayPendingIntent is attached so the cache service can start playback once
                // the download finishes.
                case CONTEXT_MENU_CACHE_AND_PLAY: {
                    boolean cacheRequested = false;
                    if (playlist != null) {
                        AudioItem contextAudioItem = playlist.getItem(trackIndex);
                        if (contextAudioItem != null && contextAudioItem.isRemote() &&
                                !contextAudioItem.trackType.isLiveStream()) {
                            // A fresh id per request keeps each PendingIntent separate, as
                            // explained at createPlayPendingIntent.
                            int cachePlayRequestId = IdGenerator.nextId();
                            PendingIntent autoPlayIntent =
                                    createPlayPendingIntent(this, playlist, trackIndex,
                                            contextAudioItem.title, cachePlayRequestId);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; when unbound, a
                                // DOWNLOAD intent with the same uri and autoplay data starts the
                                // service instead.
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .startDownload(contextAudioItem.uri, false, true,
                                                    autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
                                            contextAudioItem.uri);
                                    downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                cacheRequested = true;
                            } else {
                                Toast.makeText(this,
                                        com.soldedex.andapps21.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    if (cacheRequested) {
                        buildAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    handled = true;
                    break;
                }
                // Download without playback: same eligibility as above, with autoplay false.
                case CONTEXT_MENU_CACHE: {
                    if (playlist != null) {
                        AudioItem contextAudioItem = playlist.getItem(trackIndex);
                        if (contextAudioItem != null && contextAudioItem.isRemote() &&
                                !contextAudioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(contextAudioItem.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
                                        contextAudioItem.uri);
                                downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancel needs the bound service, since it has no intent fallback.
                case CONTEXT_MENU_CACHE_CANCEL: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem contextAudioItem = playlist.getItem(trackIndex);
                        if (contextAudioItem != null) {
                            audioCacheService.cancelDownload(contextAudioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Stream and play share one path: playTrackAt for the row.
                case CONTEXT_MENU_STREAM:
                case CONTEXT_MENU_CURRENT: {
                    playTrackAt(trackIndex);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pause and stop act only when the row is the service's current track on this
                // playlist; other rows are ignored but the item still counts as handled.
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Rewind seeks the current track to 0 and, with the cache bound, calls
                // setItemPriority(uri, 0); for any other row only that cache call is made. The
                // list redraws when either happened.
                case CONTEXT_MENU_CURRENT_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Delete uses the bound cache service or, when unbound, a DELETE intent for the
                // uri.
                case CONTEXT_MENU_DELETE_CACHED_ITEM: {
                    if (playlist != null) {
                        AudioItem contextAudioItem = playlist.getItem(trackIndex);
                        if (contextAudioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(contextAudioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
                                        contextAudioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the auto-play request and
     * chooses where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.soldedex.andapps21.R.string.Podcast_1589786680_7682390d71_activity_title);
        recyclerView = (RecyclerView) findViewById(com.soldedex.andapps21.R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full layout pass for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean detailTaskShowing = false;
        if (activityId == -1) {
            activityId = AnalyticsUtils.getActivityId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            // A restored pending item means a lookup was under way; it or showingTrackInfo makes
            // onCreate pass a max age of 0 to startPlaylistLoad.
            detailTaskShowing = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // setStatusText is called so the title view shows the restored text again.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshActionPending =
                    savedInstanceState.getBoolean(SAVED_REFRESH_ACTION_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" selects a row to play once the service connects; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is off for every new instance.
        autoPlayPending = false;

        // When the playlist manager is idle, this screen starts the work itself; when it is busy
        // loading or expanding, the result will arrive through PlaylistManagerReceiver and only
        // the flags and spinner are set here.
        if (!Podcast_1589786680_7682390d71_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589786680_7682390d71_track_types, R.array.Podcast_1589786680_7682390d71_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist is accepted up to one day old; 0 is passed instead when the
                // track-info dialog or a lookup was showing.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || detailTaskShowing) {
                    maxAge = 0L;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built right here from the four resource arrays,
                // with repeat off, and the list is filled at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1589786680_7682390d71/podcast_playlist_3";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                      this, R.array.Podcast_1589786680_7682390d71_track_files, R.array.Podcast_1589786680_7682390d71_track_titles, R.array.Podcast_1589786680_7682390d71_track_descriptions, R.array.Podcast_1589786680_7682390d71_track_types);
                trackBuilder.playlistType = Playlist.PlaylistType.MANUAL;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1589786680_7682390d71_Episode";
                playlist = trackBuilder.build();
                setupList();
            }
        } else {
            // Expandability is read from the arrays only on a fresh start; after recreation the
            // saved flags are used.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1589786680_7682390d71_track_types, R.array.Podcast_1589786680_7682390d71_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast_1589786680_7682390d71_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout =
                (LinearLayout) findViewById(com.soldedex.andapps21.R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // The current display rotation is kept in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. Android calls this once per id until removeDialog, so the
     * info dialog's view is created once and reused by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(com.soldedex.andapps21.R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(
                                this);
                dialog = builder.setTitle(com.soldedex.andapps21.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState no longer records the dialog as showing.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.soldedex.andapps21.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, drops its item and
                // removes the dialog so the next showDialog builds it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Builds the toolbar menu. Share is pinned to the toolbar with a share icon or removed;
     * refresh is kept only when needed and receives any spinner request made before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.soldedex.andapps21.R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.soldedex.andapps21.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.soldedex.andapps21.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.soldedex.andapps21.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.soldedex.andapps21.R.id.refresh);
            if (refreshActionPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.soldedex.andapps21.R.id.refresh);
        }

        // The base class's three-argument onCreateOptionsMenu takes over from here with the
        // inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout =
                (LinearLayout) findViewById(com.soldedex.andapps21.R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    /**
     * cancel(true) keeps a running lookup's onPostExecute from running after destruction; the
     * service reference is dropped as well.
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
     * Share builds text from what is playing. With an active service it combines the now-playing
     * text, unless it equals the no_track string, with the current item's uri; otherwise it uses
     * the playlist's current item through buildListeningToText. Example: now playing "Ep 2" with
     * uri U gives listening_to("Ep 2"), a space, then U.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case com.soldedex.andapps21.R.id.share: {
                String listeningToText = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                            !currentTrackTitle.equals(getString(com.soldedex.andapps21.R.string.no_track))) {
                        listeningToText =
                                getString(com.soldedex.andapps21.R.string.listening_to,
                                        currentTrackTitle);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null) {
                        String linkText = currentTrackItem.uri;
                        if (listeningToText.length() > 0) {
                            listeningToText += ' ';
                        }
                        listeningToText += linkText;
                    }
                } else if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        AudioItem currentTrackItem = playlist.getCurrentItem();
                        listeningToText = buildListeningToText(currentTrackItem);
                    }
                }
                // When nothing was found, listening_to with the activity name is used, so the
                // share sheet always gets text.
                if (listeningToText.length() == 0) {
                    listeningToText = getString(com.soldedex.andapps21.R.string.listening_to,
                            AnalyticsUtils.getActivityName(this, activityId));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Opens the episode screen on the service's current track of this playlist, or toasts
            // that there is none; onPrepareOptionsMenu applies the same test to the item's
            // visibility.
            case com.soldedex.andapps21.R.id.goto_current_track: {
                boolean gotCurrentTrack = false;
                if (playlist != null && audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (isCurrentPlaylist && currentTrackIndex != -1) {
                        gotCurrentTrack = true;
                        Intent displayIntent =
                                new Intent(this, Podcast_1589786680_7682390d71_Episode.class);
                        displayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        displayIntent.putExtra("TRACK_INDEX",
                                currentTrackIndex);
                        Podcast_1589786680_7682390d71_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(displayIntent);
                        handled = true;
                    }
                }
                if (!gotCurrentTrack) {
                    Toast.makeText(this, com.soldedex.andapps21.R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            // The scroll position is saved before the playlist is rebuilt, so setupList can
            // restore it when PLAYLIST_EXPANDED arrives.
            case com.soldedex.andapps21.R.id.refresh: {
                saveListPosition();
                startPlaylistExpand();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.soldedex.andapps21.R.id.shuffle_mode_off: {
                @SuppressWarnings({"unused"})
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case com.soldedex.andapps21.R.id.shuffle_mode_on: {
                @SuppressWarnings({"unused"})
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Menu repeat choices pass a null message, so no toast appears, and they do nothing
            // without a playlist.
            case com.soldedex.andapps21.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case com.soldedex.andapps21.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case com.soldedex.andapps21.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case com.soldedex.andapps21.R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case com.soldedex.andapps21.R.id.preferences: {
                Intent settingsIntent = new Intent(this,
                        PodcastPreferences.class);
                startActivity(settingsIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and play state are saved each time the screen leaves the foreground.
        saveListPosition();
        retainingConfiguration = false;
    }

    /**
     * Fills managed dialogs each time they are shown: the info dialog copies the fields into its
     * views, and the progress dialog starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(
                                    com.soldedex.andapps21.R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // An empty or missing title shows track_has_no_title.
                        if (title == null || title.length() == 0) {
                            title = getString(com.soldedex.andapps21.R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    View artistHeadingView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(
                                    com.soldedex.andapps21.R.id.artist_text);
                    // Each optional section, here artist, is hidden together with its heading and
                    // divider line when empty and shown with its text otherwise; album, year,
                    // stream status and description follow the same rule.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeadingView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(
                                    com.soldedex.andapps21.R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeadingView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.year_heading);
                    View yearLineView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.findViewById(
                                    com.soldedex.andapps21.R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeadingView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(
                                    com.soldedex.andapps21.R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(com.soldedex.andapps21.R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(com.soldedex.andapps21.R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied through post, which runs after
                            // layout so the text has a height to scroll; it is applied only when a
                            // description is present.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(
                                            com.soldedex.andapps21.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses the lookup by item kind: StreamInfoTask for live streams, AssetInfoTask
                // for asset files, HttpInfoTask otherwise. Each task gets a listener that reports
                // back to this activity.
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.trackType.isLiveStream()) {
                        // Live streams are fetched only when isNewUrl is true. Otherwise the info
                        // dialog opens right away with empty stream metadata.
                        if (isNewUrl(trackItem.uri)) {
                            pendingTrackInfoItem = trackItem;
                            StreamInfoTask.DownloadListener listener =
                                    new Podcast_1589786680_7682390d71_StreamInfoDownloadListener(this, trackItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                        } else {
                            loadTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        // pendingTrackInfoItem is set again so onSaveInstanceState keeps the
                        // lookup across recreation.
                        pendingTrackInfoItem = trackItem;
                        InfoListener listener = new Podcast_1589786680_7682390d71_TrackInfoLoadListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Asset names are prefixed with the playlist folder when one is
                                // set: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                                String assetName = trackItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    assetName = folderName + "/" + assetName;
                                }
                                AssetFileDescriptor assetFileDescriptor =
                                        getAssets().openFd(assetName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the lookup is abandoned and
                                // ShowTrackInfoRunnable for the item is posted instead.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Podcast_1589786680_7682390d71_ShowTrackInfoRunnable(this, trackItem));
                                }
                            }
                        } else {
                            HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
                            trackInfoTask = httpInfoTask;
                            httpInfoTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the error runnable is posted instead of starting a
                    // fetch.
                    if (uiHandler != null) {
                        uiHandler.post(new Podcast_1589786680_7682390d71_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * The go-to-current-track item shows only when the service holds this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem =
                menu.findItem(com.soldedex.andapps21.R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentTrackIndex != -1) {
                    enable = true;
                }
            }
            gotoCurrentTrackItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Request codes are the ringtone menu actions, so each case knows the kind; the track
        // comes from pendingRingtoneTrack stored before the prompt. A denied or empty result sets
        // nothing.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE_TYPE_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_SET_RINGTONE_TYPE_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_SET_RINGTONE_TYPE_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingRingtoneRequest = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * On return from the background, an expandable playlist follows the manager's last status:
     * EXPANDED starts a new expansion and skips loading, SAVED reloads with a one-day max age, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1589786680_7682390d71_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores lookup, dialog, refresh and status state under the SAVED_ keys; the pending item is
     * written only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(SAVED_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    com.soldedex.andapps21.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_REFRESH_ACTION_IN_PROGRESS, refreshActionPending);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Play mode is re-read on every start, so a change made in the preferences screen applies
        // on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to Service
        if (!audioServiceBound && !audioServiceBindRequested) {
            // The START intent binds with BIND_AUTO_CREATE, creating the service if needed; the
            // requested flag stops another bind before the connection arrives.
            audioServiceBindRequested = true;
            Intent startIntent = new Intent("com.soldedex.andapps21.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService
        if (!audioCacheBound && !audioCacheBindRequested) {
            // The cache service is started before binding so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while this activity is in the
            // foreground.
            audioCacheBindRequested = true;
            Intent audioCacheServiceIntent =
                    new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(),
                            AudioCacheService.class);
            startService(audioCacheServiceIntent);
            bindService(audioCacheServiceIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Already bound: the cache files are selected again instead of binding.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService
                    .preloadCache("Podcast_1589786680_7682390d71_cache.dat");
        }

        // Receivers are registered only when absent; onStop unregisters and nulls them, so each
        // start registers a fresh set and none is registered twice.
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheFilter);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Undoes onStart. The playlist is saved and the refresh task cancelled before the services go,
     * and the adapter drops the cache before the cache service is asked to save and is unbound.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saved only when the manager is neither saving nor expanding, so a save or expansion
        // already running is not overlapped.
        if (playlistExpandable && !Podcast_1589786680_7682390d71_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds also when only requested, because bindService already registered the connection
        // and leaving it registered would leak it.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // requestSave is handed the service reference before the field is nulled below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // Cached views are dropped; setStatusText and setCurrentTimeText look them up again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed because the receiver that would hide it is no longer
        // registered.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no colour; the last valid colour is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.soldedex.andapps21.R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR results of SetRingtoneService while registered between
     * onStart and onStop.
     */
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
     * missing saved playlist triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when a service exists and holds
                // either no playlist or the same one as the old field, false when there is no
                // service.
                boolean isCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = false;
                }
                // Loaded playlists always get repeat OFF and the getPlayOrder shuffle mode,
                // replacing whatever the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Podcast_1589786680_7682390d71_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is reconciled first, then the list is rebuilt and the loaded
                    // copy is saved back.
                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();
                    // When the service was on this playlist it is pointed at the new instance
                    // again, after syncServicePlaylist may already have done so.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist newPlaylist = Podcast_1589786680_7682390d71_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by startPlaylistExpand is hidden once expansion reports,
                // even when no playlist came back.
                hideRefreshAction();
            } else if ("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.soldedex.andapps21.Podcast_1589786680_7682390d71.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is turned into a PlaylistStatus by its constant name; only
                // ERROR_EXPANDING changes anything here.
                String statusName =
                        intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts by redrawing rows, refreshing statuses or showing toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row, since the broadcast is not matched to a
            // particular row here.
            if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this playlist.
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0) {
                        if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast_1589786680_7682390d71.this,
                                    com.soldedex.andapps21.R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen uses trigger a status refresh and redraw;
                // loads of other files are ignored.
                String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast_1589786680_7682390d71_cache.dat")) {
                        startCacheRefresh();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors with a non-empty message are shown as a long toast.
                String msg =
                        intent.getStringExtra(
                                "com.soldedex.andapps21.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast_1589786680_7682390d71.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts, ignoring all of them unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentPlaylist = serviceHoldsThisPlaylist();
            if (isCurrentPlaylist) {
                if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                    int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                    // A state change redraws every row so play indicators follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates drive the seek bar and label only when a seek bar exists.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMilliseconds(position));
                    }
                } else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the status text in the title view.
                    String errorMessage =
                            intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Reconciles cached download states with the files on storage and the current playback
    final class CacheRefreshTask extends AsyncTask {
        /**
         * An AsyncTask runs once, so startCacheRefresh creates a new instance for every pass.
         */
        public CacheRefreshTask() {
        }

        @Override
        protected Object doInBackground(Object[] o) {
            // The field is copied once so the whole pass uses one service even if onStop nulls the
            // field meanwhile.
            AudioCacheService audioCacheService =
                    Podcast_1589786680_7682390d71.this.audioCacheService;
            boolean changed = false;
            // Without both a playlist and a cache service nothing is checked and the result is
            // false.
            if (playlist != null && audioCacheService != null) {
                // Storage state is read once per run, so every item in this pass uses the same
                // answer.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isStorageWritable();
                if (audioService != null) {
                    boolean isCurrentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist no row is current, because every
                    // item is compared with an empty item.
                    AudioItem currentAudioItem = isCurrentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Each item checks for cancellation, so startCacheRefresh or onStop can
                        // end a long pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameItem(currentAudioItem);
                            if (audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem =
                                        audioCacheService.getCacheItem(fromUri);
                                // A retained item whose file is gone, or whose storage is
                                // unavailable, loses retention. An unretained DOWNLOADED item
                                // becomes retained if its file exists, or drops to NONE if not;
                                // for example, a DOWNLOADED item while storage is unmounted
                                // becomes NONE.
                                if (cacheItem.retained) {
                                    boolean dataFileExists = storageAvailable
                                            && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (!dataFileExists) {
                                        audioCacheService.setItemRetained(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean dataFileExists = storageAvailable
                                            && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (dataFileExists) {
                                        audioCacheService.setItemRetained(fromUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads are restarted only when storage is writable,
                                // and only for remote, non-live items.
                                if (storageWritable &&
                                        cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        audioCacheService.downloadAudio(audioItem.uri, false);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrentPlaylist || !currentTrack)) {
                                    // A leftover PLAYING or STREAMING mark on any row other than
                                    // the service's current track becomes STOPPED.
                                    audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING from the service while
                            // it plays, or PAUSED while paused; a stopped current track keeps its
                            // status and does not itself count as a change.
                            if (isCurrentPlaylist && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setItemStatus(fromUri,
                                            CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only retention and downloaded-file checks run;
                    // no row is current and queued downloads are not restarted.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (audioCacheService.containsItem(fromUri)) {
                                CacheItem cacheItem =
                                        audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.retained) {
                                    boolean dataFileExists = storageAvailable
                                            && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (dataFileExists) {
                                        continue;
                                    }
                                    audioCacheService.setItemRetained(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean dataFileExists = storageAvailable
                                            && cachedFileExists(audioCacheService, cacheItem.fileName);
                                    if (dataFileExists) {
                                        audioCacheService.setItemRetained(fromUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Every cached item that reaches this point counts as changed,
                                // including one that was only unretained.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a Boolean; the list redraws only when something changed and
            // the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
