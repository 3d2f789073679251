/*
 * Runs one podcast episode list screen. It builds the list from resource arrays, or asks a
 * playlist manager service to load, expand and save it as JSON. It binds an audio playback service
 * and an audio cache service, and lets the user play, download, stream, rewind, delete, share and
 * set tracks as ringtones from a context menu. onStart binds both services and registers four
 * local broadcast receivers, and onStop undoes all of this. The manager's PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED broadcasts install the list, hand it to the playback service and redraw the
 * adapter. The playlist, audioService and cacheService fields are shared by the service
 * connections, the receivers and the background CacheSyncTask, and each user path checks them for
 * null first.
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

public class Podcast_1590134063_0e0a4c27cb
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.EpisodeClickListener,
PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it holds for every instance of this screen. While false, onCreateContextMenu adds
     * neither the download-and-play item (group 11) nor the download item (group 12).
     */
    private static boolean downloadMenuEnabled;
    /**
     * Shared helper that isParentReachable asks whether up navigation may go to a parent screen.
     */
    private static AndromoActivity.ParentChecker navHelper;
    /**
     * Set only when the playback service connects and cleared in onDestroy. Nearly every path
     * checks it for null because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the cache connection's onServiceConnected until it disconnects or onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * Set in onStart when the cache service is started and bound, before the connection arrives.
     * It stops onStart from binding twice and tells onStop that an unbind is owed even if no
     * connection ever came.
     */
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * At most one sync runs at a time. Each place that starts one first cancels the previous task,
     * so only the newest task redraws the list.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's text. It is saved in the bundle so a rotated
     * dialog reopens at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata the progress dialog (id 3) is fetching. It is saved in the bundle, so
     * after a restart onCreate knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task. The progress dialog's cancel and onDestroy call cancel(true) on it.
     * showTrackInfo and clearTrackInfoLookup drop it once results arrive.
     */
    MetadataTask trackInfoTask;
    /**
     * Written by metadata handlers and read by isNewUrl; volatile makes each write visible to
     * other threads.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource track types call for expansion by the playlist manager. The list then
     * comes from broadcasts, not from a direct build. It also decides whether onStop saves the
     * list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu. It stays null when the menu is not built yet or
     * the item was removed, so the spinner helpers check it first.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu calls
     * showRefreshSpinner again once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the list is
     * expandable and survives rotation in the bundle.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) is open. onPrepareDialog fills the dialog only when
     * this is set, and its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private int toolbarColor;
    private String statusText;
    int activityId;
    /**
     * Group code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request that
     * waits on a permission or settings result. -1 in either field means nothing is pending.
     */
    private int pendingPermissionGroup;
    private int pendingPermissionTrack;
    /**
     * Starts as STREAM and is replaced from the podcast preferences in each onStart.
     */
    private PlayMode playMode;
    /**
     * One Toast is reused by setRepeatMode, so repeated taps replace the text instead of stacking
     * new toasts.
     */
    private Toast toast;
    private int unusedSentinel;
    private int unusedSentinelTwo;
    /**
     * audioBound is set by the connection callback. audioBindRequested is set as soon as
     * bindService is called, so onStart does not bind twice while the connection is pending.
     * onStop unbinds if either flag is set.
     */
    private boolean audioBound;
    private boolean audioBindRequested;
    /**
     * These three flags gate context menu groups 1, 2 and 3. While a flag is false, its group is
     * ignored in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * Gates the share item (group 4) in the context menu and its handling. shareVisible separately
     * decides whether the toolbar share action stays in the options menu.
     */
    private boolean shareEnabled;
    private boolean shareVisible;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. The dialog
     * work posted from metadata callbacks runs there.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, by the
     * service connection or refreshAdapter, and then reset to -1 whether or not playback started.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each tick flips blinkVisible and shows or hides the current-time label, which makes it
     * blink.
     */
    private BlinkTimer blinker;
    /**
     * Refreshes the seek bar and time label from the service's position. It reposts itself every
     * 1000 ms while the service is playing.
     */
    private Runnable progressUpdater;

    static {
        downloadMenuEnabled = true;
        navHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * All binding callbacks and runnables are created here, as inner instances bound to this
     * activity, so they can read and change its fields directly.
     */
    public Podcast_1590134063_0e0a4c27cb() {
        // For activityId, pendingPermissionGroup, pendingPermissionTrack, displayRotation and
        // autoPlayTrack, -1 means not set.
        this.activityId = -1;
        this.pendingPermissionGroup = -1;
        this.pendingPermissionTrack = -1;
        // Default until onStart reads the user's play mode from the podcast preferences.
        this.playMode = PlayMode.STREAM;
        this.toast = null;
        this.unusedSentinel = -536870913;
        this.unusedSentinelTwo = -536870913;
        this.audioBound = false;
        this.audioBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // When the playback service connects, its playlist is reconciled with this screen's list:
        // an empty service list receives ours, and a matching service list replaces ours. A cache
        // sync then restarts and any pending auto play runs.
        this.audioConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The null check below allows for serviceReference.get() returning nothing, in which
                // case no playlist is handed over on this connection.
                Podcast_1590134063_0e0a4c27cb.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
                // Only runs when this screen already has a list and the binder yielded a service.
                // A service holding a different non-empty list keeps it, and this screen's list
                // stays separate.
                Podcast_1590134063_0e0a4c27cb.this.audioBound = true;
                if (Podcast_1590134063_0e0a4c27cb.this.playlist != null && Podcast_1590134063_0e0a4c27cb.this.audioService != null) {
                    Playlist servicePlaylist = Podcast_1590134063_0e0a4c27cb.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Podcast_1590134063_0e0a4c27cb.this.audioService.setPlaylist(Podcast_1590134063_0e0a4c27cb.this.playlist);
                        Podcast_1590134063_0e0a4c27cb.this.audioService.playerType = 2;
                        Podcast_1590134063_0e0a4c27cb.this.audioService.setActive(true);
                    } else if (Podcast_1590134063_0e0a4c27cb.this.playlist.isSamePlaylist(servicePlaylist)) {
                        // The service's instance is adopted so the screen and the service share
                        // one object. Its current index and playback state then show in the list
                        // without copying.
                        Podcast_1590134063_0e0a4c27cb.this.playlist = servicePlaylist;
                        Podcast_1590134063_0e0a4c27cb.this.audioService.playerType = 2;
                        Podcast_1590134063_0e0a4c27cb.this.audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast_1590134063_0e0a4c27cb.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // The sync is restarted so the new run sees the bound service and can mark the
                    // current item PLAYING, STREAMING or PAUSED.
                    if (Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask != null) {
                        Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask.cancel(true);
                    }
                    Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask = Podcast_1590134063_0e0a4c27cb.this.new CacheSyncTask();
                    if (Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask != null) {
                        Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask.execute(new Void[0]);
                    }
                    // Auto play fires only if the service is stopped, or paused on a different
                    // list (&& binds before ||). Example: autoPlayTrack 2 with the service stopped
                    // calls playTrackAt(2). With the service playing, nothing plays, but
                    // autoPlayTrack still becomes -1.
                    if (Podcast_1590134063_0e0a4c27cb.this.autoPlayTrack >= 0) {
                        if (Podcast_1590134063_0e0a4c27cb.this.audioService.isStopped() || Podcast_1590134063_0e0a4c27cb.this.audioService.isPaused() && !Podcast_1590134063_0e0a4c27cb.this.playlist.isSamePlaylist(Podcast_1590134063_0e0a4c27cb.this.audioService.getPlaylist())) {
                            Podcast_1590134063_0e0a4c27cb.this.playTrackAt(Podcast_1590134063_0e0a4c27cb.this.autoPlayTrack);
                        }
                        Podcast_1590134063_0e0a4c27cb.this.autoPlayTrack = -1;
                        Podcast_1590134063_0e0a4c27cb.this.pendingAutoPlay = false;
                    } else if (Podcast_1590134063_0e0a4c27cb.this.pendingAutoPlay) {
                        Podcast_1590134063_0e0a4c27cb.this.playTrackAt(0);
                        Podcast_1590134063_0e0a4c27cb.this.pendingAutoPlay = false;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track
                // now that the service is known.
                Podcast_1590134063_0e0a4c27cb.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Podcast_1590134063_0e0a4c27cb.this.audioBound = false;
            }
        };
        // When the cache service connects, it switches to the shared cache file, preloads this
        // screen's own cache file, gives the adapter the cache for download state, and restarts
        // the sync. Disconnection clears the adapter's cache view.
        this.cacheConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Podcast_1590134063_0e0a4c27cb.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
                Podcast_1590134063_0e0a4c27cb.this.cacheBound = true;
                // Same two calls as in onStart when the service is already bound. The shared file
                // is made current, and then this screen's file is preloaded.
                Podcast_1590134063_0e0a4c27cb.this.cacheService.switchCurrentFile("audio_cache.dat");
                Podcast_1590134063_0e0a4c27cb.this.cacheService.preloadCache("Podcast_1590134063_0e0a4c27cb_cache.dat");
                // Reactivates the playback service only when it already holds this screen's list.
                if (Podcast_1590134063_0e0a4c27cb.this.audioService != null && Podcast_1590134063_0e0a4c27cb.this.playlist != null && Podcast_1590134063_0e0a4c27cb.this.playlist.isSamePlaylist(Podcast_1590134063_0e0a4c27cb.this.audioService.getPlaylist())) {
                    Podcast_1590134063_0e0a4c27cb.this.audioService.setActive(true);
                }
                // The adapter reads per-track download state from the cache service itself.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast_1590134063_0e0a4c27cb.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCacheSnapshot(Podcast_1590134063_0e0a4c27cb.this.cacheService);
                }
                if (Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask != null) {
                    Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask.cancel(true);
                }
                Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask = Podcast_1590134063_0e0a4c27cb.this.new CacheSyncTask();
                if (Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask != null) {
                    Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask.execute(new Void[0]);
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Clearing the adapter's cache reference stops rows from querying a service that
                // is gone.
                Podcast_1590134063_0e0a4c27cb.this.cacheBound = false;
                Podcast_1590134063_0e0a4c27cb.this.cacheSnapshot = null;
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)Podcast_1590134063_0e0a4c27cb.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCacheSnapshot(null);
                }
            }
        };
        // BlinkTimer runs this each tick. Because blinkVisible is read before it is flipped, the
        // label alternates between visible and invisible on successive ticks.
        this.blinker = new BlinkTimer(new Runnable(){

            @Override
            public final void run() {
                if (Podcast_1590134063_0e0a4c27cb.this.timeCurrentView != null) {
                    // A null label, before the layout has one, makes the tick do nothing,
                    // including the flip.
                    Podcast_1590134063_0e0a4c27cb.this.timeCurrentView.setVisibility(Podcast_1590134063_0e0a4c27cb.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Podcast_1590134063_0e0a4c27cb.this.blinkVisible = !Podcast_1590134063_0e0a4c27cb.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable(){

            @Override
            public final void run() {
                // Without a service or seek bar the loop stops here and does not repost, so
                // progress updates end until something posts the runnable again.
                if (Podcast_1590134063_0e0a4c27cb.this.audioService == null) return;
                if (Podcast_1590134063_0e0a4c27cb.this.seekBar == null) {
                    return;
                }
                int position = Podcast_1590134063_0e0a4c27cb.this.audioService.getPosition();
                // getPosition returns -1 when there is no position. The bar is still set to that
                // value and the label reads "0:00".
                if (position != -1) {
                    Podcast_1590134063_0e0a4c27cb.this.seekBar.setProgress(position);
                    if (Podcast_1590134063_0e0a4c27cb.this.timeCurrentView == null) {
                        Podcast_1590134063_0e0a4c27cb.this.timeCurrentView = (TextView)Podcast_1590134063_0e0a4c27cb.this.findViewById(com.soldedex.andapps21.R.id.time_current);
                    }
                    if (Podcast_1590134063_0e0a4c27cb.this.timeCurrentView != null) {
                        Podcast_1590134063_0e0a4c27cb.this.timeCurrentView.setText(TimeFormatter.formatMilliseconds(position));
                    }
                } else {
                    // Same lazy lookup of the time label as in the branch above, for the
                    // no-position case.
                    Podcast_1590134063_0e0a4c27cb.this.seekBar.setProgress(position);
                    if (Podcast_1590134063_0e0a4c27cb.this.timeCurrentView == null) {
                        Podcast_1590134063_0e0a4c27cb.this.timeCurrentView = (TextView)Podcast_1590134063_0e0a4c27cb.this.findViewById(com.soldedex.andapps21.R.id.time_current);
                    }
                    if (Podcast_1590134063_0e0a4c27cb.this.timeCurrentView != null) {
                        Podcast_1590134063_0e0a4c27cb.this.timeCurrentView.setText("0:00");
                    }
                }
                // The loop keeps going only while playing. A pause or stop ends it after this last
                // update, and the seek bar's own post queue drives the 1000 ms delay.
                if (!Podcast_1590134063_0e0a4c27cb.this.audioService.isPlaying()) return;
                Podcast_1590134063_0e0a4c27cb.this.seekBar.postDelayed(Podcast_1590134063_0e0a4c27cb.this.progressUpdater, 1000L);
            }
        };
    }

    /**
     * requestCode must differ from call to call. PendingIntent matching ignores extras, so two
     * play intents for different tracks under the same code would resolve to one PendingIntent,
     * and with flags 0 the first one's track index would be the one sent.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, Podcast_1590134063_0e0a4c27cb.createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for the playback service. It carries the track index, player type 2
     * (the value used for this screen throughout), the playlist id when there is a list, the
     * manager's prefix, a non-empty title, and a PendingIntent that loads the saved JSON list.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);
        }
        // The prefix and the load PendingIntent let the playback service rebuild this list through
        // the playlist manager when it is started from the pending intent alone.
        intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1590134063_0e0a4c27cb_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.soldedex.andapps21.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1590134063_0e0a4c27cb_PlaylistManager.createLoadIntent(context, "Podcast_1590134063_0e0a4c27cb_playlist.json");
        // The load PendingIntent takes its request code from IdGenerator.nextId() and flags 0. The
        // PLAY PendingIntent's request code comes from the caller.
        intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text: the title, then in parentheses whichever of artist, album and
     * formatted date exist, then the uri, all passed through the listening_to template. Example:
     * title "Ep 1", artist "Artist", no album and a year give "Ep 1 (Artist, <date>) <uri>"; with
     * only an album, "Ep 1 (Album) <uri>". Without a title only the uri is used, and with neither
     * the result is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Example with artist, album and year: "Ep 1 (Artist, Album, <date>)". The
                    // artist always comes first and each later part is joined with ", ".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a single space separates it from the
                // uri.
                description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        // An empty result is returned as is, so callers can spot it and use their own fallback
        // text.
        return description.length() > 0 ? this.getString(com.soldedex.andapps21.R.string.listening_to, description) : description;
    }

    /**
     * Stores the pending request before anything else so the permission and settings callbacks
     * know which track and type to finish. Group codes 1, 2 and 3 map to the RingtoneManager types
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; the group is also the permission request
     * code, so the same mapping is repeated in onRequestPermissionsResult and must stay identical.
     */
    private void requestStorageThenSetRingtone(final int group, final int trackIndex) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the permission is requested only after the user confirms in
            // the dialog. The positive button asks; the negative button, any other choice or
            // a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionRationale(this.getString(com.soldedex.andapps21.R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                Podcast_1590134063_0e0a4c27cb.this.pendingPermissionGroup = -1;
                                Podcast_1590134063_0e0a4c27cb.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Podcast_1590134063_0e0a4c27cb.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast_1590134063_0e0a4c27cb.this.pendingPermissionGroup);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: 
                        }
                        Podcast_1590134063_0e0a4c27cb.this.pendingPermissionGroup = -1;
                        Podcast_1590134063_0e0a4c27cb.this.pendingPermissionTrack = -1;
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1590134063_0e0a4c27cb.this.pendingPermissionGroup = -1;
                        Podcast_1590134063_0e0a4c27cb.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // The permission is already held, so the ringtone is set at once. Group codes outside
            // 1 to 3 do nothing.
            switch (group) {
                default: {
                    break;
                }
                case 1: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            // The pending request has been served, so it is cleared to keep later permission
            // results from acting on it.
            this.pendingPermissionGroup = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list. maxAgeMillis is a maximum age in
     * milliseconds, for example 86400000 for 24 hours. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.action.LOAD", null, this, Podcast_1590134063_0e0a4c27cb_PlaylistManager.class);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1590134063_0e0a4c27cb_playlist.json");
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // startService rather than binding, so the load runs whether or not the manager is bound
        // to anything.
        this.startService(intent);
    }

    /**
     * Called when a metadata lookup ends, with the stream data or StreamMetadata.empty(). It fills
     * the track info fields and swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            // The dialog work is posted to the handler and runs on its thread, not in the caller's
            // frame.
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    String shoutcastText;
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so only one is on screen.
                    Podcast_1590134063_0e0a4c27cb.this.removeDialog(3);
                    // Comparing by reference to StreamMetadata.empty() treats that shared instance
                    // as "no stream data".
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, a blank line and
                        // the song. Example: "Radio" and "Song" give "Radio", an empty line, then
                        // "Song". Without one, only the item title is used.
                        Podcast_1590134063_0e0a4c27cb.this.trackInfoTitle = streamMetadata.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + streamMetadata.getSongTitle() : audioItem.title;
                        // A non-zero streamStatus picks the online text. The status block then
                        // lists current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, one per line.
                        shoutcastText = Podcast_1590134063_0e0a4c27cb.this.getString(streamMetadata.streamStatus != 0 ? com.soldedex.andapps21.R.string.metadata_status_online : com.soldedex.andapps21.R.string.metadata_status_offline)
                                + lineSeparator + Podcast_1590134063_0e0a4c27cb.this.getString(com.soldedex.andapps21.R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)
                                + lineSeparator + Podcast_1590134063_0e0a4c27cb.this.getString(com.soldedex.andapps21.R.string.metadata_peak_listeners, streamMetadata.peakListeners)
                                + lineSeparator + Podcast_1590134063_0e0a4c27cb.this.getString(com.soldedex.andapps21.R.string.metadata_max_listeners, streamMetadata.maxListeners)
                                + lineSeparator + Podcast_1590134063_0e0a4c27cb.this.getString(com.soldedex.andapps21.R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        Podcast_1590134063_0e0a4c27cb.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    Podcast_1590134063_0e0a4c27cb.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are set to empty so onPrepareDialog hides those rows
                    // for this path.
                    Podcast_1590134063_0e0a4c27cb.this.trackInfoArtist = "";
                    Podcast_1590134063_0e0a4c27cb.this.trackInfoAlbum = "";
                    Podcast_1590134063_0e0a4c27cb.this.trackInfoYear = "";
                    Podcast_1590134063_0e0a4c27cb.this.trackInfoDescription = audioItem.description;
                    Podcast_1590134063_0e0a4c27cb.this.trackInfoScrollY = 0;
                    Podcast_1590134063_0e0a4c27cb.this.showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies the fields above into
                    // the dialog's views.
                    Podcast_1590134063_0e0a4c27cb.this.showDialog(2);
                    Podcast_1590134063_0e0a4c27cb.this.isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the list, then stores its enum name as
     * REPEAT_MODE in a private preferences file. A non-empty message is shown in the shared toast.
     * A null or empty message shows nothing, as the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // The file name differs from the activity's own preferences, which restoreScrollPosition
        // and saveListState use.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and afterwards only has its text replaced.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Called when the progress dialog goes: the lookup is over, so its task and item are dropped.
     */
    void clearTrackInfoLookup() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Newly filled track info is shown from its top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * A track info dialog still open from an earlier lookup goes, so showDialog(2) builds it with
     * the new fields.
     */
    void removeTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A cache entry counts as present only when the service can map its name to a local path and
     * that file exists. Null or empty names return false without touching the disk.
     */
    private boolean isCachedFile(AudioCacheService cacheService, String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * Any non-null url except lastBadUrl counts as new. While lastBadUrl is null, every non-null
     * url does.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * Second step of the ringtone flow when the system write-settings grant is missing. It stores
     * the request and explains why, and on OK opens the system screen with request code 50.
     * onActivityResult then continues with the storage step.
     */
    private void requestWriteSettingsThenSet(final int group, final int trackIndex) {
        this.pendingPermissionGroup = group;
        this.pendingPermissionTrack = trackIndex;
        this.showPermissionRationale(this.getString(com.soldedex.andapps21.R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Podcast_1590134063_0e0a4c27cb.this.pendingPermissionGroup = -1;
                        Podcast_1590134063_0e0a4c27cb.this.pendingPermissionTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package: data URI makes the settings screen open for this
                        // application's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soldedex.andapps21"));
                        // 50 is the code onActivityResult checks to resume the pending request.
                        Podcast_1590134063_0e0a4c27cb.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: 
                }
                Podcast_1590134063_0e0a4c27cb.this.pendingPermissionGroup = -1;
                Podcast_1590134063_0e0a4c27cb.this.pendingPermissionTrack = -1;
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast_1590134063_0e0a4c27cb.this.pendingPermissionGroup = -1;
                Podcast_1590134063_0e0a4c27cb.this.pendingPermissionTrack = -1;
            }
        });
    }

    /* Hands a freshly loaded playlist to the audio service, keeping the service's current track if it plays the same list. */
    private void attachToService(Playlist playlist) {
        // A null service or list leaves the service untouched.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is not the same instance as this screen's, it must at
                // least be the same playlist. Otherwise the method returns and the service keeps
                // its other list.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is kept if its item still matches the item being played.
                    // Otherwise that item is looked up in the new list, first by item and then by
                    // uri. Example: the service plays X at index 3 and the new list has X at 5, so
                    // the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that fails gives -1, which isValidIndex rejects, so the new list
                    // keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The play state is copied so the list shows Playing, Paused or Stopped as the
                // service sees it.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service had no list or had this same playlist, so the service then
            // plays the new instance.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it after rotation. The
     * view is looked up lazily because onStop and playTrackAt clear the cached reference.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(com.soldedex.andapps21.R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Plays a track by index. It marks the index current, hands the list to the service, and sends
     * a PLAY intent with SEEK_TO when the cache service reports a stored position. If the service
     * is not bound yet, it binds with the same intent.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter or a service nothing is played,
        // though the list's current index has already changed.
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            // The action and class come from the bound service, so the intent reaches the same
            // service type.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
            if (this.cacheService != null) {
                // Values of 0 or more from the cache service are sent as the start position.
                // Negative values start playback from the beginning.
                int position = this.cacheService.getCacheIndex(audioItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", position);
                }
            }
            this.startService(intent);
            // Cleared so the next setStatusText looks the title view up again.
            this.titleView = null;
            // Binding with the PLAY intent itself, and setting audioBindRequested first, keeps
            // onStart from binding a second time.
            if (!this.audioBound) {
                this.audioBindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks run in this order: mounted storage, a list, a valid non-null item, not a live stream,
     * and, for TYPE_RINGTONE, a phone-capable device. Each failure shows a toast and stops. The
     * ringtone service receives the item, the list's folder and the type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Podcast_1590134063_0e0a4c27cb.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.soldedex.andapps21.R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.soldedex.andapps21.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the list's folder for resolving a
                        // relative uri, and the RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.soldedex.andapps21.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.soldedex.andapps21.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.soldedex.andapps21.R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException. That includes group code 3, which must already have been mapped to
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        int nameId;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = com.soldedex.andapps21.R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = com.soldedex.andapps21.R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = com.soldedex.andapps21.R.string.ringtone;
            }
        }
        return this.getString(nameId);
    }

    /**
     * Gives "podcast_event", the lower-cased activity type with "_event" added.
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to expand the list again from the four resource arrays and save it
     * afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast_1590134063_0e0a4c27cb_PlaylistManager.class);
        // The builder gets no tracks here. The empty list only carries the id, type, order, repeat
        // mode and item class that the manager expands into.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast_1590134063_0e0a4c27cb/podcast_playlist_11";
        playlistBuilder.playlistType = Playlist.PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = this.getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb_Episode";
        // Must be set before startService, because the EXPAND intent carries only resource ids and
        // the file name, not the list.
        Podcast_1590134063_0e0a4c27cb_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID", com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_files);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID", com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_titles);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_descriptions);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_types);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1590134063_0e0a4c27cb_playlist.json");
        // With this flag the expanded list is written to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the spinner, or records it as pending when the refresh item does not exist yet.
        this.showRefreshSpinner();
    }

    /**
     * Creates the list adapter the first time and otherwise swaps in the current list and cache.
     * It then restores the saved scroll position and runs any pending auto play under the same
     * rules as the service connection.
     */
    private void refreshAdapter() {
        boolean samePlaylist = false;
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is given this activity as its episode-click and context-menu listener.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, com.soldedex.andapps21.R.layout.podcast_list_row_podcast_1590134063_0e0a4c27cb));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.cacheService != null) {
                    playlistAdapter.setCacheSnapshot(this.cacheService);
                }
            }
        }
        // The scroll is restored on every refresh, so a reload keeps the row the user last saw at
        // the top.
        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // Auto play needs both the list and the service. Without them the request stays
            // pending until the service connects.
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrackAt(this.autoPlayTrack);
                } else if (this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // Reset after one attempt, whether or not the track played.
                this.autoPlayTrack = -1;
            } else if (this.pendingAutoPlay) {
                // Same rule for the first track: play it only when the service is stopped, or
                // paused on another list.
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrackAt(0);
                } else if (this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            } else {
                // With no request pending there is nothing to clear.
                return;
            }
            this.pendingAutoPlay = false;
        }
    }

    private Playlist.ShuffleMode getPlayOrder() {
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

    /**
     * Reads "listIndex" from the activity's private preferences, default 0 (the top of the list).
     * Without a layout manager nothing scrolls.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager == null) return;
            this.layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, and also the list's play state name and current index
     * under "playerState" and "currentTrack". It returns early without a layout manager.
     */
    private void saveListState() {
        if (this.layoutManager == null) {
            return;
        }
        // NO_POSITION means no row is fully visible; it is stored as 0 so a restore scrolls to the top.
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        // Uses getPreferences, the activity's own file, not the file setRepeatMode writes to.
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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

    /**
     * True only when the service is bound and holds the same playlist as this screen. Transport
     * buttons and service broadcasts are routed on this test.
     */
    private boolean serviceHoldsThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as phone-capable; only a reported PHONE_TYPE_NONE
        // counts as no telephony.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checked first in setRingtone. Anything other than MEDIA_MOUNTED, including read-only media,
     * counts as unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item the request is
     * remembered in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.progressPending = pending;
    }

    /**
     * Collapses the spinner and clears any pending request, so a menu built later does not show it
     * again.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Writes the current list to the JSON file through the manager, which reads it from its static
     * current-list slot set just before the intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.action.SAVE", null, this, Podcast_1590134063_0e0a4c27cb_PlaylistManager.class);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", "Podcast_1590134063_0e0a4c27cb_playlist.json");
        // Must come before startService because the SAVE intent carries only the file name.
        Podcast_1590134063_0e0a4c27cb_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Opens the episode screen for a row. A negative index is ignored.
     */
    @Override
    public final void onEpisodeClick(int index) {
        if (index < 0) {
            return;
        }
        // CLEAR_TOP brings an existing episode screen forward instead of stacking another copy.
        Intent intent = new Intent(this, Podcast_1590134063_0e0a4c27cb_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast_1590134063_0e0a4c27cb_PlaylistManager.setCurrentPlaylist(this.playlist);
        // The episode screen is started through the ad loader, so an interstitial may show first.
        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the per-track menu. The group id says what an item does (4 share, 11 download and
     * play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19
     * delete), and the item id is the track index. Invalid indices get no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(com.soldedex.andapps21.R.string.audio_context_menu_title);
        }
        // All playback and download items need the cache service. Without it only the share item
        // can appear.
        if (this.cacheService != null) {
            boolean isCurrent;
            // Remote items that are not downloaded get download and stream choices. Local or
            // already downloaded items get play, pause, stop, rewind and delete.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !this.cacheService.hasLocalFile(audioItem.uri)) {
                if (downloadMenuEnabled) {
                    CacheItem.CacheStatus status;
                    // Download is offered only when the item is not queued, downloading,
                    // downloaded or playing.
                    boolean canDownload = this.cacheService != null && (status = this.cacheService.getItemStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        // A track that is streaming now can still be downloaded, but
                        // download-and-play is left out.
                        if (this.cacheService.getItemStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(11, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while the download is in progress.
                if (this.cacheService != null && this.cacheService.getItemStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(13, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status;
                // Stream is offered only when the item is not streaming, downloading, downloaded
                // or playing.
                boolean canStream = this.cacheService != null && (status = this.cacheService.getItemStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    contextMenu.add(14, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_stream);
                }
                // A track counts as current only when the service holds this playlist and the
                // list's current index is this track.
                isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                if (isCurrent && this.audioService.isPlaying()) {
                    contextMenu.add(16, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_pause);
                }
                if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    contextMenu.add(17, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_stop);
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_rewind);
                    }
                } else if (this.cacheService.getCacheIndex(audioItem.uri) > 0) {
                    contextMenu.add(18, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_rewind);
                }
            } else {
                // Here the state comes from the list's own playbackState. Example: the current
                // track paused gives Play and Stop, plus Rewind when the service position is above
                // 0.
                isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                AudioService.PlaybackState playbackState = this.playlist.playbackState;
                // Play is offered unless this exact track is playing now.
                if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                    contextMenu.add(15, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(16, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_stop);
                    }
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_rewind);
                    }
                } else if (this.cacheService.getCacheIndex(audioItem.uri) > 0) {
                    contextMenu.add(18, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_rewind);
                }
                // Delete is offered only for items with a downloaded local file.
                if (audioItem != null && this.cacheService.hasLocalFile(audioItem.uri)) {
                    contextMenu.add(19, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added after the cache check, so it also appears while the cache service is
        // unbound.
        if (this.shareEnabled) {
            contextMenu.add(4, trackIndex, 0, com.soldedex.andapps21.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.soldedex.andapps21.R.string.Podcast_1590134063_0e0a4c27cb_activity_title);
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
     * The parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.soldedex.andapps21.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent check is asked in the "material" mode.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a ringtone request after the write-settings screen (request code 50). If the grant
     * was given and both pending values are set, it goes on to the storage step. Otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes only reach the superclass below.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionGroup != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStorageThenSetRingtone(this.pendingPermissionGroup, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionGroup = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and indicator buttons. Play, pause and stop go to the service when bound. Previous
     * and next move inside the list locally when the service plays something else. The repeat
     * indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play sends the list's current index, or 0 without a list, after handing this list to the
        // service.
        if (viewId == com.soldedex.andapps21.R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                Podcast_1590134063_0e0a4c27cb.analyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (viewId == com.soldedex.andapps21.R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == com.soldedex.andapps21.R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (viewId == com.soldedex.andapps21.R.id.prev) {
            // When the service does not play this list, the step moves only the list's current
            // index and redraws the rows. No playback starts.
            if (this.serviceHoldsThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.soldedex.andapps21.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == com.soldedex.andapps21.R.id.next) {
            if (this.serviceHoldsThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.soldedex.andapps21.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == com.soldedex.andapps21.R.id.indicator_shuffle) {
            int messageId;
            if (this.getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                messageId = com.soldedex.andapps21.R.string.audio_shuffle_is_on;
            } else {
                messageId = com.soldedex.andapps21.R.string.audio_shuffle_is_off;
            }
            this.getString(messageId);
        } else if (viewId == com.soldedex.andapps21.R.id.indicator_repeat) {
            // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with its
            // toast. A missing list or repeat mode counts as OFF.
            switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                default: {
                    return;
                }
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.soldedex.andapps21.R.string.repeating_current_song));
                    return;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.soldedex.andapps21.R.string.repeating_all_songs));
                    return;
                }
                // ALL_TRACKS leaves the switch and falls through to the line below, which turns
                // repeat off.
                case ALL_TRACKS: 
            }
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.soldedex.andapps21.R.string.repeat_is_off));
        }
    }

    /**
     * Runs the context menu choices that onCreateContextMenu built. Handled groups return true.
     * Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are the track indices set by onCreateContextMenu; -1 goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group 6 (track info) shows the progress dialog. Its onPrepareDialog starts the metadata
        // fetch for trackInfoItem.
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    this.trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 check the write-settings grant first. If it is held, they go straight to
        // the storage step. Otherwise they open the settings step, which later leads to the
        // storage step.
        switch (groupId) {
            case 1: {
                if (!this.ringtoneEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStorageThenSetRingtone(1, trackIndex);
                    break;
                }
                this.requestWriteSettingsThenSet(1, trackIndex);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStorageThenSetRingtone(2, trackIndex);
                    break;
                }
                this.requestWriteSettingsThenSet(2, trackIndex);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStorageThenSetRingtone(3, trackIndex);
                    break;
                }
                this.requestWriteSettingsThenSet(3, trackIndex);
                break;
            }
            case 4: {
                if (!this.shareEnabled) break;
                // A missing list or item shows an error toast and sends nothing.
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String description = this.describeItem(audioItem);
                        // If describeItem gives nothing, the text falls back to listening_to with
                        // this screen's activity name.
                        String text = description.length() == 0 ? this.getString(com.soldedex.andapps21.R.string.listening_to, AnalyticsUtils.getActivityName(this, this.activityId)) : description;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, com.soldedex.andapps21.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, com.soldedex.andapps21.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            // Download and play applies to remote items that are not live. Completion triggers the
            // PLAY pending intent built here, which starts the track.
            case 11: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isRemote() || audioItem.isLiveStream()) break;
                // A request code from IdGenerator keeps this track's pending intent apart from
                // others, as createPlayPendingIntent requires.
                int requestCode = IdGenerator.nextId();
                PendingIntent pendingIntent = Podcast_1590134063_0e0a4c27cb.createPlayPendingIntent(this, this.playlist, trackIndex, audioItem.title, requestCode);
                if (pendingIntent == null) {
                    Toast.makeText(this, com.soldedex.andapps21.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // When the cache service is bound it is called directly. Otherwise a DOWNLOAD
                // intent to the cache service carries the uri, AUTOPLAY true and the pending
                // intent.
                if (this.cacheService != null) {
                    this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(intent);
                }
                Podcast_1590134063_0e0a4c27cb.analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 12: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null || !audioItem.isRemote() || audioItem.isLiveStream()) break;
                // Plain download follows the same direct-or-intent rule, with AUTOPLAY false and
                // no pending intent.
                if (this.cacheService == null) {
                    Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.cacheService.downloadAudio(audioItem.uri, false);
                break;
            }
            // Cancel needs the bound cache service. Without it the choice does nothing.
            case 13: {
                if (this.playlist == null || this.cacheService == null) break;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) break;
                this.cacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Stream and play both go through playTrackAt. The cache's own state decides whether
            // the uri streams or plays from a local file.
            case 14: 
            case 15: {
                this.playTrackAt(trackIndex);
                Podcast_1590134063_0e0a4c27cb.analyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the track the service is playing from this list. Any
            // other track is ignored.
            case 16: {
                if (this.audioService == null || this.playlist == null) break;
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))) break;
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                break;
            }
            case 17: {
                if (this.audioService == null || this.playlist == null) break;
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex))) break;
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                break;
            }
            // Rewind on the current track seeks the player to 0 and sets the cache priority to 0.
            // On other tracks only the cache priority is set. Rows redraw only if something
            // changed.
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                boolean changed = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setItemPriority(this.playlist.getUri(trackIndex), 0);
                    }
                    changed = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setItemPriority(this.playlist.getUri(trackIndex), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete goes to the cache service directly, or by a DELETE intent when it is unbound.
            // The DELETED broadcast then shows a toast.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) break;
                if (this.cacheService == null) {
                    Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", audioItem.uri);
                    this.startService(intent);
                    break;
                }
                this.cacheService.deleteItem(audioItem.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up the list view, restores saved state, and gets the playlist in one of three ways. If
     * the manager is already loading or expanding, it waits for that broadcast. If the list is
     * expandable, it starts a load. Otherwise it builds the list at once from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Receivers are registered through this local manager in onStart, so only broadcasts from
        // inside this app reach them.
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.soldedex.andapps21.R.string.Podcast_1590134063_0e0a4c27cb_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(com.soldedex.andapps21.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the id has not been looked up yet.
        if (this.activityId == -1) {
            this.activityId = AnalyticsUtils.getActivityId(this);
        }
        boolean gettingTrackInfo = false;
        // These keys mirror those written in onSaveInstanceState. trackInfoItem being present
        // means a metadata lookup was running.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.trackInfoItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // autoPlayTrack stays -1 unless the launching intent asks for a track.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // A manager already busy is not asked again. The running job's broadcast delivers the
        // list. Expandability is worked out again only on a fresh start, since a restored bundle
        // already holds it.
        if (Podcast_1590134063_0e0a4c27cb_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_types, com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // While an expansion runs, the spinner shows, or waits for the menu.
            if (Podcast_1590134063_0e0a4c27cb_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_types, com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The saved list may be up to 86400000 ms (24 hours) old. When a track info dialog
                // is being restored or fetched, 0 is passed instead.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // Lists that need no expansion are built directly from the four resource arrays,
                // with the same id the manager uses, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast_1590134063_0e0a4c27cb/podcast_playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_files, com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_titles, com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_descriptions, com.soldedex.andapps21.R.array.Podcast_1590134063_0e0a4c27cb_track_types);
                resourceBuilder.playlistType = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = this.getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb_Episode";
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        }
        // Volume keys then change the music stream even when nothing plays.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(com.soldedex.andapps21.R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 3 is the progress dialog for a metadata fetch and dialog 2 shows the result. Both are
     * built once and then refilled each time in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // The spinner is indeterminate because the fetch reports no progress.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(com.soldedex.andapps21.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (Podcast_1590134063_0e0a4c27cb.this.trackInfoTask != null) {
                            Podcast_1590134063_0e0a4c27cb.this.trackInfoTask.cancel(true);
                            Podcast_1590134063_0e0a4c27cb.this.trackInfoTask = null;
                            Podcast_1590134063_0e0a4c27cb.this.trackInfoItem = null;
                            Podcast_1590134063_0e0a4c27cb.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            // The info dialog's OK button and its cancel both clear showingTrackInfo, so a later
            // rotation does not reopen it.
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.soldedex.andapps21.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(com.soldedex.andapps21.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast_1590134063_0e0a4c27cb.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast_1590134063_0e0a4c27cb.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only when
     * refreshNeeded is set, and a spinner requested earlier is shown once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.soldedex.andapps21.R.menu.podcast_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(com.soldedex.andapps21.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.soldedex.andapps21.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.soldedex.andapps21.R.id.share);
        }
        // Keeping refreshItem null when the item is removed makes the spinner helpers do nothing.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(com.soldedex.andapps21.R.id.refresh);
            if (this.progressPending) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(com.soldedex.andapps21.R.id.refresh);
        }
        // The menu is passed to the superclass's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)this.findViewById(com.soldedex.andapps21.R.id.contentAdLayout));
    }

    /**
     * The metadata task is cancelled here so its callbacks do not update a destroyed screen.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Handled items return true. The repeat items fall through to the
     * superclass when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Opens the episode screen for the track the service is playing from this list. If
            // there is none, a toast says so.
            case com.soldedex.andapps21.R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1590134063_0e0a4c27cb_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1590134063_0e0a4c27cb_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, com.soldedex.andapps21.R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case com.soldedex.andapps21.R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            // The scroll position is saved first so refreshAdapter can restore it after the
            // expanded list arrives.
            case com.soldedex.andapps21.R.id.refresh: {
                this.saveListState();
                this.refreshPlaylist();
                Podcast_1590134063_0e0a4c27cb.analyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // The menu repeat choices call setRepeatMode with a null message, so no toast is
            // shown.
            case com.soldedex.andapps21.R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            case com.soldedex.andapps21.R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            case com.soldedex.andapps21.R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            // Builds share text. An active service gives listening_to with its now-playing text
            // (unless that text is the no_track string), followed by the item's uri. Otherwise
            // describeItem runs on the list's current item.
            case com.soldedex.andapps21.R.id.share: {
                String shareText = "";
                // With an active service whose now-playing text is empty, the share text is just
                // the current item's uri.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.soldedex.andapps21.R.string.no_track))) {
                        shareText = this.getString(com.soldedex.andapps21.R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                // When no text could be built, the share falls back to listening_to with this
                // screen's activity name.
                String text = shareText.length() == 0 ? this.getString(com.soldedex.andapps21.R.string.listening_to, AnalyticsUtils.getActivityName(this, this.activityId)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                return true;
            }
            case com.soldedex.andapps21.R.id.shuffle_mode_off: {
                break;
            }
            case com.soldedex.andapps21.R.id.shuffle_mode_on: {
                break;
            }
            // Toolbar stop goes to the service when bound and is handled either way.
            case com.soldedex.andapps21.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll position and list state are saved on every pause, so they are stored before the
     * activity can be destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the metadata fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set.
        if (id == 2) {
            if (!this.showingTrackInfo) return;
            if (this.trackInfoView == null) return;
            // An empty title shows the track_has_no_title text instead.
            TextView titleText = (TextView)this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.title_text);
            if (titleText != null) {
                titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.soldedex.andapps21.R.string.track_has_no_title));
            }
            // Each row has a heading, a divider line and a text view. All three show when the
            // field is non-empty and are GONE otherwise. The same pattern repeats for album, year,
            // stream status and description.
            View heading = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.artist_heading);
            View line = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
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
            heading = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.album_heading);
            line = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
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
            heading = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.year_heading);
            line = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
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
            heading = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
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
            heading = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.description_heading);
            line = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is applied in a post, after the dialog has laid out its text, so
                    // the saved offset can be reached.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.scrollview);
                    if (scrollView != null) {
                        // trackInfoScrollY is read when the post runs, so the latest saved value
                        // is used.
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast_1590134063_0e0a4c27cb.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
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
            return;
        }
        // Dialog 3 starts the metadata fetch for trackInfoItem. Without an item, the dialog is
        // removed, with an error toast, through a post, because it is still being prepared at
        // this point.
        if (id != 3) return;
        // The item is read from the field set by onContextItemSelected or restored from the
        // bundle.
        final AudioItem audioItem = this.trackInfoItem;
        if (audioItem == null) {
            if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
            return;
        }
        // Live streams fetch stream HTML unless their uri equals lastBadUrl; in that case the
        // dialog shows without listener stats. An error also shows the dialog without stats.
        if (audioItem.isLiveStream()) {
            // The stream fetch records the task and item so a cancel or onDestroy can stop it.
            if (this.isNewUrl(audioItem.uri)) {
                this.trackInfoItem = audioItem;
                StreamInfoTask.DownloadListener metadataHandler = new StreamInfoCallback(this, audioItem);
                StreamInfoTask streamInfoTask = new StreamInfoTask(metadataHandler);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // A uri equal to lastBadUrl skips the network and shows the dialog with
            // StreamMetadata.empty().
            this.showTrackInfo(audioItem, StreamMetadata.empty());
            return;
        }
        this.trackInfoItem = audioItem;
        // For items that are not live, the file's tags fill artist, album and year; a file
        // without readable tags shows the info with those left blank.
        InfoListener metadataHandler = new InfoCallback(this, audioItem);
        // Asset items open a file descriptor from the APK's assets, and their tags are read from
        // it.
        if (audioItem.isAsset()) {
            AssetInfoTask assetInfoTask = new AssetInfoTask(metadataHandler);
            this.trackInfoTask = assetInfoTask;
            try {
                String uri = audioItem.uri;
                String folder = this.playlist.folder;
                // A non-empty folder is joined to the uri. Example: folder "audio" and uri
                // "ep1.mp3" give "audio/ep1.mp3". A null or empty folder leaves the uri alone.
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            }
            catch (IOException e) {
                // If the asset cannot be opened, the lookup is dropped and a TrackInfoRunnable is
                // posted to show the info without tags.
                e.printStackTrace();
                this.trackInfoTask = null;
                this.trackInfoItem = null;
                if (this.handler != null) {
                    this.handler.post(new TrackInfoRunnable(this, audioItem));
                }
                return;
            }
        }
        // Any other item is fetched over HTTP by its uri.
        HttpInfoTask httpInfoTask = new HttpInfoTask(metadataHandler);
        this.trackInfoTask = httpInfoTask;
        httpInfoTask.execute(new String[]{audioItem.uri});
    }

    /**
     * goto_current_track is visible only when the service holds this list and the list has a
     * current index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(com.soldedex.andapps21.R.id.goto_current_track);
        if (menuItem != null) {
            boolean canGoToCurrent = false;
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    canGoToCurrent = true;
                }
            }
            menuItem.setVisible(canGoToCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone group, so codes 1 to 3 map to ringtone, notification and
     * alarm, as in requestStorageThenSetRingtone. A denied or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        this.pendingPermissionGroup = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * For expandable lists the manager's saved status decides what happens on return. EXPANDED
     * runs a new expansion, and SAVED reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Lists built from resources need no reload, so nothing is done for them.
        if (this.playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus playlistStatus = Podcast_1590134063_0e0a4c27cb_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The flag is set just before the superclass hands back its retained object across a
     * configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. The dialog scroll is read from the live view only while
     * the info dialog is open. Otherwise the last saved offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Present only while a metadata lookup is under way, which lets onCreate tell that a fetch
        // was interrupted.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is copied into trackInfoScrollY as well, so onPrepareDialog uses it if the
        // dialog is prepared again.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(com.soldedex.andapps21.R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers four local
     * receivers. Each step is skipped when already done, so repeated starts do not bind or
     * register twice.
     */
    @Override
    public void onStart() {
        IntentFilter intentFilter;
        super.onStart();
        // Read on each start, so a change made in the preferences screen applies when the user
        // returns.
        this.playMode = PodcastPreferences.getPlayMode(this);
        // The START action with player type 2 binds the playback service, and BIND_AUTO_CREATE
        // creates it if needed.
        if (!this.audioBound && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with BIND_IMPORTANT, so unbinding in onStop
        // does not by itself end it.
        if (!this.cacheBound && !this.cacheStarted) {
            this.cacheStarted = true;
            Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.cacheService != null) {
            // Already bound, so the cache files are switched and preloaded again, as on first
            // connection.
            this.cacheService.switchCurrentFile("audio_cache.dat");
            this.cacheService.preloadCache("Podcast_1590134063_0e0a4c27cb_cache.dat");
        }
        // The cache receiver covers downloads finished or already cached, status changes,
        // deletions, file loads, cancellations and errors.
        if (this.cacheReceiver == null) {
            intentFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.localBroadcast.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }
        if (this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart in reverse. It saves an expandable list if the manager is not already saving
     * or expanding, stops the sync, unbinds both services, unregisters the receivers and drops
     * view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is busy, so two writes to the JSON file do not run
        // at once.
        if (this.playlistExpandable && !Podcast_1590134063_0e0a4c27cb_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding runs even when only a bind was requested, matching the bindService call that
        // is still pending.
        if (this.audioBound || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCacheSnapshot(null);
        }
        // The cache save is requested before cacheService is nulled below, so the service
        // reference is still valid here.
        AudioCacheService.requestSave(this, this.cacheService);
        // Clearing both flags lets the next onStart start and bind the cache service again.
        if (this.cacheBound || this.cacheStarted) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheStarted = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Views are dropped so setStatusText and the progress updater look them up again after the
        // next start.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * -1 means no colour was found, which keeps the previous toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
        if (swatch != -1) {
            this.toolbarColor = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout is shared by audio screens. onCreate finds the recycler and ad layout in it.
     */
    @Override
    protected void setContentView() {
        this.setContentView(com.soldedex.andapps21.R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists are installed and handed
     * to the service, a failed load falls back to expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playNow decides whether the new list is pushed to the service once more after
            // attachToService.
            boolean playNow = true;
            if ("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow stays true when the service exists and either has no list or has the same
                // list this screen held before the load. Only then is the loaded list pushed to
                // the service again after attachToService.
                if (Podcast_1590134063_0e0a4c27cb.this.audioService == null || Podcast_1590134063_0e0a4c27cb.this.audioService.getPlaylist() != null && !Podcast_1590134063_0e0a4c27cb.this.audioService.getPlaylist().isSamePlaylist(Podcast_1590134063_0e0a4c27cb.this.playlist)) {
                    playNow = false;
                }
                // Each loaded list is reset to repeat OFF and gets this screen's play order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1590134063_0e0a4c27cb.this.getPlayOrder();
                // The manager passes the list through its static current-list slot, not through
                // the intent.
                Playlist loaded = Podcast_1590134063_0e0a4c27cb_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Podcast_1590134063_0e0a4c27cb.this.playlist = loaded;
                    Podcast_1590134063_0e0a4c27cb.this.playlist.repeatMode = repeatMode;
                    Podcast_1590134063_0e0a4c27cb.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1590134063_0e0a4c27cb.this.attachToService(Podcast_1590134063_0e0a4c27cb.this.playlist);
                    Podcast_1590134063_0e0a4c27cb.this.refreshAdapter();
                    // The loaded list is saved again at once, so the JSON file matches what the
                    // screen shows.
                    Podcast_1590134063_0e0a4c27cb.this.savePlaylist();
                    // audioService cannot be null here, because playNow stays true only when the
                    // service exists.
                    if (playNow) {
                        Podcast_1590134063_0e0a4c27cb.this.audioService.setPlaylist(Podcast_1590134063_0e0a4c27cb.this.playlist);
                        Podcast_1590134063_0e0a4c27cb.this.audioService.playerType = 2;
                    }
                    Podcast_1590134063_0e0a4c27cb.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            // With no usable saved file, the list is rebuilt by expansion from resources.
            if ("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast_1590134063_0e0a4c27cb.this.refreshPlaylist();
                return;
            }
            // Same installation as for a load, except that the list is not saved here, since the
            // expansion saves it itself.
            if ("com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast_1590134063_0e0a4c27cb.this.audioService == null || Podcast_1590134063_0e0a4c27cb.this.audioService.getPlaylist() != null && !Podcast_1590134063_0e0a4c27cb.this.audioService.getPlaylist().isSamePlaylist(Podcast_1590134063_0e0a4c27cb.this.playlist)) {
                    playNow = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast_1590134063_0e0a4c27cb.this.getPlayOrder();
                Playlist expanded = Podcast_1590134063_0e0a4c27cb_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Podcast_1590134063_0e0a4c27cb.this.playlist = expanded;
                    Podcast_1590134063_0e0a4c27cb.this.playlist.repeatMode = repeatMode;
                    Podcast_1590134063_0e0a4c27cb.this.playlist.shuffleMode = shuffleMode;
                    Podcast_1590134063_0e0a4c27cb.this.attachToService(Podcast_1590134063_0e0a4c27cb.this.playlist);
                    Podcast_1590134063_0e0a4c27cb.this.refreshAdapter();
                    if (playNow) {
                        Podcast_1590134063_0e0a4c27cb.this.audioService.setPlaylist(Podcast_1590134063_0e0a4c27cb.this.playlist);
                        Podcast_1590134063_0e0a4c27cb.this.audioService.playerType = 2;
                    }
                    Podcast_1590134063_0e0a4c27cb.this.supportInvalidateOptionsMenu();
                }
                // The spinner is hidden even when no list came back.
                Podcast_1590134063_0e0a4c27cb.this.hideRefreshSpinner();
                return;
            }
            // Only an ERROR broadcast gets past this test. Its STATUS extra is parsed with
            // valueOf, which throws on names that PlaylistStatus does not define.
            if (!"com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.soldedex.andapps21.Podcast_1590134063_0e0a4c27cb.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING needs handling here, because it leaves the spinner
                    // running.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Podcast_1590134063_0e0a4c27cb.this.hideRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives cache service events. Status changes redraw the rows, deletions of this list's
     * files show a toast, a reload of either cache file restarts the sync, and errors show their
     * message.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row, since the changed uri is not looked up.
            if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast_1590134063_0e0a4c27cb.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // DOWNLOADED and ALREADY_IN_CACHE skip this block and reach the uri handling at the
            // end.
            if (!"com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast_1590134063_0e0a4c27cb.this.playlist != null && Podcast_1590134063_0e0a4c27cb.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast_1590134063_0e0a4c27cb.this, com.soldedex.andapps21.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Only the two cache files this screen uses trigger a new sync and a redraw. Other
                // screens' files are ignored.
                if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                    // Example: a LOADED for "audio_cache.dat" restarts the sync, while a file name
                    // of another screen returns without any work.
                    if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1590134063_0e0a4c27cb_cache.dat"))) {
                        if (Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask != null) {
                            Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask.cancel(true);
                        }
                        Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask = Podcast_1590134063_0e0a4c27cb.this.new CacheSyncTask();
                        if (Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask != null) {
                            Podcast_1590134063_0e0a4c27cb.this.cacheSyncTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = Podcast_1590134063_0e0a4c27cb.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // CANCELLED does nothing. ERROR shows its message when it is non-empty.
                if (!"com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action) && "com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Podcast_1590134063_0e0a4c27cb.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && Podcast_1590134063_0e0a4c27cb.this.playlist != null) {
                Podcast_1590134063_0e0a4c27cb.this.playlist.indexOfUri(uri);
            }
        }
    }

    /**
     * Receives playback service events. They matter only while the service plays this screen's
     * list.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another list are dropped, so this screen's rows and seek bar never
            // show that list's state.
            if (!Podcast_1590134063_0e0a4c27cb.this.serviceHoldsThisPlaylist()) {
                return;
            }
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast_1590134063_0e0a4c27cb.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the seek bar and label to the broadcast position, with 0 when the extra is
            // missing. Nothing happens without a seek bar.
            if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast_1590134063_0e0a4c27cb.this.seekBar != null) {
                    int position = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    Podcast_1590134063_0e0a4c27cb.this.seekBar.setProgress(position);
                    if (Podcast_1590134063_0e0a4c27cb.this.timeCurrentView == null) {
                        Podcast_1590134063_0e0a4c27cb.this.timeCurrentView = (TextView)Podcast_1590134063_0e0a4c27cb.this.findViewById(com.soldedex.andapps21.R.id.time_current);
                    }
                    if (Podcast_1590134063_0e0a4c27cb.this.timeCurrentView == null) return;
                    Podcast_1590134063_0e0a4c27cb.this.timeCurrentView.setText(TimeFormatter.formatMilliseconds(position));
                }
                return;
            }
            if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // TRACK_CHANGED falls through with no work. An ERROR with a message puts the message
            // in the title view.
            if (!"com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action) && "com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                if (message != null) {
                    Podcast_1590134063_0e0a4c27cb.this.setStatusText(message);
                }
            }
        }
    }

    /* Brings the cache entries of the playlist's tracks in line with storage and the player's state. */
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Retained entries lose the retained mark unless storage is available and the
            // file exists. Downloaded entries that are not retained become retained under the same
            // test, or drop to NONE.
            Playlist currentPlaylist = Podcast_1590134063_0e0a4c27cb.this.playlist;
            AudioCacheService cache = Podcast_1590134063_0e0a4c27cb.this.cacheService;
            AudioService service = Podcast_1590134063_0e0a4c27cb.this.audioService;
            boolean changed = false;
            // Both the list and the cache are needed. Without either, nothing changes and false is
            // returned.
            if (currentPlaylist != null && cache != null) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isStorageWritable();
                if (service != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in, so no item
                    // here counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Cancellation is checked on every item, so a replaced task stops partway
                    // through the list.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameItem(currentItem);
                        if (cache.containsItem(uri)) {
                            CacheItem cacheItem = cache.getCacheItem(uri);
                            if (cacheItem.retained) {
                                if (!(storageAvailable && isCachedFile(cache, cacheItem.fileName))) {
                                    cache.setItemRetained(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (storageAvailable && isCachedFile(cache, cacheItem.fileName)) {
                                    cache.setItemRetained(uri, true);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // With storage writable, queued items that are playable and not live
                            // are started.
                            if (storageWritable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.isLiveStream()) {
                                    cache.downloadAudio(audioItem.uri, false);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                // An item still marked PLAYING or STREAMING that is not the
                                // service's current track on this list is set to STOPPED.
                                cache.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's cache status follows the service: STREAMING or
                        // PLAYING while playing, PAUSED when paused. Any other state leaves it
                        // unchanged.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    cache.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    cache.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                            } else {
                                // A stopped service is skipped, so the current item keeps whatever
                                // status it had.
                                if (!service.isPaused()) continue;
                                cache.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the retention pass runs, since no item can be
                    // current.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!cache.containsItem(uri)) continue;
                        CacheItem cacheItem = cache.getCacheItem(uri);
                        if (cacheItem.retained) {
                            if (storageAvailable && isCachedFile(cache, cacheItem.fileName)) continue;
                            cache.setItemRetained(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) continue;
                            if (storageAvailable && isCachedFile(cache, cacheItem.fileName)) {
                                cache.setItemRetained(uri, true);
                            } else {
                                cache.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the run changed something and was not cancelled, and the
            // list view still exists.
            if (!this.isCancelled() && result && Podcast_1590134063_0e0a4c27cb.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast_1590134063_0e0a4c27cb.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posted when dialog 3 is prepared with no item. It removes the progress dialog and shows an
     * error toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Podcast_1590134063_0e0a4c27cb owner;

        TrackInfoErrorRunnable(Podcast_1590134063_0e0a4c27cb owner) {
            super();
            this.owner = owner;
        }

        @Override
        public final void run() {
            // Runs after onPrepareDialog has returned, so removing dialog 3 here does not
            // interfere with its preparation.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
