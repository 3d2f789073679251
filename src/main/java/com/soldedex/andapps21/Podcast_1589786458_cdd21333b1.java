/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * ringtone setting and a track-info dialog for each row. The activity binds to AudioService for
 * playback and to AudioCacheService for downloaded copies. It listens on a LocalBroadcastManager
 * for their broadcasts and for those of the playlist manager service. The shared playlist field is
 * built from resource arrays in onCreate or delivered by the manager's PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts, and goes to the audio service when the service is empty or already
 * holds the same playlist. onStart binds and registers receivers and onStop undoes both, so the
 * service fields can be null between those calls and user actions check them first.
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
 * Activity listing the podcast's episodes, with playback, download and share actions.
 */
public class Podcast_1589786458_cdd21333b1 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Read only while building the context menu; while true, remote items not yet stored locally
     * can offer the Download and Download-and-play entries.
     */
    private static boolean downloadEnabled = true;
    /*
        Extras
    */
    private static final String Extra_Auto_Play_Track = "AutoPlayTrack";
    private static final String Extra_From_Notification = "fromNotification";
    /*
        State
    */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SCY = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_SHC = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String STATE_START_REFRESH = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Stamped onto audioService.playerType and sent as the PLAYER_TYPE extra each time this screen
     * gives the service a playlist or a play request.
     */
    private static final int PLAYER_TYPE = 2;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow after the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 86,400,000 ms is 24 hours (1000 × 60 × 60 × 24). It is the maximum age passed to the
     * playlist manager on load; onCreate passes 0 instead when the track-info dialog or its lookup
     * was active before recreation.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /*
        Dialogs
    */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /*
        Context menu groups
    */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * cacheBound turns true in onServiceConnected, while cacheBindRequested turns true as soon as
     * bindService is called. onStop unbinds when either is set, which also covers a bind still
     * waiting for its connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Non-null only between the cache connection and onStop; actions that need it either skip
     * their work or fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one scan is kept: each new CacheStatusTask cancels the one stored here before
     * replacing it, and onStop cancels it and clears the field.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and reused by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been built.
     */
    private View trackInfoView;
    /**
     * The values the track-info dialog shows, copied into the saved state so the dialog can be
     * shown again after recreation; trackInfoScrollY is the vertical scroll offset of the
     * description in pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the lookup.
     * It is cleared when the lookup ends or is cancelled, and saved so a recreated screen repeats
     * the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    MetadataTask trackInfoTask;
    /**
     * A live stream whose uri equals this value gets no network query in onPrepareDialog; the
     * value survives recreation through the saved state.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays hold entries that the playlist manager must expand into
     * episodes. The playlist is then loaded or expanded through the manager, saved in onStop and
     * refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects, or once the adapter is refreshed
     * with the service present; onCreate sets it false.
     */
    private boolean autoPlayPending;
    private boolean configChangeRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, null before the menu exists or when needRefreshAction is false;
     * startRefreshProgress and stopRefreshProgress drive its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start the spinner later.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; both of its dismiss paths clear it.
     */
    boolean showingTrackInfo;

    /**
     * Null until built in onCreate or delivered by the playlist manager. When the audio service
     * already holds the same playlist, the service's instance is adopted here, so both sides share
     * one current index and playback state.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last text given to showStatusText, saved so it reappears after recreation.
     */
    private String statusText;
    /**
     * -1 until onCreate asks AnalyticsUtils for the id; the fallback share text is built from the
     * activity name for this id.
     */
    int activityId = -1;
    /**
     * Both are -1 when no permission request is in flight; requestRingtonePermission and
     * requestWriteSettingsPermission set them, and each result handler resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    private PlayMode streamType = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated taps replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int flagsMaskA = 0xdfffffff;
    private int flagsMaskB = 0xdfffffff;
    private int toolbarColor;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Toggled by each blinkTimer tick.
     */
    private boolean blinkVisible = false;
    private boolean alarmAllowed = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Consumed once: set back to -1 at the first point where both the playlist and the service
     * exist, whether or not playback actually started.
     */
    private int pendingAutoPlayTrackIndex = -1;

    // Service connection for audio playback.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once the audio binding connects. It decides whether this
        // screen's playlist goes to the service, restarts the cache scan now that the service
        // state can be read, and then performs any auto-play that was waiting for the service.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder carries a reference to the service; the result of get() is null-checked
            // below before any use.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            // Three cases: an empty service receives this playlist; a service already holding the
            // same playlist has its instance adopted here and by the adapter; a service busy with
            // some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An earlier scan may have run with no service and skipped the current-item
                // checks, so it is replaced by a fresh one.
                if (cacheStatusTask != null) {
                    cacheStatusTask.cancel(true);
                }
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }
                // && binds tighter than ||, so this reads isStopped() || (isPaused() && different
                // playlist). A stopped service plays the requested track and a service paused on
                // another playlist switches; a service paused on this playlist, or playing
                // anything, is not interrupted.
                if (pendingAutoPlayTrackIndex >= 0) {
                    if (audioService.isStopped()
                            || audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(pendingAutoPlayTrackIndex);
                    }
                    // The index is cleared even when nothing was played, so a later reconnection
                    // cannot start it again.
                    pendingAutoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Menu items such as goto_current_track depend on the service, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        // Called only when the connection drops unexpectedly; unbinding in onStop does not call
        // this, which is why onStop resets its flags itself.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Service connection for the audio cache.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once the cache service is bound, it is pointed at its data files, the adapter starts
        // reading cache statuses from it, and a fresh scan starts.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is made current and then this screen's own cache file is
            // preloaded; onStart repeats the same pair when the binding already exists.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589786458_cdd21333b1_cache.dat");
            // Only a service already holding this playlist is marked active again; one holding
            // another playlist is not touched.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(audioCacheService);
            }
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        // The adapter stops reading cache statuses once the service is gone, so rows no longer
        // query a disconnected service.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    // Blink timer for current time text view
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick applies the visibility left by the previous tick and then flips the flag, so
        // ticks alternate between shown and hidden; with blinkVisible false, the first tick hides
        // the text.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress updater for seek bar
    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and time label from the service, then reposts itself every 1000
        // ms only while playing, so the loop ends by itself once playback pauses or stops. Nothing
        // runs while seekBar is null.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows "0:00"
                    // instead of a formatted time.
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        String timeText = TimeFormatter.formatMilliseconds(position);
                        // The time label is looked up on first need and cached in the field.
                        if (currentTimeView == null) {
                            currentTimeView =
                                    (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(timeText);
                        }
                    } else {
                        seekBar.setProgress(position);
                        String timeText = "0:00";
                        if (currentTimeView == null) {
                            currentTimeView =
                                    (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(timeText);
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a PendingIntent that starts AudioService. With flags 0, an existing
     * PendingIntent with the same request code and an intent equal apart from extras is returned
     * with its old extras, so callers pass a fresh id from IdGenerator for each request.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist, int currentIndex, String displayName,
                                                int requestCode) {
        Intent serviceIntent = buildPlayIntent(context, playlist,
                currentIndex, displayName);
        return PendingIntent
                .getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * Builds a self-contained play request: besides the track index and player type it carries the
     * playlist id, the manager's prefix and a PendingIntent that loads the saved playlist JSON, so
     * the request holds what the service would need to reload the playlist itself.
     */
    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist, int currentIndex,
                                          String displayName) {
        Intent serviceIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY",
                null, context, AudioService.class);
        serviceIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", currentIndex);
        serviceIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            serviceIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID",
                    playlist.id);
        }
        serviceIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1589786458_cdd21333b1_PlaylistManager.getPrefix());
        // The title extra is left out for null or empty names.
        if (displayName != null && !displayName.isEmpty()) {
            serviceIntent.putExtra("com.soldedex.andapps21.extra.TITLE", displayName);
        }
        Intent pmIntent =
                Podcast_1589786458_cdd21333b1_PlaylistManager.createLoadIntent(
                        context, "Podcast_1589786458_cdd21333b1_playlist.json");
        // The nested PendingIntent also takes a fresh id, so separate requests are not merged by
        // the matching rule noted on buildPlayPendingIntent.
        serviceIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(),
                        pmIntent, 0));
        return serviceIntent;
    }

    /**
     * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * A non-empty result is wrapped by R.string.listening_to. For example, title "Ep 3", artist
     * "Host", album "S1", a year and path "ep3.mp3" give "Ep 3 (Host, S1, <date>) ep3.mp3". The
     * same title with no artist, album or year gives "Ep 3 ep3.mp3".
     */
    private String describeItem(AudioItem item) {
        String displayName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " only between parts that exist: artist and year
                // without album give "Ep 3 (Host, <date>)", album alone gives "Ep 3 (S1)", and
                // year alone gives "Ep 3 (<date>)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    Date date;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            // The year string is parsed into a Date and shown as an abbreviated
                            // date in the device's format, not as the raw year text.
                            date = DateParser.parse(year);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += ", ";
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasYear) {
                            date = DateParser.parse(year);
                            title += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                // The item's uri follows the title after a single space.
                title += item.uri;
                displayName = title;
            } else {
                // With no title, the path alone is used. With neither title nor path, the result
                // is empty.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    displayName = item.uri;
                }
            }
        }
        // The listening_to format string wraps only non-empty results; an empty result stays empty
        // so callers can substitute their own fallback text.
        return displayName.length() > 0 ? getString(R.string.listening_to, displayName) : displayName;
    }

    /**
     * False for null and for the uri recorded in lastBadUrl; any other string counts as new. With
     * lastBadUrl null, for example, every non-null uri counts as new.
     */
    private boolean isNewUrl(String html) {
        return html != null && !html.equals(lastBadUrl);
    }

    /**
     * The mode goes to the service, the playlist and the preferences, so it holds whichever of
     * them is read next. It is stored as the enum name under REPEAT_MODE, so renaming a constant
     * leaves older stored names unmatched. commit() writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message changes the mode silently, as the options menu items do.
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
     * Both buttons share one listener, which must switch on the button id; back or outside-tap
     * cancellation goes to cancelListener instead, so callers reset their pending state in both
     * places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The text is stored before the view lookup, so it is saved for recreation even when the view
     * is missing; the cached view reference is cleared by playTrackAt and onStop.
     */
    private void showStatusText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Moves the playlist's current index first, so the service starts on the right item once it
     * receives the playlist. It returns without playing, after that index change, when the adapter
     * has no item at that position or the service is not bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        audioService.setActive(true);
        // The action string comes from the service, and the index travels in the intent as well as
        // in the playlist.
        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", position);
        // A non-negative value stored for this uri by the cache service is sent as the SEEK_TO
        // position; a negative value sends no seek extra.
        if (audioCacheService != null) {
            int localOrResumePosition = audioCacheService
                    .getCacheIndex(item.uri);
            if (localOrResumePosition >= 0) {
                intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO",
                        localOrResumePosition);
            }
        }
        startService(intent);
        titleView = null;
        // When the service is not yet bound, the same intent also binds it, and onServiceConnected
        // then handles the playlist hand-over.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, a non-null item, not a live
     * stream, and telephony for ringtones. The first failure shows a toast and returns. On success
     * the item and its folder go to SetRingtoneService, which reports back through broadcasts.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            } else {
                // Error here.
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                // Live streams can't be used as sounds.
                if (item.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            } else {
                // Error here.
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Devices without telephony can't use a ringtone.
            if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Intent serviceIntent =
                    new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        } else {
            // Error here.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing label for error messages; any other value
     * throws IllegalArgumentException, so callers pass one of the three sound types.
     */
    private String ringtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    private void requestRingtonePermission(int ringtoneType, int currentIndex) {
        // pendingPermissionCode holds the menu group (ringtone kind) and pendingTrackIndex holds
        // the list position. onRequestPermissionsResult and onActivityResult read them back in
        // that order.
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = currentIndex;
        // Three paths: permission already granted runs the action at once; a due rationale shows
        // the confirm dialog first; otherwise the system prompt opens directly. Both prompts use
        // the menu group as request code, so onRequestPermissionsResult can tell which sound to
        // set.
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user asynchronously -- don't
                // block
                // this thread waiting for the user's response! After the
                // user
                // sees the explanation, try again to request the
                // permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Podcast_1589786458_cdd21333b1.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the
                // permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        ringtoneType);
            }
        } else {
            // We have permission, do the thing.
            switch (ringtoneType) {
                // Menu groups 1 to 3 map to RingtoneManager types; any other code does nothing but
                // still clears the pending values below.
                case MENU_GROUP_SET_RINGTONE:
                    setRingtoneFromItem(currentIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    setRingtoneFromItem(currentIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_ALARM:
                    setRingtoneFromItem(currentIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Setting a sound requires Settings.System.canWrite() on API 23 and later.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Should have access.
            return true;
        }
    }

    /**
     * Stores the pending action, then asks the user before opening the system screen. The stored
     * values must survive until onActivityResult, which checks canWriteSettings again and
     * continues into requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType,
                                                int currentIndex) {
        pendingPermissionCode = ringtoneType;
        pendingTrackIndex = currentIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens this app's own permission page instead of
                                // the general list of apps.
                                intent.setData(Uri.parse("package:com.soldedex.andapps21"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age.
     * The answer comes as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.action.LOAD", null,
                Podcast_1589786458_cdd21333b1.this, Podcast_1589786458_cdd21333b1_PlaylistManager.class);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1589786458_cdd21333b1_playlist.json");
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * True only when the service exists and isSamePlaylist matches its playlist with this one;
     * transport buttons, the context menu and AudioServiceReceiver rely on it.
     */
    private boolean serviceHoldsThisPlaylist() {
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    // Carries the service's current track and state over to a newly loaded playlist.
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // The receivers have already put the new playlist in the playlist field, so this
                // compares the service's playlist with the new one by identity. A service holding
                // some other playlist returns unchanged; one holding an older copy of this
                // playlist has its current track carried over.
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept while it still points at the item the service is
                    // playing. Otherwise the service's item is searched in the new playlist, first
                    // as an item and then by uri; an item moved from 3 to 4 is found at 4. Not
                    // found gives -1, which isValidIndex rejects, so the new playlist keeps its
                    // own index.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so rows show the right play or pause
                // state; this also runs when no index transfer was needed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached for every non-null new playlist except the early return above, including
            // when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Posts to the main handler so the dialog work runs on the UI thread whichever thread delivers
     * the result. The lookup is marked finished first; the progress dialog is then removed and the
     * track-info dialog shown, its views filled from these fields in onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTrackItem = null;
        trackInfoTask = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String extra = "";
                    // Both null and the object returned by StreamMetadata.empty(), compared by
                    // reference, count as no metadata.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line breaks,
                        // leaving one blank line between them.
                        trackInfoTitle = ((metadata.getSongTitle().length() > 0) ? item.title + lineSep + lineSep + metadata.getSongTitle()
                                : item.title);
                        // The stream block lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        extra = getString((metadata.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = extra;
                    // Artist, album and year are cleared so values from an earlier item do not
                    // show; onPrepareDialog then hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** The finished lookup is dropped: its task and its item. */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The newly filled track info is shown from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** The track-info view, if the dialog was built before, is redrawn. */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            trackInfoView.invalidate();
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent, so
     * it is set before the service is started.
     */
    private void savePlaylist() {
        // Ask the playlist manager to save the current playlist.
        Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.action.SAVE", null,
                Podcast_1589786458_cdd21333b1.this, Podcast_1589786458_cdd21333b1_PlaylistManager.class);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1589786458_cdd21333b1_playlist.json");
        Podcast_1589786458_cdd21333b1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist with this screen's id, modes and item class, then asks the
     * manager to fill it from the four resource arrays and save the result. The toolbar spinner
     * runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1589786458_cdd21333b1_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id string as the playlist built in onCreate, so playlists made either way carry
        // one id.
        builder.id = "Podcast_1589786458_cdd21333b1/podcast_playlist_1";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.soldedex.andapps21.Podcast_1589786458_cdd21333b1_Episode";
        Podcast_1589786458_cdd21333b1_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1589786458_cdd21333b1_track_files);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1589786458_cdd21333b1_track_titles);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1589786458_cdd21333b1_track_descriptions);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1589786458_cdd21333b1_track_types);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME",
                "Podcast_1589786458_cdd21333b1_playlist.json");
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Negative indexes are ignored. The playlist is published through the manager first so the
     * episode screen works on the same object, and the launch runs through AdLoader after its
     * interstitial.
     */
    @Override
    public final void onEpisodeClick(final int clickedIndex) {
        if (clickedIndex < 0) {
            return;
        }
        // Create detail activity intent.
        Intent intent = new Intent(Podcast_1589786458_cdd21333b1.this, Podcast_1589786458_cdd21333b1_Episode.class);
        // If an episode screen is already in the task, the screens above it are closed and it
        // receives this intent instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", clickedIndex);
        // Ensure that detail activity has the current playlist.
        Podcast_1589786458_cdd21333b1_PlaylistManager.setCurrentPlaylist(playlist);
        // Start detail activity.
        AdLoader.runAfterInterstitial(this,
                new ActivityLauncher(Podcast_1589786458_cdd21333b1.this, intent));
    }

    /**
     * Builds the menu for one row, with the position as item id and the action as group id.
     * Nothing is added for a missing playlist or an invalid position, and without a bound cache
     * service only Share can appear.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            // Remote items not yet stored locally get download and stream entries chosen by their
            // cache status; every other item gets play controls chosen by playlist.playbackState.
            if (item != null && item.isRemote() && !item.isLocalFile()
                    && !audioCacheService.hasLocalFile(item.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheStatus status = audioCacheService.getItemStatus(item.uri);
                    // Download entries appear only for items not already queued, downloading,
                    // downloaded or playing; Download-and-play is also withheld while the item is
                    // streaming.
                    boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        // Download and play.
                        if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY,
                                    position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        // Download.
                        menu.add(MENU_GROUP_DOWNLOAD,
                                position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD,
                            position,
                            0,
                            R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus streamStatus = audioCacheService.getItemStatus(item.uri);
                // Stream is offered for idle or queued items, but not while the item is streaming,
                // downloading, downloaded or playing.
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(MENU_GROUP_STREAM,
                            position,
                            0,
                            R.string.audio_context_menu_stream);
                }
                boolean isOurs = serviceHoldsThisPlaylist();
                boolean isCurrent = isOurs
                        && playlist
                        .isCurrentIndex(position);
                // In this branch the service's live state decides; the local branch below uses the
                // playlist's stored playbackState instead.
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE,
                            position,
                            0,
                            R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, position,
                            0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, position,
                                0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For rows that are not current, Rewind appears only when the cache service's
                    // stored value for the uri is above 0; 0 and -1 give no entry.
                    if (audioCacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position,
                                0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                // Is the selected item the current track, and is it ours?
                boolean isCurrent = serviceHoldsThisPlaylist()
                        && playlist
                        .isCurrentIndex(position);
                AudioService.PlaybackState playbackState = playlist.playbackState;
                // Play is hidden only for the current item while Playing, so an item in Preparing
                // shows both Play and Pause.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_PLAY, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing
                            || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, position,
                                0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, position,
                                0, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete is offered only when the cache service has a local copy of the item.
                if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                    menu.add(MENU_GROUP_DELETE,
                            position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        if (contextShareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the transport and mode buttons. Prev and next go to the service when it holds this
     * playlist; otherwise only the playlist's own index moves and the list is redrawn, without
     * starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play request so the index refers to
                // the right list; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE",
                        PLAYER_TYPE);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (serviceHoldsThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Error here.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.next) {
            if (serviceHoldsThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Error here.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode;
            String message = "";
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                // Default.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each; a
            // missing playlist or mode counts as OFF, so the first tap then gives ONE_TRACK.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items use the list position as their item id and the action as their group
        // id, as set in onCreateContextMenu. An id of -1 goes to the superclass.
        int pos = item.getItemId();
        if (pos != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_TRACK_INFO:
                    // pendingTrackItem is set before showDialog because preparing
                    // DIALOG_GETTING_TRACK_INFO reads it to start the lookup.
                    if (playlist != null) {
                        AudioItem activeItem = playlist.getItem(pos);
                        if (activeItem != null) {
                            pendingTrackItem = activeItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_SET_RINGTONE:
                    // Each sound type needs its allowed flag, then the write-settings permission,
                    // then storage permission; requestWriteSettingsPermission leads back to
                    // requestRingtonePermission after the system screen.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENU_GROUP_SET_RINGTONE, pos);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, pos);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENU_GROUP_SET_NOTIFICATION, pos);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, pos);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(MENU_GROUP_SET_ALARM, pos);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, pos);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    Intent shareIntent = null;
                    if (contextShareEnabled) {
                        if (playlist != null) {
                            AudioItem activeItem = playlist.getItem(pos);
                            if (activeItem != null) {
                                // With no title and no path the share text falls back to the
                                // listening_to text with this screen's activity name.
                                String name = describeItem(activeItem);
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to,
                                            AnalyticsUtils.getActivityName(this,
                                                    activityId));
                                }
                                shareIntent = new Intent(
                                        Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, name);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem activeItem = playlist.getItem(pos);
                        if (activeItem != null &&
                                activeItem.isRemote() &&
                                !activeItem.isLiveStream()) {
                            // A fresh request id keeps this auto-play PendingIntent from being
                            // merged with an earlier one. The download is requested directly from
                            // the bound cache service, or else by starting it with the DOWNLOAD
                            // action and the same uri and auto-play intent.
                            int requestId = IdGenerator.nextId();
                            PendingIntent autoPlayIntent = Podcast_1589786458_cdd21333b1.buildPlayPendingIntent(
                                    this, playlist, pos,
                                    activeItem.title, requestId);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(activeItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", activeItem.uri);
                                    serviceIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem activeItem = playlist.getItem(pos);
                        if (activeItem != null &&
                                activeItem.isRemote() &&
                                !activeItem.isLiveStream()) {
                            // Without a bound cache service, the request goes out as a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(activeItem.uri, false);
                            } else {
                                Intent serviceIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", activeItem.uri);
                                serviceIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem activeItem = playlist.getItem(pos);
                        if (activeItem != null) {
                            audioCacheService.cancelDownload(activeItem.uri);
                        }
                    }
                    break;
                // Play and Stream share the same playTrackAt call.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_STREAM:
                    playTrackAt(pos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause, Stop and Rewind act on the service only when it holds this playlist
                    // and the row is its current item; otherwise Pause and Stop do nothing.
                    if (audioService != null && playlist != null) {
                        boolean isOurs = (playlist
                                .isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrent = (isOurs && playlist
                                .isCurrentIndex(pos));
                        if (isOurs && isCurrent) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isOurs = (playlist
                                .isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrent = isOurs && playlist
                                .isCurrentIndex(pos);
                        if (isOurs && isCurrent) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isOurs = (playlist
                                .isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrent = isOurs && playlist
                                .isCurrentIndex(pos);
                        boolean itemRewound = false;
                        // The current item seeks to 0 and gets priority 0 in the cache service;
                        // any other row only gets priority 0, and needs a bound cache service for
                        // that. The list is redrawn only when one of these ran.
                        if (isOurs && isCurrent) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(pos), 0);
                            }
                            itemRewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(pos), 0);
                            itemRewound = true;
                        }
                        if (itemRewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem activeItem = playlist.getItem(pos);
                        if (activeItem != null) {
                            // Deletion goes straight to the bound cache service, or else through a
                            // DELETE intent with the same uri; AudioCacheServiceReceiver shows a
                            // toast on the DELETED broadcast.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(activeItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", activeItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups and item id -1 go to the superclass; every handled group
                    // returns true.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed when sharing is off. The
     * refresh item stays only when needRefreshAction is set, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (optionsShareEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1589786458_cdd21333b1_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each branch that acts sets result; anything left unhandled, including the repeat items when
     * there is no playlist, falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.preferences) {
            intent =
                    new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            result = true;
        } else if (id == R.id.goto_current_track) {
            // The same condition onPrepareOptionsMenu uses for this item's visibility; when it
            // fails, a toast says there is no current track.
            boolean launched = false;
            if (playlist != null && audioService != null) {
                boolean isOurs = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (isOurs && position != -1) {
                    intent =
                            new Intent(this, Podcast_1589786458_cdd21333b1_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", position);
                    // Ensure we have the latest playlist.
                    Podcast_1589786458_cdd21333b1_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    launched = true;
                }
            }
            if (!launched) {
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            result = true;
        } else if (id == R.id.refresh) {
            // The list position is saved first so refreshAdapter can restore it once the expanded
            // playlist arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            result = true;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        } else if (id == R.id.share) {
            // With an active service the text is its now-playing text, skipped when it equals
            // no_track, followed by the item's uri. Otherwise the playlist's current item is
            // described, and an empty result falls back to the activity name. Now-playing "Ep 3"
            // and uri "ep3.mp3" give the listening_to text for "Ep 3", a space, then "ep3.mp3".
            String shareMsg = "";
            if (audioService != null && audioService.isActive()) {
                String playing = audioService.getNowPlayingText();
                if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
                    shareMsg = getString(R.string.listening_to, playing);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (shareMsg.length() > 0) {
                        shareMsg = shareMsg + " ";
                    }
                    shareMsg = shareMsg + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareMsg = describeItem(playlist.getCurrentItem());
            }
            if (shareMsg.length() == 0) {
                shareMsg = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, activityId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            startActivity(intent);
            result = true;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every showDialog, after onCreateDialog on the first show. For track info it fills
     * the dialog from the fields; for the progress dialog it starts the lookup that later calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Five sections follow one pattern: heading, divider line and text are shown
                // together when the value is non-empty and set GONE otherwise, so empty sections
                // take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle
                                .length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // pendingTrackItem comes from the menu or from saved state, so a dialog shown
                // again after recreation starts a new lookup. Live streams use StreamInfoTask,
                // assets use AssetInfoTask, and anything else uses HttpInfoTask on the uri.
                final AudioItem currentItem = pendingTrackItem;
                if (currentItem != null) {
                    // A live stream is queried only when its path differs from lastBadUrl.
                    // Otherwise the dialog opens at once with empty stream metadata.
                    if (currentItem.isLiveStream()) {
                        // Example: a stream whose uri equals lastBadUrl opens the info dialog at
                        // once with empty metadata and makes no request.
                        if (isNewUrl(currentItem.uri)) {
                            pendingTrackItem = currentItem;
                            StreamInfoTask.DownloadListener listener = new StreamInfoDownloadListener(this, currentItem);
                            StreamInfoTask asyncTask = new StreamInfoTask(listener);
                            trackInfoTask = asyncTask;
                            asyncTask.execute(currentItem.uri);
                        } else {
                            showTrackInfo(currentItem, StreamMetadata.empty());
                        }

                    } else {
                        pendingTrackItem = currentItem;
                        InfoListener listener = new EpisodeInfoHandler(this, currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask asyncTask = new AssetInfoTask(listener);
                            trackInfoTask = asyncTask;
                            try {
                                // Assets are opened from the playlist's folder when it has one:
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                String assetName = currentItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                asyncTask
                                        .execute(getAssets()
                                                .openFd(assetName));
                            } catch (IOException e) {
                                // A missing asset clears the lookup and still shows the dialog
                                // with what the item itself holds.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    // The dialog is swapped through a post because this runs while
                                    // the dialog is still being prepared.
                                    mainHandler.post(new ShowTrackInfoRunnable(this, currentItem));
                                }
                            }
                        } else {
                            HttpInfoTask asyncTask = new HttpInfoTask(listener);
                            trackInfoTask = asyncTask;
                            asyncTask.execute(currentItem.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed on the next loop pass
                    // and an error toast is shown.
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The shuffle mode given to each playlist this screen builds or receives from the manager.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            // Fall back to the playlist's or the audio service's mode.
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
     * Scrolls to the position saved by saveListPosition in this activity's private preferences, or
     * to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, for example when a single
            // row is taller than the screen; 0 is stored then.
            int index = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    // The playback state name and current index are stored beside the list
                    // position.
                    if (playlist != null) {
                        edit.putString("playerState",
                                playlist
                                        .playbackState.name());
                        edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Shows goto_current_track only while the service holds this playlist and the playlist has a
     * current index, matching the check in onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isOurs = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (isOurs && position != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group passed to requestPermissions, and pendingTrackIndex
     * supplies the row. A denial sets nothing and shows nothing; the pending values are cleared
     * whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Other requests...
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // Either way...
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll offset is read from the live dialog only while it shows, and pendingTrackItem is
     * written only when non-null, so restoring reads null when no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO,
                    pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCY, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHC, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESC, trackInfoDescription);
        outState.putBoolean(STATE_START_REFRESH, refreshProgressPending);
        outState.putBoolean(STATE_NEED_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Only expandable playlists refresh on return: a manager status of EXPANDED expands again,
     * SAVED reloads with the 24-hour limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1589786458_cdd21333b1_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause so it is current if the screen is recreated or
     * refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChangeRetained = false;
    }

    /**
     * Runs after onCreate has set localBroadcastManager. The audio service is bound, and the cache
     * service started and bound, only when no binding exists or is pending. Receivers are
     * registered only while their field is null, and onStop clears those fields, so each start and
     * stop pair registers once.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayMode(this);
        // Create the audio service Intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.START",
                    null,
                    Podcast_1589786458_cdd21333b1.this, AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.soldedex.andapps21.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            // Starting the cache service as well as binding keeps it running after onStop unbinds;
            // BIND_IMPORTANT asks the system to treat the service as important to this client.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Podcast_1589786458_cdd21333b1_cache.dat");
        }

        // Start listening for AudioCacheService broadcasts.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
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
        // Start listening for AudioService broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.broadcast.STATE_CHANGED");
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
        // Start listening for SetRingtoneService broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Start listening for Podcast_1589786458_cdd21333b1_PlaylistManager broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache scan,
     * unbinds both services and unregisters every receiver. Unbinding does not call
     * onServiceDisconnected, so the flags and fields are reset here by hand.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast_1589786458_cdd21333b1_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // Called while audioCacheService still holds the bound service, before the field is
        // cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // stopRefreshProgress also clears refreshProgressPending, so a spinner requested before
        // the menu existed is dropped when the screen stops.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int headerColor) {
        // -1 means no color was found, and the previous toolbarColor is kept.
        if (vibrant != -1) {
            toolbarColor = vibrant;
        }
    }

    /**
     * The lookup is cancelled and its item dropped so no result is handled after the screen is
     * gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called once per id until removeDialog. trackInfoView is kept for onPrepareDialog and
     * onSaveInstanceState, and both dismiss paths clear showingTrackInfo so a closed dialog is not
     * brought back after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Grab inflater from current context.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog)
                        .setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the lookup and removes
                                // the dialog so the next request builds a fresh one; when no task
                                // is stored, nothing is cleared.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * On return from the write-settings screen the permission is checked again: when granted with
     * a request pending, the flow continues to the storage permission; when not granted, the
     * pending request is dropped. The superclass receives every result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean needBypass = true;
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingPermissionCode,
                                pendingTrackIndex);
                    }
                } else {
                    // Give up
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        if (needBypass) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Restores saved state, sets up the list and ads, and decides how the playlist is obtained: a
     * manager load already in progress is left to finish, an expandable playlist is loaded through
     * the manager, and any other playlist is built at once from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1589786458_cdd21333b1_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = AnalyticsUtils.getActivityId(this);
        }
        // This local flag is also true when a lookup was pending, while the field keeps only the
        // saved dialog flag; the load below uses max age 0 when either is true.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState
                    .getString(STATE_LAST_BAD7_HTML);
            pendingTrackItem = savedInstanceState
                    .getParcelable(STATE_GETTING_TRACK_INFO);
            // pendingTrackItem is null unless a lookup was running when the state was saved.
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState
                    .getString(STATE_TRACK_INFO_SHC);
            trackInfoDescription = savedInstanceState
                    .getString(STATE_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState
                    .getInt(STATE_TRACK_INFO_SCY, 0);
            statusText = savedInstanceState
                    .getString(STATE_STATUS_TEXT);
            // A saved status text is put back on the title view.
            if (statusText != null) {
                showStatusText(statusText);
            }
            refreshProgressPending = savedInstanceState
                    .getBoolean(STATE_START_REFRESH);
            needRefreshAction = savedInstanceState
                    .getBoolean(STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState
                    .getBoolean(STATE_EXPANDABLE);
        }
        // Get our auto-play index, if any.
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrackIndex = intent.getIntExtra(
                    Extra_Auto_Play_Track, -1);
            intent.getBooleanExtra(Extra_From_Notification, false);
        }
        autoPlayPending = false;
        // Build or load the playlist unless the manager is already loading it.
        if (!Podcast_1589786458_cdd21333b1_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast_1589786458_cdd21333b1_track_types,
                    R.array.Podcast_1589786458_cdd21333b1_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Recreated while the dialog or its lookup was active, the expression gives 0; on
                // a fresh start both flags are false and it gives the 24-hour value.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1589786458_cdd21333b1/podcast_playlist_1";
                builder = builder.addTracks(this,
                        R.array.Podcast_1589786458_cdd21333b1_track_files,
                        R.array.Podcast_1589786458_cdd21333b1_track_titles,
                        R.array.Podcast_1589786458_cdd21333b1_track_descriptions,
                        R.array.Podcast_1589786458_cdd21333b1_track_types);
                builder.playlistType = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "com.soldedex.andapps21.Podcast_1589786458_cdd21333b1_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a manager load the flags are computed here; after recreation
            // they already came from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1589786458_cdd21333b1_track_types,
                        R.array.Podcast_1589786458_cdd21333b1_track_files);
            }
            // An expansion still running from before gets its spinner back.
            if (Podcast_1589786458_cdd21333b1_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout; onDelayedAdLoad loads it into the same layout
        // again.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
        // Remember the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getRotation returns one of the Surface.ROTATION_ constants, stored for this screen.
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE marks the device as
     * having no telephony.
     */
    private boolean isCellularCapable() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise the request is
     * deferred to onCreateOptionsMenu through refreshProgressPending.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            // Start once the menu item is available.
            refreshProgressPending = true;
        }
    }

    /**
     * The deferred request is cleared even when the menu item does not exist.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * On the first call it creates the adapter with this screen as context and both listeners;
     * later calls only swap in the playlist and the cache service. It then restores the list
     * position and runs any auto-play under the same stopped-or-paused-elsewhere rule as
     * onServiceConnected. Without both playlist and service, auto-play waits for
     * onServiceConnected.
     */
    private void refreshAdapter() {
        PlaylistAdapter adapter;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1589786458_cdd21333b1));
        } else {
            adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheSnapshot(audioCacheService);
                }
            }
        }
        restoreListPosition();
        // Auto-play?
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrackIndex >= 0) {
                boolean playlistsMatch = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused()
                        && !playlistsMatch) {
                    playTrackAt(pendingAutoPlayTrackIndex);
                }
                pendingAutoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused()
                        && !playlistsMatch) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: returns without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad again into the same layout when the superclass signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, layout);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker
                .isParentReachable(this, "material");
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's results and installs the new playlist into the screen, the
     * adapter and, where the decision below allows, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The hand-over decision is taken before the field is replaced, so it compares the
                // service's playlist with the previous playlist rather than the one just loaded.
                boolean replaceServicePlaylist = (audioService != null && (audioService
                        .getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(
                                playlist)));
                // Repeat is reset to OFF and shuffle taken from currentShuffleMode for every
                // playlist that arrives here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist =
                        Podcast_1589786458_cdd21333b1_PlaylistManager
                                .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService carries the current track over first; the saved
                    // decision then gives the playlist to the service when it had none or held the
                    // previous copy.
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    // The loaded playlist is saved again with its reset modes; the expanded branch
                    // below makes no such call because expandPlaylist already asked for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved playlist that did not load is rebuilt by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean replaceServicePlaylist = (audioService != null && (audioService
                        .getPlaylist() == null || audioService
                        .getPlaylist().isSamePlaylist(
                                playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expandedPlaylist =
                        Podcast_1589786458_cdd21333b1_PlaylistManager
                                .getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Not much to do for now.
            } else if ("com.soldedex.andapps21.Podcast_1589786458_cdd21333b1.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the exact constant name and throws IllegalArgumentException
                    // for any other string. Only ERROR_EXPANDING is acted on, by stopping the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache service: status changes redraw the list, a deleted file
     * from this playlist shows a toast, a reload of either cache file this screen uses starts a
     * new scan, and error messages appear as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action)) {
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast_1589786458_cdd21333b1.this,
                                R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                String filename = intent
                        .getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                if (filename != null) {
                    // Loads of any other cache file are ignored.
                    if (filename.equals("audio_cache.dat")
                            || filename
                            .equals("Podcast_1589786458_cdd21333b1_cache.dat")) {
                        // Get our cache state and refresh.
                        if (cacheStatusTask != null) {
                            cacheStatusTask.cancel(true);
                        }
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                String error = intent
                        .getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast_1589786458_cdd21333b1.this, error, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, so playback started from
     * elsewhere does not change these rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!serviceHoldsThisPlaylist()) {
                return;
            }
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek bar and time label follow the position carried in the broadcast, 0 when
                // the extra is missing.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String timeText = TimeFormatter
                            .formatMilliseconds(currentPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(timeText);
                    }
                }
            } else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors replace the track title text and are saved with the instance
                    // state.
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread and brings cache records in line with storage and the player. For
     * each playlist item known to the cache: a retained item whose file is gone loses retention; a
     * DOWNLOADED item becomes retained if its file exists or NONE if not. A queued remote non-live
     * item starts downloading when storage is writable, and a PLAYING or STREAMING item that is
     * not the current one becomes STOPPED.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean foundSomething = false;
            // The cache service is read once, so a later change to the field does not affect this
            // scan.
            AudioCacheService audioCacheService = Podcast_1589786458_cdd21333b1.this.audioCacheService;
            // Check the current cache and correct statuses and retained values.
            if (playlist != null && audioCacheService != null) {
                // Storage availability is read once for the whole scan.
                boolean haveStorage = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isStorageWritable();
                if (audioService != null) {
                    boolean isOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For a service holding another playlist, AudioItem.empty() is used as the
                    // current item, so rows are compared with it and not with the other playlist's
                    // track.
                    AudioItem currentItem = isOurs ? audioService.getCurrentItem() : AudioItem.empty();
                    int length = playlist.size();
                    for (int i = 0; i < length; i++) {
                        // Cancellation is checked once per item, so a cancelled scan stops before
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            boolean hasFile = false;
                            if (audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                if (cacheItem.retained) {
                                    // See if it's still there.
                                    if (haveStorage && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasFile = true;
                                        }
                                    }
                                    if (!hasFile) {
                                        // Mark it as deleted.
                                        audioCacheService.setItemRetained(path, false);
                                        foundSomething = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // See if it's still there.
                                    if (haveStorage && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasFile = true;
                                        }
                                    }
                                    if (hasFile) {
                                        // Mark it as retained.
                                        audioCacheService.setItemRetained(path, true);
                                    } else {
                                        // Mark it as deleted.
                                        audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    foundSomething = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are downloaded here only when storage is
                                // writable and the item is a streamable, non-live source.
                                if (storageWritable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.isLiveStream()) {
                                        audioCacheService.downloadAudio(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!isOurs || !isCurrent) {
                                        audioCacheService.setItemStatus(path, CacheItem.CacheStatus.STOPPED);
                                        foundSomething = true;
                                    }
                                }
                            }
                            // Mirror the player's state on the current item.
                            if (isOurs && isCurrent) {
                                // The current item mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED while paused; in any other state the item is
                                // skipped without counting as a change.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(path, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(path, CacheItem.CacheStatus.PLAYING);
                                    }

                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(path, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    // Don't care.
                                    continue;
                                }
                                foundSomething = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; queued and playing statuses are
                    // left as they are.
                    int length = playlist.size();
                    for (int i = 0; i < length; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean hasFile = false;
                            if (audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                if (cacheItem.retained) {
                                    // See if it's still there.
                                    if (haveStorage && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasFile = true;
                                        }
                                    }
                                    if (!hasFile) {
                                        // Mark it as deleted.
                                        audioCacheService.setItemRetained(path, false);
                                        foundSomething = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // See if it's still there.
                                    if (haveStorage && audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(audioCacheService.getLocalPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            hasFile = true;
                                        }
                                    }
                                    if (hasFile) {
                                        // Mark it as retained.
                                        audioCacheService.setItemRetained(path, true);
                                    } else {
                                        // Mark it as deleted.
                                        audioCacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }
                                    foundSomething = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return foundSomething;
        }

        /**
         * A cancelled scan never redraws, and a scan that changed nothing skips the redraw as
         * well.
         */
        @Override
        protected final void onPostExecute(Boolean foundSomething) {
            // Update adapter rows.
            if (!isCancelled()) {
                if (foundSomething) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
