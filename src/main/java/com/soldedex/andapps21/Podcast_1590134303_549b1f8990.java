/*
 * Runs a podcast episode list screen that keeps a playlist in step with a bound audio playback
 * service and a bound audio cache service. onCreate either builds the playlist straight from four
 * resource arrays or asks the playlist manager service to load it from a JSON file, and a failed
 * load falls back to an expand. onStart binds both services and registers four local broadcast
 * receivers; onStop saves, unbinds and unregisters them in turn. The service connection callbacks
 * and the receivers reconcile this.playlist with the service's playlist, refresh the RecyclerView
 * adapter, restart a CacheSyncTask and carry out any pending autoplay. Row actions arrive as
 * context menu items whose group id picks the action and whose item id is the row position, and
 * track info moves from progress dialog 3 through a background lookup to dialog 2.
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
 * The activity is its own click, episode click and context menu listener; updateList passes it
 * three times to the PlaylistAdapter constructor, so row taps and long presses come back to
 * onEpisodeClick and onCreateContextMenu here.
 */
public class Podcast_1590134303_549b1f8990 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of this screen; while false, onCreateContextMenu
     * adds neither "download and play" nor "download" for remote tracks that are not cached.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static and shared; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; until then it is null
     * and almost every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache service connects and nulled by onStop after unbinding; code paths that
     * need it fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: every start site cancels the previous task before creating
     * a new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, read from the scroll view in onSaveInstanceState,
     * restored by a posted scrollTo in onPrepareDialog, and reset to 0 when new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the sections of dialog 2; onPrepareDialog hides a section whose
     * value is null or empty, and they are saved and restored across recreation under matching
     * keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up; non-null means a lookup is in progress, so
     * onSaveInstanceState saves it and onCreate treats a restored value as a pending lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running stream, asset or HTTP info task; the progress dialog's cancel listener and
     * onDestroy cancel it with interruption and clear it.
     */
    MetadataTask metadataTask;
    /**
     * Compared against a track uri by isNewUrl and carried through recreation under the
     * "LastBad7Html" key; volatile so a write from another thread is seen by the next read.
     */
    volatile String lastBadUrl;
    /**
     * Decides the whole playlist path: when true the playlist comes from the manager's JSON file,
     * onStop saves it back and onRestart reloads or re-expands it; when false onCreate builds it
     * from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, index 0 is played once both the playlist and the audio service are present;
     * onCreate starts it false and each consumer clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True while dialog 2 is up; the dialog's OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only when refreshNeeded is true; null means the refresh action is absent or the menu is
     * not built yet, which showRefreshProgress treats as a reason to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * A deferred request to show refresh progress: set when progress was asked for before the menu
     * item existed, and replayed by onCreateOptionsMenu once the item is found.
     */
    private boolean refreshing;
    /**
     * Keeps the refresh action in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    /**
     * Found lazily by id time_current on first use, because the views using it can run before
     * anything else has looked the view up.
     */
    private TextView currentTimeText;
    /**
     * Found lazily by id track_title and cleared after playTrack and in onStop, so the next
     * setStatusText looks the view up again.
     */
    private TextView trackTitleText;
    /**
     * The last text given to setStatusText, saved under "StatusText" so onCreate can put it back
     * after recreation.
     */
    private String statusText;
    /**
     * -1 until AnalyticsUtils supplies the id in onCreate.
     */
    int analyticsId = -1;
    /**
     * pendingPermissionCode and pendingTrackIndex are -1 when no ringtone request is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * pendingPermissionCode holds 1, 2 or 3 for ringtone, notification and alarm, and also serves
     * as the request code of the storage permission prompt; pendingTrackIndex is the playlist row
     * whose audio would be used.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created once and reused by setRepeatMode, so repeated taps change the text of one toast
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    private int initialFlagsA = -536870913;
    private int initialFlagsB = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as bindService is called; onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Same pairing as for the audio service: bound after the connection callback, requested as
     * soon as bindService is called, both reset by onStop.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * These three flags gate context menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false its group is accepted but does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates both adding the share item to each row's context menu and acting on it.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of showing it in the
     * toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * The visibility the blink timer applies on its next run; it flips after every run that finds
     * the time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread; the track info code uses it to move work from lookup callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean retainingConfig;
    private int rotation = -1;
    /**
     * Row to autoplay, read from the "AutoPlayTrack" intent extra with -1 meaning none; whichever
     * of onServiceConnected and updateList first sees both a playlist and a service consumes it
     * and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Handles the audio service binding: adopts the service's playlist or hands it this screen's
     * one, restarts the cache sync, and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands the service out through its serviceReference; the null check below
            // covers a reference that yields no service.
            Podcast_1590134303_549b1f8990.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast_1590134303_549b1f8990.this.serviceBound = true;
            // Without a playlist nothing else happens here; the playlist receiver and updateList
            // take over the hand-over and autoplay when the playlist arrives later.
            if (!(Podcast_1590134303_549b1f8990.this.playlist == null || Podcast_1590134303_549b1f8990.this.audioService == null)) {
                Playlist servicePlaylist = Podcast_1590134303_549b1f8990.this.audioService.getPlaylist();
                // Three cases: an empty service gets this playlist; a service already holding the
                // same playlist has its instance adopted here; a service on a different playlist
                // is left alone, so its playback is not disturbed.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Podcast_1590134303_549b1f8990.this.audioService.setPlaylist(Podcast_1590134303_549b1f8990.this.playlist);
                    // The same player type 2 is written wherever this activity gives the service a
                    // playlist or a play command.
                    Podcast_1590134303_549b1f8990.this.audioService.playerType = 2;
                    Podcast_1590134303_549b1f8990.this.audioService.setActive(true);
                } else if (Podcast_1590134303_549b1f8990.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means the current index and playback state
                    // it changes show up directly in this activity and in the adapter.
                    Podcast_1590134303_549b1f8990.this.playlist = servicePlaylist;
                    Podcast_1590134303_549b1f8990.this.audioService.playerType = 2;
                    Podcast_1590134303_549b1f8990.this.audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1590134303_549b1f8990.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A fresh sync now runs with the service known, so cache rows can pick up the
                // playing or paused state.
                if (Podcast_1590134303_549b1f8990.this.cacheSyncTask != null) {
                    Podcast_1590134303_549b1f8990.this.cacheSyncTask.cancel(true);
                }
                Podcast_1590134303_549b1f8990.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast_1590134303_549b1f8990.this.cacheSyncTask != null) {
                    Podcast_1590134303_549b1f8990.this.cacheSyncTask.execute(new Void[0]);
                }
                // The requested row starts only if the service is stopped, or paused on another
                // playlist; e.g. with AutoPlayTrack 3 and the service paused on this same
                // playlist, nothing restarts and autoPlayTrack still drops to -1.
                if (Podcast_1590134303_549b1f8990.this.autoPlayTrack >= 0) {
                    if (Podcast_1590134303_549b1f8990.this.audioService.isStopped() || Podcast_1590134303_549b1f8990.this.audioService.isPaused() && !Podcast_1590134303_549b1f8990.this.playlist.isSamePlaylist(Podcast_1590134303_549b1f8990.this.audioService.getPlaylist())) {
                        Podcast_1590134303_549b1f8990.this.playTrack(Podcast_1590134303_549b1f8990.this.autoPlayTrack);
                    }
                    Podcast_1590134303_549b1f8990.this.autoPlayTrack = -1;
                    Podcast_1590134303_549b1f8990.this.autoPlayPending = false;
                } else if (Podcast_1590134303_549b1f8990.this.autoPlayPending) {
                    Podcast_1590134303_549b1f8990.this.playTrack(0);
                    Podcast_1590134303_549b1f8990.this.autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so goto_current_track can become visible now that the
            // service is known.
            Podcast_1590134303_549b1f8990.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            Podcast_1590134303_549b1f8990.this.serviceBound = false;
        }
    };
    /**
     * Handles the cache service binding: selects and preloads the cache files, gives the adapter
     * its cache source and restarts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Podcast_1590134303_549b1f8990.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Podcast_1590134303_549b1f8990.this.cacheBound = true;
            // The shared "audio_cache.dat" is made current before this screen's own cache file is
            // preloaded; onStart repeats the same two calls when the service is already bound.
            Podcast_1590134303_549b1f8990.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Podcast_1590134303_549b1f8990.this.audioCacheService.preloadCache("Podcast_1590134303_549b1f8990_cache.dat");
            // The audio service is marked active again only when it is playing this screen's
            // playlist.
            if (Podcast_1590134303_549b1f8990.this.audioService != null && Podcast_1590134303_549b1f8990.this.playlist != null && Podcast_1590134303_549b1f8990.this.playlist.isSamePlaylist(Podcast_1590134303_549b1f8990.this.audioService.getPlaylist())) {
                Podcast_1590134303_549b1f8990.this.audioService.setActive(true);
            }
            // The adapter reads cache state for its rows straight from the service passed here.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1590134303_549b1f8990.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(Podcast_1590134303_549b1f8990.this.audioCacheService);
            }
            if (Podcast_1590134303_549b1f8990.this.cacheSyncTask != null) {
                Podcast_1590134303_549b1f8990.this.cacheSyncTask.cancel(true);
            }
            Podcast_1590134303_549b1f8990.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast_1590134303_549b1f8990.this.cacheSyncTask != null) {
                Podcast_1590134303_549b1f8990.this.cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Podcast_1590134303_549b1f8990.this.cacheBound = false;
            // Once the cache service is gone, the adapter is detached from it so rows stop reading
            // stale cache state.
            Podcast_1590134303_549b1f8990.this.cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast_1590134303_549b1f8990.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };
    /**
     * Each run flips the current time label between shown and hidden; while currentTimeText is
     * null nothing changes, and blinkVisible keeps its value.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1590134303_549b1f8990.this.currentTimeText != null) {
                TextView view;
                int visibility;
                // The text toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the
                // view's space, so the row does not shift while it blinks.
                if (Podcast_1590134303_549b1f8990.this.blinkVisible) {
                    view = Podcast_1590134303_549b1f8990.this.currentTimeText;
                    visibility = View.VISIBLE;
                } else {
                    view = Podcast_1590134303_549b1f8990.this.currentTimeText;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Podcast_1590134303_549b1f8990.this.blinkVisible = !Podcast_1590134303_549b1f8990.this.blinkVisible;
            }
        }
    });
    /**
     * Copies the service's position into the seek bar and time label, then reposts itself every
     * 1000 ms while the service is playing; a null service, a null seek bar or a stopped player
     * ends the cycle.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast_1590134303_549b1f8990.this.audioService != null) {
                if (Podcast_1590134303_549b1f8990.this.seekBar != null) {
                    int position = Podcast_1590134303_549b1f8990.this.audioService.getPosition();
                    // A position of -1 means the service has none; the bar still gets -1 and the
                    // label is reset to "0:00" instead of being formatted.
                    if (position != -1) {
                        Podcast_1590134303_549b1f8990.this.seekBar.setProgress(position);
                        if (Podcast_1590134303_549b1f8990.this.currentTimeText == null) {
                            Podcast_1590134303_549b1f8990.this.currentTimeText = Podcast_1590134303_549b1f8990.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1590134303_549b1f8990.this.currentTimeText != null) {
                            Podcast_1590134303_549b1f8990.this.currentTimeText.setText(TimeFormatter.formatMilliseconds(position));
                        }
                    } else {
                        Podcast_1590134303_549b1f8990.this.seekBar.setProgress(position);
                        if (Podcast_1590134303_549b1f8990.this.currentTimeText == null) {
                            Podcast_1590134303_549b1f8990.this.currentTimeText = Podcast_1590134303_549b1f8990.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1590134303_549b1f8990.this.currentTimeText != null) {
                            Podcast_1590134303_549b1f8990.this.currentTimeText.setText("0:00");
                        }
                    }
                    if (Podcast_1590134303_549b1f8990.this.audioService.isPlaying()) {
                        // The repost goes through the seek bar's own message queue, so the update
                        // keeps running on the UI thread.
                        Podcast_1590134303_549b1f8990.this.seekBar.postDelayed(Podcast_1590134303_549b1f8990.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Android treats PendingIntents with equal intents and request codes as the same one and does
     * not compare extras, so callers pass a fresh request code to keep each track's play intent
     * separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist trackPlaylist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, trackPlaylist, index, title), 0);
    }

    /**
     * Builds a PLAY command for AudioService with the row index, player type 2, playlist id,
     * playlist manager action prefix and optional title, plus a PendingIntent that starts a load
     * of this screen's playlist JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist trackPlaylist, int index, String title) {
        Intent playIntent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
        // With no playlist the PLAYLIST_ID extra is simply left out.
        if (trackPlaylist != null) {
            playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", trackPlaylist.id);
        }
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1590134303_549b1f8990_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.soldedex.andapps21.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1590134303_549b1f8990_PlaylistManager.createLoadIntent(context, "Podcast_1590134303_549b1f8990_playlist.json");
        // This inner PendingIntent also takes a fresh id so it is not merged with an earlier load
        // PendingIntent.
        playIntent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Builds "title (artist, album, date) uri" from whichever parts are non-empty, wrapped in the
     * listening_to string; e.g. title "Ep" with album "Show" and no artist or date gives "Ep
     * (Show) " followed by the uri.
     */
    private String buildShareText(AudioItem track) {
        String shareText = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            String title = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Parentheses appear only when at least one of artist, album or date is non-empty; a
            // bare title goes straight to the uri.
            if (hasArtist || hasAlbum || hasYear) {
                title = title + " (";
                Date date;
                if (hasArtist) {
                    title = title + artist;
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasYear) {
                        date = DateParser.parse(year);
                        // This gives a short date with an abbreviated month and no time.
                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    title = title + album;
                    if (hasYear) {
                        date = DateParser.parse(year);
                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasYear) {
                    date = DateParser.parse(year);
                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title = title + ")";
            }
            if (title.length() > 0) {
                title = title + " ";
            }
            shareText = title + track.uri;
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            shareText = track.uri;
        }
        // An empty result is returned unwrapped so callers can tell there is nothing to share and
        // substitute the activity name.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
    }

    /**
     * type 1, 2 or 3 selects ringtone, notification or alarm and doubles as the permission request
     * code, so onRequestPermissionsResult knows which sound to set; with storage permission
     * already granted the sound is set at once and the pending state cleared.
     */
    private void requestRingtone(int type, int index) {
        this.pendingPermissionCode = type;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale is shown first only when Android says one is due; the pending type
                // and row stay set while the dialog waits for an answer.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // BUTTON_NEGATIVE and any other dismissal drop the pending request.
                            // BUTTON_POSITIVE goes on to the system permission prompt.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Podcast_1590134303_549b1f8990.this.pendingPermissionCode = -1;
                                Podcast_1590134303_549b1f8990.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Podcast_1590134303_549b1f8990.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast_1590134303_549b1f8990.this.pendingPermissionCode);
                                return;
                            default:
                                Podcast_1590134303_549b1f8990.this.pendingPermissionCode = -1;
                                Podcast_1590134303_549b1f8990.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1590134303_549b1f8990.this.pendingPermissionCode = -1;
                        Podcast_1590134303_549b1f8990.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending row stays set here because onRequestPermissionsResult reads
            // pendingTrackIndex when the answer arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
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
            // Any other type sets nothing, but the pending state is still cleared below.
            default:
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the JSON playlist file if it is no older than maxAge
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and a failed load leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.action.LOAD", null, this, Podcast_1590134303_549b1f8990_PlaylistManager.class);
        loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1590134303_549b1f8990_playlist.json");
        loadIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Ends the lookup at once, then posts the UI work to the main thread: it removes progress
     * dialog 3, fills the track info fields from the item and metadata, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast_1590134303_549b1f8990.this.removeDialog(3);
                    String newTrackInfoShoutcast = "";
                    // A null metadata or the StreamMetadata.empty() instance, compared by
                    // reference, gives only the item title and an empty stream section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        Podcast_1590134303_549b1f8990.this.trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title is added after a blank line; e.g. item "Live" with song
                            // "Song A" shows "Live", an empty line, then "Song A".
                            Podcast_1590134303_549b1f8990.this.trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            Podcast_1590134303_549b1f8990.this.trackInfoTitle = item.title;
                        }
                        // The stream section has five lines joined by the system line separator:
                        // online or offline (online when streamStatus is non-zero), current and
                        // unique listeners, peak, maximum and bitrate.
                        newTrackInfoShoutcast = (Podcast_1590134303_549b1f8990.this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline) + Podcast_1590134303_549b1f8990.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline + Podcast_1590134303_549b1f8990.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + Podcast_1590134303_549b1f8990.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline + Podcast_1590134303_549b1f8990.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    Podcast_1590134303_549b1f8990.this.trackInfoShoutcast = newTrackInfoShoutcast;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for info shown this way.
                    Podcast_1590134303_549b1f8990.this.trackInfoArtist = "";
                    Podcast_1590134303_549b1f8990.this.trackInfoAlbum = "";
                    Podcast_1590134303_549b1f8990.this.trackInfoYear = "";
                    Podcast_1590134303_549b1f8990.this.trackInfoDescription = item.description;
                    Podcast_1590134303_549b1f8990.this.trackInfoScrollY = 0;
                    Podcast_1590134303_549b1f8990.this.showingTrackInfo = true;
                    Podcast_1590134303_549b1f8990.this.showDialog(2);
                    Podcast_1590134303_549b1f8990.this.isNewUrl(item.uri);
                }
            });
        }
    }

    // The track-info helpers (TrackInfoLoadListener, ShowTrackInfoRunnable) call these around
    // filling the track fields.
    void clearTrackInfoLookup() {
        // The lookup has ended, so onSaveInstanceState stops saving the request.
        this.metadataTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Makes the next shown dialog start at the top instead of at a saved scroll offset.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void refreshTrackInfoMenu() {
        supportInvalidateOptionsMenu();
    }

    /**
     * Applies the mode to the service and to this playlist, stores its enum name under REPEAT_MODE
     * in the "com.soldedex.andapps21.SoundBoardActivity" preferences, and shows a toast only for a
     * non-empty message; the options menu passes null, so it shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and taps outside, which click no button.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for a null service or a null or empty file name; otherwise the service maps the name
     * to a local path that is checked on disk.
     */
    private boolean cachedFileExists(AudioCacheService service, String fileName) {
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getLocalPath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadUrl; with lastBadUrl null, every non-null
     * url counts as new.
     */
    private boolean isNewUrl(String html) {
        return html != null && !html.equals(this.lastBadUrl);
    }

    /**
     * Stores the pending request, then asks the user; OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes requestRingtone from the
     * pending values when writing is then allowed.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingPermissionCode = type;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Podcast_1590134303_549b1f8990.this.pendingPermissionCode = -1;
                        Podcast_1590134303_549b1f8990.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soldedex.andapps21"));
                        Podcast_1590134303_549b1f8990.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Podcast_1590134303_549b1f8990.this.pendingPermissionCode = -1;
                        Podcast_1590134303_549b1f8990.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Podcast_1590134303_549b1f8990.this.pendingPermissionCode = -1;
                Podcast_1590134303_549b1f8990.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service with no playlist just
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isIdentical is checked against this.playlist. The receivers set this.playlist to the
                // new playlist before calling here.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    // A service playing a different playlist keeps it: the method returns before
                    // setPlaylist, so the new playlist does not replace it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted when its item matches what the
                    // service is playing; otherwise the playing item is looked up in the new
                    // playlist by item, then by uri, e.g. index -1 with the item found at row 2
                    // gives current index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the rows show the same playing or paused state
                // as the service.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Shows the text in the track_title view and keeps it in statusText for saving; if the view is
     * not found the text is still stored.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleText == null) {
            this.trackTitleText = findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, takes the item from the adapter, hands the playlist to the
     * service and sends a PLAY command; with no adapter, no item or no service, only the cursor
     * moves.
     */
    private void playTrack(int index) {
        AudioItem item;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", index);
            if (this.audioCacheService != null) {
                // A cache index of zero or more for the uri is sent along as the SEEK_TO extra.
                int cacheIndex = this.audioCacheService.getCacheIndex(item.uri);
                if (cacheIndex >= 0) {
                    playIntent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", cacheIndex);
                }
            }
            startService(playIntent);
            this.trackTitleText = null;
            // If the service is not yet bound, the same intent is bound with BIND_AUTO_CREATE.
            // onServiceConnected then finishes the setup.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row and a non-live track;
     * the ringtone type also needs a device with a phone type, while notification and alarm sounds
     * are allowed on any device. Each failure gets its own long toast.
     */
    private void setRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isMobileDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service gets the item, the playlist folder and the type; its outcome
                        // comes back as broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Gives "podcast_event" by lowercasing the screen type name.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Defines an empty playlist with this screen's id and modes, places it in the manager's static
     * slot, and asks the manager to fill it from the four track resource arrays and save it to the
     * JSON file; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1590134303_549b1f8990_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast_1590134303_549b1f8990/podcast_playlist_14";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.soldedex.andapps21.Podcast_1590134303_549b1f8990_Episode";
        // The playlist definition travels through the manager's static slot; the intent itself
        // carries only resource ids, the file name and the save flag.
        Podcast_1590134303_549b1f8990_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1590134303_549b1f8990_track_files);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1590134303_549b1f8990_track_titles);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1590134303_549b1f8990_track_descriptions);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1590134303_549b1f8990_track_types);
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1590134303_549b1f8990_playlist.json");
        expandIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Progress shows at once if the refresh item exists, or is deferred until
        // onCreateOptionsMenu finds it.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and updates it afterwards, returns the list to the saved
     * scroll row, and plays any pending autoplay row once both playlist and service exist.
     */
    private void updateList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The activity is passed three times, once for each adapter listener role it
                // implements.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast_1590134303_549b1f8990));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                    if (this.audioCacheService != null) {
                        adapter.setCacheSnapshot(this.audioCacheService);
                    }
                }
            }
            // Runs on every update, so each playlist arrival puts the list back at the saved row.
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                // Both autoplay forms start playback only if the service is stopped or paused on
                // another playlist; e.g. autoPlayTrack 2 with a stopped service plays row 2, while
                // a service already playing this playlist is left alone.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // This activity's own preferences file.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, listIndex is 0 and the list opens at the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Remembers the first fully visible row, plus the playlist's playback state name and current
     * index, in this activity's preferences; called from onPause and before a refresh.
     */
    private void saveScrollAndState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; it gates the
     * audio receiver and decides whether prev and next go to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a mobile device. Only PHONE_TYPE_NONE counts as
     * non-mobile.
     */
    private boolean isMobileDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose phone type is PHONE_TYPE_NONE, such as a tablet without telephony, is
        // treated as non-mobile and cannot set a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the item exists and clears the deferred flag; with no
     * item yet, refreshing stays true so onCreateOptionsMenu replays this call.
     */
    private void showRefreshProgress() {
        boolean queue;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            queue = false;
        } else {
            queue = true;
        }
        this.refreshing = queue;
    }

    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshing = false;
    }

    /**
     * Publishes this.playlist through the manager's static slot, then asks the manager to write it
     * to the playlist JSON file; the PLAYLIST_SAVED answer gets no handling here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.action.SAVE", null, this, Podcast_1590134303_549b1f8990_PlaylistManager.class);
        saveIntent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1590134303_549b1f8990_playlist.json");
        Podcast_1590134303_549b1f8990_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions are ignored; the episode screen receives the row index, the playlist goes
     * through the manager's static slot, and the launch waits until AdLoader's interstitial step
     * has run.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position >= 0) {
            Intent intent = new Intent(this, Podcast_1590134303_549b1f8990_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);
            Podcast_1590134303_549b1f8990_PlaylistManager.setCurrentPlaylist(this.playlist);
            AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
        }
    }

    /**
     * The item id of every entry is the row position and the group id names the action, matching
     * the switch in onContextItemSelected; rows outside the playlist get no items.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem currentItem = this.playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                // The first branch covers tracks playable without a download: not remote, local
                // files, or already in the cache; remote tracks not cached go to the download
                // branch.
                if (currentItem == null || !currentItem.isRemote() || currentItem.isLocalFile() || this.audioCacheService.hasLocalFile(currentItem.uri)) {
                    // A row is current only when the service holds this playlist and the row is
                    // its current index.
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // Play is offered unless this row is current and already playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        // For the current row: pause while playing or preparing, stop in any state
                        // but Stopped, and rewind once the service position is past 0.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getCacheIndex(currentItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (currentItem != null && this.audioCacheService.hasLocalFile(currentItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status = this.audioCacheService.getItemStatus(currentItem.uri);
                        // Download items appear only when the track is not queued, downloading,
                        // downloaded or playing; "download and play" is also hidden while the
                        // track streams.
                        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                            if (this.audioCacheService.getItemStatus(currentItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (this.audioCacheService.getItemStatus(currentItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = this.audioCacheService.getItemStatus(currentItem.uri);
                    // Stream is offered unless the track is streaming, downloading, downloaded or
                    // playing, so a queued track can still be streamed.
                    if (streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    // For the current row of a remote track, pause needs the player playing; stop
                    // and rewind need it playing or paused, and rewind also needs a position past
                    // 0.
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getCacheIndex(currentItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            // Share is added for every valid row when sharing is enabled.
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1590134303_549b1f8990_activity_title);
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
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings; with writing now
        // allowed and a full pending request, requestRingtone resumes, moving on to the storage
        // permission step, and otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionCode == -1 || this.pendingTrackIndex == -1)) {
                    requestRingtone(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons; every button but prev and next does nothing without a bound
     * service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentTrack = 0;
                    if (this.playlist != null) {
                        currentTrack = this.playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local cursor moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next mirrors prev, advancing the local cursor in MANUAL mode when the service is
                // on another playlist.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles the mode OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode; no playlist or a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (this.playlist != null && this.playlist.repeatMode != null) {
                    repeatMode = this.playlist.repeatMode;
                }
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu. A -1 means the item did not
        // come from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The groups are: 1 to 3 sounds, 4 share, 6 track info, 11 download and play, 12 download,
        // 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. They
        // must match the group ids used in onCreateContextMenu.
        switch (item.getGroupId()) {
            // Groups 1 to 3 follow one pattern: when the matching flag allows it, the group number
            // goes to requestRingtone as the type if system settings can be written, or to
            // requestWriteSettings first if they cannot.
            case 1:
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtone(1, position);
                        break;
                    } else {
                        requestWriteSettings(1, position);
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtone(2, position);
                        break;
                    } else {
                        requestWriteSettings(2, position);
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtone(3, position);
                        break;
                    } else {
                        requestWriteSettings(3, position);
                        break;
                    }
                }
                break;
            // Uses buildShareText for the row and falls back to the activity name when it yields
            // nothing; a missing track or playlist gives a toast and no share sheet.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String shareTrack = buildShareText(track);
                            if (shareTrack.length() == 0) {
                                shareTrack = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, this.analyticsId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareTrack);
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
            // Storing the track and showing dialog 3 starts the lookup, because onPrepareDialog
            // for dialog 3 reads pendingTrackItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Only remote, non-live tracks qualify; the download carries a PendingIntent that
            // plays this row once done, and an unbound cache service is reached through a DOWNLOAD
            // intent carrying the same data.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.isLiveStream()) {
                        // A fresh request code keeps this download's play PendingIntent from
                        // replacing one made for another row.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent playIntent = buildPlayPendingIntent(this, this.playlist, position, track.title, requestCode);
                        if (playIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(track.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Like group 11 but without autoplay: a bound cache service downloads directly,
            // otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.downloadAudio(track.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the item does nothing.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which decides how the service plays the
            // row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current row of the service's playlist; on any other
            // row they do nothing.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            // The current row is sought to 0 in the player; both current and other rows get cache
            // priority 0 when the cache service is bound, and the rows are redrawn only when
            // something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updateStatus = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPriority(this.playlist.getUri(position), 0);
                        }
                        updateStatus = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPriority(this.playlist.getUri(position), 0);
                        updateStatus = true;
                    }
                    if (updateStatus) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly when the cache service is bound, or through a
            // DELETE intent to it otherwise.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item consumed, even when its checks led to no
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1590134303_549b1f8990_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        // The row count of the adapter does not change the RecyclerView's own size, which lets it
        // skip relayout of itself on item changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The analytics id is looked up once per instance.
        if (this.analyticsId == -1) {
            this.analyticsId = AnalyticsUtils.getActivityId(this);
        }
        boolean gettingTrackInfo;
        // Restores the track info and refresh state; a saved pendingTrackItem counts as a lookup
        // in progress even if showingTrackInfo was false.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay row.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its answer
        // reaches PlaylistManagerReceiver once onStart registers it.
        if (!Podcast_1590134303_549b1f8990_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1590134303_549b1f8990_track_types, R.array.Podcast_1590134303_549b1f8990_track_files);
            // An expandable playlist also enables the refresh action in the options menu.
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The saved playlist file may be up to one day old. When the track info
                // dialog is showing or a fetch for it is pending, 0 is passed instead.
                loadPlaylist((!this.showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that cannot expand is built directly from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1590134303_549b1f8990/podcast_playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Podcast_1590134303_549b1f8990_track_files, R.array.Podcast_1590134303_549b1f8990_track_titles, R.array.Podcast_1590134303_549b1f8990_track_descriptions, R.array.Podcast_1590134303_549b1f8990_track_types);
                resourceBuilder.playlistType = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1590134303_549b1f8990_Episode";
                this.playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1590134303_549b1f8990_track_types, R.array.Podcast_1590134303_549b1f8990_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // A running expand shows progress now or defers it to menu creation.
            if (Podcast_1590134303_549b1f8990_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded when a display is available.
            this.rotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog and dialog 3 the lookup progress dialog; the platform
        // caches dialogs by id, which is why removeDialog(3) is used to discard the progress
        // dialog so the next showDialog(3) builds a fresh one.
        switch (id) {
            case 2:
                // The inflated view is kept because the platform reuses this dialog, and
                // onPrepareDialog refills the same view each time it is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Podcast_1590134303_549b1f8990.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Podcast_1590134303_549b1f8990.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog stops the lookup and forgets its track; with no
                        // task running, nothing is cleared and the dialog is not removed here.
                        if (Podcast_1590134303_549b1f8990.this.metadataTask != null) {
                            Podcast_1590134303_549b1f8990.this.metadataTask.cancel(true);
                            Podcast_1590134303_549b1f8990.this.metadataTask = null;
                            Podcast_1590134303_549b1f8990.this.pendingTrackItem = null;
                            Podcast_1590134303_549b1f8990.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // When visible, the share action is pinned to the toolbar with its own icon; otherwise it
        // is removed from the menu.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a deferred progress request
        // is replayed now that the item exists.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not reach a destroyed activity.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen at the current row when the service is playing this
            // playlist and a row is current; otherwise a toast says there is no current track. The
            // item counts as handled either way.
            case R.id.goto_current_track:
                if (this.playlist != null && this.audioService != null) {
                    boolean thisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentTrack = this.playlist.getCurrentIndex();
                    if (thisPlaylist && currentTrack != -1) {
                        Intent intent = new Intent(this, Podcast_1590134303_549b1f8990_Episode.class);
                        // The playlist is passed through the manager's static slot, not through
                        // the intent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1590134303_549b1f8990_PlaylistManager.setCurrentPlaylist(this.playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first, so updateList returns to it when the expanded
                // playlist arrives.
                saveScrollAndState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat mode items act only when a playlist exists, and pass no message, so they
            // change the mode without a toast.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                String shareTrack = "";
                // An inactive or missing service shares the playlist's current item via
                // buildShareText; an active one shares its now-playing text, unless empty or the
                // no_track text, followed by its current item's uri, e.g. "Ep 3" becomes the
                // listening_to text for "Ep 3", a space, then the uri.
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareTrack = buildShareText(this.playlist.getCurrentItem());
                    }
                } else {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (!(currentTitle == null || currentTitle.length() <= 0 || currentTitle.equals(getString(R.string.no_track)))) {
                        shareTrack = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null) {
                        if (shareTrack.length() > 0) {
                            shareTrack = shareTrack + " ";
                        }
                        shareTrack = shareTrack + currentTrack.uri;
                    }
                }
                // With nothing else to share, the activity name fills the listening_to text.
                if (shareTrack.length() == 0) {
                    shareTrack = getString(R.string.listening_to, AnalyticsUtils.getActivityName(this, this.analyticsId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTrack);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent only with a bound service, but the item counts as handled
                    // either way.
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // State is saved on every pause, so an activity killed in the background still reopens at
        // the same row.
        saveScrollAndState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, line and text become GONE when their value is empty, and
            // VISIBLE otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text instead of an empty
                    // line.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is shown; scrollTo is
                        // posted so it runs after this prepare pass, once the new text has been
                        // applied to the view.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast_1590134303_549b1f8990.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup that fits the track: a stream task for live streams, an asset task
            // for bundled files, and an HTTP task for the rest; each listener hands its result
            // back to this activity.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // For a live stream, metadata is fetched only when item.uri differs from
                // lastBadUrl. Otherwise the info is shown at once with empty metadata.
                if (item.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask.DownloadListener streamListener = new Podcast_1590134303_549b1f8990_StreamInfoDownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingTrackItem = item;
                InfoListener fileListener = new Podcast_1590134303_549b1f8990_TrackInfoLoadListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = this.playlist.folder;
                        // The asset path joins the playlist folder and uri when the folder is
                        // non-empty, e.g. folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3";
                        // otherwise the uri is used alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Podcast_1590134303_549b1f8990_ShowTrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets are looked up over HTTP by uri.
                HttpInfoTask httpTask = new HttpInfoTask(fileListener);
                this.metadataTask = httpTask;
                httpTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed through a post, so the removal
            // runs after this prepare call returns; a toast tells the lookup failed.
            if (this.handler != null) {
                this.handler.post(new Podcast_1590134303_549b1f8990_TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and the playlist
        // has a current row, the same test onOptionsItemSelected uses before acting.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if (!(this.playlist == null || this.audioService == null)) {
                boolean thisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();
                if (thisPlaylist && currentTrack != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type set by requestRingtone; a grant sets the matching sound for
        // the pending row, a denial does nothing, and the pending request is cleared in every
        // case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status re-runs the
        // expand and a SAVED status reloads the file if it is under a day old; any other status
        // leaves the playlist as it is.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast_1590134303_549b1f8990_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The track is saved only while a lookup runs, so onCreate sees a pending lookup only if
        // one was really in progress.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise no key is
        // written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // These keys must match the ones read in onCreate, or the restored values silently fall
        // back to their defaults.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getPlayMode(this);
        // The requested flag keeps a second onStart from binding again while the first bind is
        // still on its way.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent bindIntent = new Intent("com.soldedex.andapps21.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            // The cache service is started with the START action and bound with BIND_IMPORTANT,
            // which asks Android to treat it with the same priority as this foreground screen.
            Intent startIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after unbind.
            startService(startIntent);
            bindService(startIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.switchCurrentFile("audio_cache.dat");
            this.audioCacheService.preloadCache("Podcast_1590134303_549b1f8990_cache.dat");
        }
        // Each receiver is registered only if its field is null, so repeated starts do not
        // register a receiver twice; onStop unregisters and nulls each one.
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheIntentFilter);
            }
        }
        if (this.audioReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioIntentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistIntentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding it, so
        // two writes of the JSON file do not overlap.
        if (this.playlistExpandable && !Podcast_1590134303_549b1f8990_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }
        // The save request is made while audioCacheService still refers to the bound service; it
        // is nulled only after the unbind below.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next use looks them up again from the current
        // layout.
        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        // A vibrant color of -1 leaves the previous toolbar color in place.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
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
     * Reacts to the playlist manager: a loaded or expanded playlist replaces this.playlist and is
     * passed to the service and the list, a failed load starts an expand, and an expand error
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // replaceAudioList is worked out before this.playlist is replaced, so sameAs compares
                // the service's playlist with the playlist this activity showed before the load.
                // Moving this line below the assignment would compare against the new playlist
                // instead.
                boolean replaceAudioList = Podcast_1590134303_549b1f8990.this.audioService != null && (Podcast_1590134303_549b1f8990.this.audioService.getPlaylist() == null || Podcast_1590134303_549b1f8990.this.audioService.getPlaylist().isSamePlaylist(Podcast_1590134303_549b1f8990.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1590134303_549b1f8990.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast_1590134303_549b1f8990_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1590134303_549b1f8990.this.playlist = loadedPlaylist;
                    // Every load resets repeat to OFF and takes the shuffle mode from
                    // getShuffleMode, regardless of what the playlist file or the REPEAT_MODE
                    // preference holds.
                    Podcast_1590134303_549b1f8990.this.playlist.repeatMode = repeatMode;
                    Podcast_1590134303_549b1f8990.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1590134303_549b1f8990.this.syncServicePlaylist(Podcast_1590134303_549b1f8990.this.playlist);
                    Podcast_1590134303_549b1f8990.this.updateList();
                    // Writes the adopted playlist back to the same JSON file after its modes were
                    // reset.
                    Podcast_1590134303_549b1f8990.this.savePlaylist();
                    // When the service had no playlist or the one this screen showed before, it
                    // receives the new one here, even if syncServicePlaylist returned early.
                    if (replaceAudioList) {
                        Podcast_1590134303_549b1f8990.this.audioService.setPlaylist(Podcast_1590134303_549b1f8990.this.playlist);
                        Podcast_1590134303_549b1f8990.this.audioService.playerType = 2;
                    }
                    Podcast_1590134303_549b1f8990.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1590134303_549b1f8990.this.expandPlaylist();
            } else if ("com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceAudioList = Podcast_1590134303_549b1f8990.this.audioService != null && (Podcast_1590134303_549b1f8990.this.audioService.getPlaylist() == null || Podcast_1590134303_549b1f8990.this.audioService.getPlaylist().isSamePlaylist(Podcast_1590134303_549b1f8990.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1590134303_549b1f8990.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast_1590134303_549b1f8990_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast_1590134303_549b1f8990.this.playlist = loadedPlaylist;
                    Podcast_1590134303_549b1f8990.this.playlist.repeatMode = repeatMode;
                    Podcast_1590134303_549b1f8990.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1590134303_549b1f8990.this.syncServicePlaylist(Podcast_1590134303_549b1f8990.this.playlist);
                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    Podcast_1590134303_549b1f8990.this.updateList();
                    if (replaceAudioList) {
                        Podcast_1590134303_549b1f8990.this.audioService.setPlaylist(Podcast_1590134303_549b1f8990.this.playlist);
                        Podcast_1590134303_549b1f8990.this.audioService.playerType = 2;
                    }
                    Podcast_1590134303_549b1f8990.this.supportInvalidateOptionsMenu();
                }
                // Progress is hidden even if the manager offered no playlist.
                Podcast_1590134303_549b1f8990.this.hideRefreshProgress();
            } else if (!"com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.soldedex.andapps21.Podcast_1590134303_549b1f8990.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status string must be a PlaylistStatus name, since valueOf throws for
                    // any other string; only ERROR_EXPANDING leads to any action.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Podcast_1590134303_549b1f8990.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the rows, a deletion of a track in
     * this playlist shows a toast, a reload of either cache file restarts the sync, and errors
     * with a message show it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1590134303_549b1f8990.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast_1590134303_549b1f8990.this.playlist != null) {
                    Podcast_1590134303_549b1f8990.this.playlist.indexOfUri(uri);
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast_1590134303_549b1f8990.this.playlist != null && Podcast_1590134303_549b1f8990.this.playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast_1590134303_549b1f8990.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                // Only the shared cache file and this screen's own cache file trigger a resync;
                // loads of other cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1590134303_549b1f8990_cache.dat"))) {
                    if (Podcast_1590134303_549b1f8990.this.cacheSyncTask != null) {
                        Podcast_1590134303_549b1f8990.this.cacheSyncTask.cancel(true);
                    }
                    Podcast_1590134303_549b1f8990.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast_1590134303_549b1f8990.this.cacheSyncTask != null) {
                        Podcast_1590134303_549b1f8990.this.cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = Podcast_1590134303_549b1f8990.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action) && "com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast_1590134303_549b1f8990.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist; within it,
     * state changes redraw rows, position changes move the seek bar, and errors become the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast_1590134303_549b1f8990.this.isPlayingCurrentPlaylist()) {
                if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                    intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = Podcast_1590134303_549b1f8990.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Podcast_1590134303_549b1f8990.this.seekBar != null) {
                        // The position comes from the broadcast itself rather than a service call,
                        // defaulting to 0 when the extra is absent.
                        int position = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                        Podcast_1590134303_549b1f8990.this.seekBar.setProgress(position);
                        if (Podcast_1590134303_549b1f8990.this.currentTimeText == null) {
                            Podcast_1590134303_549b1f8990.this.currentTimeText = Podcast_1590134303_549b1f8990.this.findViewById(R.id.time_current);
                        }
                        if (Podcast_1590134303_549b1f8990.this.currentTimeText != null) {
                            Podcast_1590134303_549b1f8990.this.currentTimeText.setText(TimeFormatter.formatMilliseconds(position));
                        }
                    }
                } else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    return;
                } else if (!"com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action) && "com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Podcast_1590134303_549b1f8990.this.setStatusText(message);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Fields are copied into locals at the start, because this runs on a background thread
            // while the main thread can replace them.
            Playlist currentPlaylist = Podcast_1590134303_549b1f8990.this.playlist;
            AudioCacheService cacheService = Podcast_1590134303_549b1f8990.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean downloadAllowed = StorageUtils.isStorageWritable();
                if (Podcast_1590134303_549b1f8990.this.audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(Podcast_1590134303_549b1f8990.this.audioService.getPlaylist());
                    // With the service on another playlist, the playing item is AudioItem.empty(),
                    // so no row of this playlist matches it.
                    AudioItem playingItem = samePlaylist ? Podcast_1590134303_549b1f8990.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled for each item, so a cancel(true) from the main
                    // thread stops it at the next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameItem(playingItem);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A retained entry loses its retained flag when
                                // StorageUtils.isStorageAvailable() is false or its file is missing
                                // from the cache folder.
                                if (cacheItem.retained) {
                                    if (!(storageAvailable && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setItemRetained(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemRetained(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With writable storage, a queued remote track that is not a live
                                // stream gets its download started; a PLAYING or STREAMING entry
                                // for a row that is not the one playing becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.isLiveStream()) {
                                        cacheService.downloadAudio(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other player
                            // state the row is left as it is.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheStatus newStatus;
                                if (Podcast_1590134303_549b1f8990.this.audioService.isPlaying()) {
                                    if (Podcast_1590134303_549b1f8990.this.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!Podcast_1590134303_549b1f8990.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the retained and downloaded reconciliation
                    // runs; entries needing no change skip the changed flag through continue.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.retained) {
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemRetained(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setItemRetained(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Podcast_1590134303_549b1f8990.this.playlist != null) {
                AudioCacheService service = Podcast_1590134303_549b1f8990.this.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only when the task finished uncancelled and changed at least one
            // cache entry.
            if (!isCancelled() && changed && Podcast_1590134303_549b1f8990.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1590134303_549b1f8990.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
}
