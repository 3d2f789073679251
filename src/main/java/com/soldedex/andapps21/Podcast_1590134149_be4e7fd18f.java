/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, track info and
 * ringtone setting through app services. onStart binds the audio service and the audio cache
 * service and registers four local broadcast receivers; onStop saves the playlist, unbinds both
 * services and unregisters the receivers, so the service fields may be null or stale outside that
 * span. The playlist is either built at once from resource arrays or requested from the podcast's
 * playlist manager service, whose LOADED or EXPANDED broadcast replaces the local playlist, merges
 * it into the audio service and rebinds the adapter. Context menu actions are routed by group id,
 * and track info runs as progress dialog 3, a background fetch, then info dialog 2.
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
 * Activity that lists and plays the episodes of a podcast.
 */
public class Podcast_1590134149_be4e7fd18f extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
            PlaylistAdapter.ContextMenuListener {

    /** Name of file where the playlist is stored by PlaylistManager. */
    private static final String PLAYLIST_FILE = "Podcast_1590134149_be4e7fd18f_playlist.json";

    /** Name of file where audio cache information is stored. */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    /** Name of preloaded audio cache information. */
    private static final String PRELOADED_AUDIO_CACHE_FILE = "Podcast_1590134149_be4e7fd18f_cache.dat";

    /**
     * Build an intent to call AudioService to play an item.
     */
    static PendingIntent createPlayIntent(Context context,
            Playlist playlist, int trackIndex, String title, int requestCode) {
        // The play intent is built first, then wrapped so that AudioService receives it later, for
        // example when a download finishes. The pending intent matches earlier ones by action,
        // component and request code but not by extras, so the request code is what keeps two
        // tracks' play intents apart.
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        // With flags 0, an existing pending intent that matches is returned as is, keeping its old
        // extras, so callers must pass a request code no other live play intent uses; the
        // download-and-play menu action takes a fresh one from IdGenerator.
        int flags = 0;

        return PendingIntent.getService(context, requestCode, intent, flags);
    }

    /**
     * Build an intent to call AudioService to play an item.
     */
    private static Intent buildPlayIntent(Context context,
            Playlist playlist, int trackIndex, String title) {
        // An explicit intent to AudioService with the PLAY action and no data uri; everything the
        // service needs travels as extras.
        Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, context,
                AudioService.class);

        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
        // Player type 2 is the same value this activity writes to audioService.playerType wherever
        // it hands over its playlist, so intents and direct calls agree.
        intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

        // A null playlist leaves out the playlist id while the track index is still sent.
        if (playlist != null) {
            intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);
        }

        // The playlist manager's package prefix is sent together with the load intent built below,
        // so both parts of the playlist lookup arrive in one intent.
        intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1590134149_be4e7fd18f_PlaylistManager.getPackagePrefix());

        // A null or empty title is left out instead of being sent as an empty extra.
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.soldedex.andapps21.extra.TITLE", title);
        }

        // Create the intent that AudioService will use to tell PlaylistManager
        // to load a stored playlist.
        Intent loadIntent = Podcast_1590134149_be4e7fd18f_PlaylistManager.newLoadIntent(
                context, PLAYLIST_FILE);

        // Each call draws a new request code from IdGenerator, so this load intent never matches,
        // and so never reuses, a pending intent made by an earlier call with different extras.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context,
                IdGenerator.nextId(), loadIntent, 0);

        intent.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT",
                pendingLoadIntent);

        return intent;
    }

    /** Value from AnalyticsUtils.getActivityId, or -1 until it is read. */
    int analyticsId = -1;

    /** The view inflated when the track info dialog is shown. */
    private View infoView;

    /** The scroll position of the track info dialog. */
    int infoScrollY;

    /** The stored track info title. */
    String trackInfoTitle;

    /** The stored track info album. */
    String trackInfoAlbum;

    /** The stored track info artist. */
    String trackInfoArtist;

    /** The stored track info year. */
    String trackInfoYear;

    /** The stored track info shoutcast metadata. */
    String trackInfoShoutcast;

    /** The stored track info description. */
    String trackInfoDescription;

    /**
     * The ringtone action waiting for a permission answer: 1 ringtone, 2 notification sound, 3
     * alarm, the same codes as the context menu groups and the permission request codes. Together
     * with pendingTrackIndex it is set by startStorageAction and requestWriteSettings and reset to
     * -1 once the user answers, so -1 in both means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /** The audio item to show in the track info dialog. */
    AudioItem pendingItem;

    /** An AsyncTask to retrieve audio metadata for a track. */
    MetadataTask infoTask;

    /** Path compared by isNewUrl; kept across configuration changes. */
    volatile String lastBadUrl;

    /** The current Playlist. */
    private Playlist playlist;

    /** The stream mode to use when playing a song. */
    private PlayMode streamMode = PlayMode.STREAM;

    /** True if the playlist may need to be expanded upon resuming. */
    private boolean playlistExpandable;

    /**
     * True if the playlist should be started when the AudioService is
     * connected.
     */
    private boolean autoPlayPending;

    /** True if we're retaining stuff due to a config change. */
    private boolean retainingConfig;

    /** The playlist's RecyclerView. */
    protected RecyclerView recycler;

    /** The LinearLayoutManager for the RecyclerView. */
    protected LinearLayoutManager layoutManager;

    /** The toast used to show messages. May be reused. */
    private Toast toast = null;

    /** The broadcast receiver the gets AudioCacheService broadcasts. */
    private AudioCacheServiceReceiver cacheReceiver;

    /** The broadcast receiver the gets AudioService broadcasts. */
    private AudioServiceReceiver audioReceiver;

    /** The broadcast receiver the gets SetRingtoneService broadcasts. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** The broadcast receiver the gets PlaylistManager broadcasts. */
    private PlaylistManagerReceiver playlistReceiver;

    /** The object that is dispatching broadcasts to registered receivers. */
    private LocalBroadcastManager broadcastManager;

    /** The menu item for refreshing the playlist. */
    private MenuItem refreshItem;

    /** True if the refresh progress should start once the refresh menu item exists. */
    private boolean progressActive;

    /**
     * True if the playlist refresh action item needs to be shown.
     */
    private boolean refreshNeeded;

    /**
     * The helper class used to query the activity's parent chain.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /** True if downloading songs is enabled in this version of the app. */
    private static boolean downloadEnabled = true;

    /** The app service that performs audio playback tasks. */
    private AudioService audioService;

    /** Task that syncs the cache status of the playlist items. */
    private CacheStatusTask cacheTask;

    /** The cache of loaded songs. */
    private AudioCacheService cacheService;

    /** The current cache snapshot. */
    private CacheSnapshot cacheCallback;

    /** True if the audio service is bound. */
    private boolean audioBound = false;

    /** True if we're in the process of binding the audio service. */
    private boolean audioStarting = false;

    /** True if the cache service is bound. */
    private boolean cacheBound = false;

    /** True if we're in the process of binding the cache service. */
    private boolean cacheStarted = false;

    /** True if we should be showing the track info dialog on-screen. */
    boolean showingTrackInfo;

    /** The string identifying the current status for the Android UI. */
    private String statusText;

    /** The TextView showing the current playback position. */
    private TextView timeCurrentView;

    /** The SeekBar that moves to show playback progress. */
    private SeekBar seekBar;

    /** The toolbar swatch color. */
    private int toolbarColor;

    /** The view showing the current track title. */
    private TextView titleView;

    private int noPositionMarker = -536870913;

    private int noDurationMarker = -536870913;

    /** True if we can set a ringtone. */
    private boolean ringtoneAllowed = false;

    /** True if we can set a notification sound. */
    private boolean notificationAllowed = false;

    /** True if we can set an alarm sound. */
    private boolean alarmAllowed = false;

    /** True if sharing is enabled. */
    private boolean shareEnabled = true;

    /** True if the share menu item is shown. */
    private boolean shareMenuShown = true;

    /** True if the current time text is shown on the next blink. */
    private boolean blinkOn = false;

    /** Handler for posting work to the UI thread. */
    private final Handler handler = new Handler();

    /** The display rotation when the activity was created. */
    private int lastRotation = -1;

    /** The index of the playlist item to start playback on, if any. */
    private int autoPlayTrack = -1;

    /**
     * The ServiceConnection we use to monitor the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            // The service object is taken from the binder's serviceReference; audioService is
            // tested for null below before any use, so a missing reference only skips the playlist
            // handover.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;

            isLoggingEnabled();

            // Nothing is handed over until both the local playlist and the service exist; when the
            // playlist arrives later, PlaylistManagerReceiver and bindAdapter make the same
            // handover instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();

                // A service holding a non-empty playlist keeps it. If it is the same playlist, the
                // service's copy, with its current track and playback state, replaces the local
                // one; if it is another podcast's playlist, neither side changes and that playback
                // continues.
                if ((p != null) && (p.size() != 0)) {
                    if (playlist.isSamePlaylist(p)) {
                        // The audio service already has this playlist; use its copy.
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        isCacheEnabled();

                        // The adapter exists only after bindAdapter has run, which for an
                        // expandable playlist waits for the playlist manager's broadcast, so it
                        // may still be null here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The audio service does not currently have a playlist, or
                    // has an empty one. Pass the local playlist to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }

                isCacheEnabled();
                // The cache status task restarts now that the service's current item is known, so
                // rows can show playing, streaming or paused marks.
                startCacheTask();

                // Begin playing if there's an auto-start in progress.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        autoPlay(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    autoPlay(0);
                    autoPlayPending = false;
                }
            }

            // The options menu depends on the service, for example the go-to-current-track item in
            // onPrepareOptionsMenu, so it is rebuilt once the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null, so callers still test the reference rather than this flag.
            audioBound = false;
        }
    };

    /**
     * The ServiceConnection we use to monitor the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The service is pointed at this podcast's cache file and given the preloaded cache
            // file on every connect; onStart repeats the same two calls when it finds the service
            // already bound.
            cacheService.switchCurrentFile(AUDIO_CACHE_FILE);
            cacheService.preloadCache(PRELOADED_AUDIO_CACHE_FILE);

            isCacheEnabled();

            // The audio service is marked active only when it already holds this same playlist;
            // with another podcast's playlist it is left as it is.
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter reads each row's cache status from the service itself, so the service is
            // passed as the adapter's cache snapshot.
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setCacheSnapshot(cacheService);
            }

            // The status scan runs again now that cache information is available.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // cacheCallback is dropped with the binding, and the adapter loses its snapshot below
            // so rows no longer read from the disconnected service.
            cacheBound = false;
            cacheCallback = null;

            isCacheEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setCacheSnapshot(null);
            }
        }
    };

    /** Toggles the visibility of the current time text. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the current blinkOn value and then flips it, so the time text
            // alternates between visible and invisible on successive ticks; nothing happens until
            // the time view has been found.
            if (timeCurrentView != null) {
                int visibility = (blinkOn) ? View.VISIBLE : View.INVISIBLE;

                timeCurrentView.setVisibility(visibility);

                blinkOn = !blinkOn;
            }
        }
    });

    /** Posts a progress update to update the progress bar. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position from the service on every run. A position of -1 means none is
            // known: the bar gets -1, which SeekBar clamps to its minimum, and the time text shows
            // 0:00; any other value is shown through TimeFormatter, and the time view is looked up
            // lazily in both cases.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(
                                    R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMilliseconds(position));
                        }
                    } else {
                        seekBar.setProgress(position);

                        if (timeCurrentView == null) {
                            timeCurrentView = findViewById(
                                    R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    // The runnable reposts itself every second only while the service is playing,
                    // so the loop ends by itself on pause or stop and must be posted again to
                    // restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                    return;
                }

                // Reached only when there is a service but no seek bar, for example after onStop
                // cleared the reference; no update happens and the loop is not rescheduled.
                isLoggingEnabled();
            }
        }
    };

    /**
     * Attempt to build a text string describing the specified AudioItem,
     * including title, artist, album, date, etc., so it can be shared with
     * another app by the "share" menu item.
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, date) path" and leaves out any empty part. For example,
        // title "Intro", artist "A", no album or date, and path "ep1.mp3" give "Intro (A)
        // ep1.mp3". Without a title, only the path is used. A non-empty result is passed through
        // listening_to.
        String text = "";

        if ((item != null) && (item.title != null) &&
                (item.title.length() > 0)) {
            text = item.title;

            String artist = item.artist;
            String album = item.album;
            String date = item.date;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasDate = (date != null) && (date.length() > 0);

            if (hasArtist || hasAlbum || hasDate) {
                text = text + " (";

                if (hasArtist) {
                    text = text + artist;

                    if (hasAlbum) {
                        text = text + ", " + album;
                    }

                    if (hasDate) {
                        // The date string goes through DateParser and is shown as an abbreviated
                        // date in the device's format; getTime is called on the result directly,
                        // so the parser must return a Date for any non-empty date.
                        Date parsedDate = DateParser.parse(date);

                        text = text + ", " + DateUtils.formatDateTime(this,
                                parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    text = text + album;

                    if (hasDate) {
                        Date parsedDate = DateParser.parse(date);

                        text = text + ", " + DateUtils.formatDateTime(this,
                                parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    Date parsedDate = DateParser.parse(date);

                    text = text + DateUtils.formatDateTime(this,
                            parsedDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                }

                text += ")";
            }

            // text already starts with the non-empty title here, so a space always separates the
            // description from the uri that follows.
            if (text.length() > 0) {
                text += " ";
            }

            text += item.uri;
        } else if ((item != null) && (item.uri != null) &&
                (item.uri.length() > 0)) {
            text = item.uri;
        }

        // An empty result stays empty instead of becoming a bare listening_to text, so callers can
        // substitute their own fallback, as both share handlers do with the activity name.
        text = (text.length() > 0) ? getString(R.string.listening_to, text) : text;

        return text;
    }

    /**
     * Set a track as ringtone, notification or alarm sound once storage
     * permission is available, asking for the permission if needed.
     */
    private void startStorageAction(int permissionCode, int trackIndex) {
        // The request is stored before anything else, because the rationale dialog and
        // onRequestPermissionsResult both continue from these fields after the user answers, long
        // after this call has returned.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system prompt is only requested from the explanation
            // dialog's positive button; the negative button, any other button and cancelling all
            // drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code doubles as the permission request code,
                                        // so onRequestPermissionsResult can map the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(
                                                Podcast_1590134149_be4e7fd18f.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        return;

                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                return;
            }

            // With no rationale due, the system prompt is requested at once and the action
            // continues in onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);

            return;
        }

        // Permission is already held, so the code picks the sound type directly: 1 ringtone, 2
        // notification, 3 alarm. Any other code does nothing, and the pending fields are cleared
        // in every case.
        switch (permissionCode) {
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

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask PlaylistManager to load the stored playlist if it is not older than
     * the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a broadcast to PlaylistManagerReceiver: PLAYLIST_LOADED adopts
        // the stored playlist, PLAYLIST_NOT_LOADED falls back to expandPlaylist. The file name
        // must match the one used by expandPlaylist and saveExistingPlaylist so all three work on
        // the same stored playlist.
        Intent intent = new Intent(
                "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.action.LOAD",
                null, this, Podcast_1590134149_be4e7fd18f_PlaylistManager.class);

        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Close the progress dialog and show the track info dialog for the item.
     */
    static void showTrackInfo(final Podcast_1590134149_be4e7fd18f podcast, final AudioItem item,
            final StreamMetadata metadata) {
        // The task is cleared first so the progress dialog's cancel listener finds no task and
        // does nothing while this result is shown.
        clearTrackInfoLookup(podcast);

        // The dialog work is posted to handler, which was created with the activity and so runs on
        // the main thread, where showDialog and removeDialog must be called.
        if (podcast.handler != null) {
            podcast.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one with its cancel listener.
                    podcast.removeDialog(3);
                    podcast.fillTrackInfo(item, metadata);
                    // The fields must be filled and showingTrackInfo set before showDialog(2),
                    // because onPrepareDialog calls updateView, which reads these fields and does
                    // nothing while showingTrackInfo is false.
                    resetTrackInfoScroll(podcast);
                    podcast.showingTrackInfo = true;
                    podcast.showDialog(2);
                    podcast.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The track info lookup is over: no task is left to cancel and no item is pending.
     */
    static void clearTrackInfoLookup(Podcast_1590134149_be4e7fd18f podcast) {
        podcast.infoTask = null;
        podcast.pendingItem = null;
    }

    /**
     * A newly fetched item always opens the track info dialog scrolled to the top.
     */
    static void resetTrackInfoScroll(Podcast_1590134149_be4e7fd18f podcast) {
        podcast.infoScrollY = 0;
    }

    /**
     * Fill the track info view from the stored fields while the dialog counts as showing. Each
     * section is shown only when its text is non-empty. Otherwise the heading, divider and text
     * are all GONE.
     */
    static void updateView(final Podcast_1590134149_be4e7fd18f podcast) {
        // Does nothing until onCreateDialog has inflated infoView for dialog 2 and
        // showingTrackInfo is set. Any view missing from the inflated layout is skipped rather
        // than treated as an error.
        if (podcast.showingTrackInfo && (podcast.infoView != null)) {
            TextView titleText;
            View headingView, lineView;
            TextView sectionText;

            titleText = podcast.infoView.findViewById(
                    R.id.title_text);

            // A null or empty title shows the track_has_no_title string, so unlike the other
            // sections the title view is never hidden.
            if (titleText != null) {
                titleText.setText(((podcast.trackInfoTitle != null) && (podcast.trackInfoTitle.length() > 0))
                        ? podcast.trackInfoTitle
                        : podcast.getString(R.string.track_has_no_title));
            }

            // Artist, album, year, stream statistics and description each follow the same heading,
            // line and text pattern. fillTrackInfo sets artist, album and year to empty strings,
            // so after a fetch those three sections are always hidden; restored state brings back
            // the same empty values.
            headingView = podcast.infoView.findViewById(R.id.artist_heading);
            lineView = podcast.infoView.findViewById(R.id.artist_line);

            sectionText = podcast.infoView.findViewById(
                    R.id.artist_text);

            if ((podcast.trackInfoArtist != null) &&
                    (podcast.trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (sectionText != null) {
                    sectionText.setText(podcast.trackInfoArtist);
                    sectionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }

            headingView = podcast.infoView.findViewById(R.id.album_heading);
            lineView = podcast.infoView.findViewById(R.id.album_line);

            sectionText = podcast.infoView.findViewById(
                    R.id.album_text);

            if ((podcast.trackInfoAlbum != null) &&
                    (podcast.trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (sectionText != null) {
                    sectionText.setText(podcast.trackInfoAlbum);
                    sectionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }

            headingView = podcast.infoView.findViewById(R.id.year_heading);
            lineView = podcast.infoView.findViewById(R.id.year_line);

            sectionText = podcast.infoView.findViewById(
                    R.id.year_text);

            if ((podcast.trackInfoYear != null) &&
                    (podcast.trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (sectionText != null) {
                    sectionText.setText(podcast.trackInfoYear);
                    sectionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }

            headingView = podcast.infoView.findViewById(R.id.shoutcast_heading);
            lineView = podcast.infoView.findViewById(R.id.shoutcast_line);

            sectionText = podcast.infoView.findViewById(
                    R.id.shoutcast_text);

            if ((podcast.trackInfoShoutcast != null) &&
                    (podcast.trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (sectionText != null) {
                    sectionText.setText(podcast.trackInfoShoutcast);
                    sectionText.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }

            headingView = podcast.infoView.findViewById(R.id.description_heading);
            lineView = podcast.infoView.findViewById(R.id.description_line);

            sectionText = podcast.infoView.findViewById(
                    R.id.description_text);

            if ((podcast.trackInfoDescription != null) &&
                    (podcast.trackInfoDescription.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (sectionText != null) {
                    sectionText.setText(podcast.trackInfoDescription);
                    sectionText.setVisibility(View.VISIBLE);

                    // Only the description section restores the scroll offset, posted so it runs
                    // after the new text has been laid out; infoScrollY is 0 for a freshly fetched
                    // item and the saved offset after recreation.
                    final ScrollView scrollView = podcast.infoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, podcast.infoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (sectionText != null) {
                    sectionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Set the repeat mode of the playlist and the audio service, store it, and
     * optionally show a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service and the local playlist are updated separately, and either is skipped when
        // null, so a mode change still reaches the stored preference without a service or
        // playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The mode is stored by its enum name under REPEAT_MODE in a private preferences file
        // named after the sound board activity; commit writes it synchronously before the toast
        // appears.
        SharedPreferences preferences = getSharedPreferences(
                "com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // One toast object is reused and only its text replaced, so quick repeated taps update the
        // message shown instead of queueing a new toast per tap. A null or empty message shows
        // nothing, as the options menu calls do.
        if ((message != null) && (message.length() > 0)) {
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
     * Fill the stored track info fields from the item and its stream metadata.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String shoutcast;

        // Metadata counts only when it is non-null and not the shared empty instance, compared by
        // reference, so the empty result used for repeated live stream lookups takes the plain
        // branch.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String separator = System.getProperty("line.separator");

            // With a song title, the dialog title is the item title, two line separators and the
            // song title; for example item "Radio" with song "Tune" gives "Radio", a blank line,
            // then "Tune". Without one only the item title is used.
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + separator + separator + metadata.getSongTitle()
                    : item.title;

            // The statistics text has five lines: online or offline (any non-zero streamStatus
            // counts as online), current and unique listeners, peak listeners, maximum listeners
            // and bitrate, each formatted from its own string resource.
            shoutcast = getString((metadata.streamStatus != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + separator
                    + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // These three have no source here and are emptied so values from an earlier item cannot
        // show; the description always comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show a dialog explaining why a permission is needed. Both buttons report
     * to the same listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Cancelling by the back key or a touch outside goes to the separate cancel listener, not
        // to the click listener, so callers must clear their pending state in both.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * True if the cached file name refers to an existing local file.
     */
    private boolean localFileExists(AudioCacheService cacheService, String fileName) {
        // Checks short-circuit, so the file system is touched only for a non-empty name with a
        // cache service present; the service maps the cached file name to a local path.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    private boolean isNewUrl(String path) {
        // True for any non-null path that differs from lastBadUrl. With lastBadUrl null, every
        // non-null path counts.
        return (path != null) && !path.equals(lastBadUrl);
    }

    /**
     * Ask the user to allow this app to modify system settings.
     */
    private void requestWriteSettings(int permissionCode, int trackIndex) {
        // Writing system settings is granted on a settings screen rather than by a runtime prompt,
        // so the pending action is stored and the positive button opens that screen for result
        // with request code 50; onActivityResult re-checks access and continues.
        pendingPermissionCode = permissionCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package uri opens the settings page for this app itself
                                // instead of the list of all apps.
                                intent.setData(Uri.parse("package:com.soldedex.andapps21"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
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
     * Give the audio service the new playlist, keeping its current track and
     * player state when it is playing the same playlist.
     */
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist at all
        // skips the index work and receives newPlaylist directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                // When the service holds the very playlist shown here, no index work is needed and
                // only the playback state is copied before the handover.
                if (!current.isIdentical(playlist)) {
                    // A service playing some other podcast's playlist is left alone: the method
                    // returns without handing newPlaylist over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is trusted only if it still points at the item
                    // being played; otherwise that item is searched in the new playlist, first as
                    // an item and then by uri, so a reordered playlist finds the track at its new
                    // position.
                    int index = current.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(current.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state so play and pause marks
                // in the rows stay right after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it; the title view is
     * looked up lazily, and a layout without it just keeps the stored text.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static boolean isNowPlayingShown() {
        return false;
    }

    /**
     * Start playing the given track of the playlist.
     */
    private void autoPlay(int trackIndex) {
        // The current index is set first so the service starts at this track and the rows
        // highlight it even if nothing else below runs.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read through the adapter, so nothing plays before bindAdapter has created it
        // or without a service.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);

            // When the cache service is bound, a non-negative value from getCacheIndex for the uri
            // is passed as SEEK_TO; a negative value sends no seek extra.
            if (cacheService != null) {
                int seekTo = cacheService.getCacheIndex(item.uri);

                if (seekTo >= 0) {
                    intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            // titleView is cleared so the next setStatusText looks the view up again.
            titleView = null;

            // Starting the service does not give this activity a reference to it, so it also binds
            // unless already bound; audioStarting keeps onStart from binding twice and lets onStop
            // unbind a bind still pending.
            if (!audioBound) {
                audioStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Ask SetRingtoneService to use the given track as ringtone, notification
     * or alarm sound.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index with an item,
        // not a live stream, and telephony for the ringtone type. Each failure shows its own long
        // toast and sends nothing to the service.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without telephony are refused only the ringtone type; notification
                    // and alarm sounds still go ahead.
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the sound type; it
                    // reports back through RINGTONE_SET or ERROR broadcasts, which
                    // SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        // The alarm type is tested first; ringtone and notification types map through the switch,
        // and any other value throws IllegalArgumentException, for example 99 gives "Invalid type:
        // 99".
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    private static boolean isAutoPlayOnLoad() {
        return false;
    }

    private static String buildEventName() {
        // Lower-cases the fixed word and adds a suffix, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Ask PlaylistManager to expand the playlist from the app resources.
     */
    private void expandPlaylist() {
        // Before the EXPAND request, the manager's current playlist is set to an empty playlist
        // carrying this podcast's id, manual type, modes and episode item class, the same settings
        // onCreate uses when it builds the playlist directly.
        Intent intent = new Intent(
                "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast_1590134149_be4e7fd18f_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        playlistBuilder.id = "Podcast_1590134149_be4e7fd18f/podcast_playlist_0";
        playlistBuilder.playlistType = Playlist.PlaylistType.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f_Episode";
        Podcast_1590134149_be4e7fd18f_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The four resource arrays are passed by id for the manager to read itself, and
        // SAVE_AFTER_EXPANDING with the same file name asks it to store the result where
        // loadPlaylist looks.
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1590134149_be4e7fd18f_track_files);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1590134149_be4e7fd18f_track_titles);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1590134149_be4e7fd18f_track_descriptions);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1590134149_be4e7fd18f_track_types);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner starts here and stops on the PLAYLIST_EXPANDED broadcast or an ERROR
        // broadcast with status ERROR_EXPANDING.
        startRefreshProgress();
    }

    /**
     * Attach the playlist to the RecyclerView and start a pending auto-play.
     */
    private void bindAdapter() {
        if (recycler == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context menu
        // listener, the row layout and the current cache service, which may still be null. Later
        // calls swap the playlist into the existing adapter and add the cache snapshot once the
        // service is bound.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast_1590134149_be4e7fd18f));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null) {
                    adapter.setCacheSnapshot(cacheService);
                }
            }
        }

        // Each rebind scrolls to the row saved under listIndex, so replacing the playlist does not
        // jump the list back to the top.
        restoreListPosition();

        // Auto-play needs both a playlist and the service; if the service binds later,
        // onServiceConnected runs the same check.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||: a stopped service always starts the requested track, a
                // paused one only when it holds another playlist. The launch index is consumed
                // either way.
                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    autoPlay(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // With no launch index, the flag decides whether track 0 is started under the same
                // service-state test.
                if (!autoPlayPending) {
                    return;
                }

                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !thisPlaylist) {
                    autoPlay(0);
                }
            }

            // The flag is cleared whether or not playback started, so the start is tried only
            // once.
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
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

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Row 0 is used when nothing was saved; the value is the first fully visible row that
            // saveState wrote.
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Store the list position and the playlist state in the preferences.
     */
    private void saveState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible such as with
            // an empty list, is saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // The playback state is stored by its enum name next to the current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, on the main thread when called from onPause.
                    editor.commit();
                }
            }
        }
    }

    private boolean serviceHoldsThisPlaylist() {
        // Gates service broadcasts and the previous and next buttons, so this screen drives the
        // service only when it is playing this podcast.
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant existed for writing system settings, so access is
        // reported as available.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    private void startCacheTask() {
        // A running scan is cancelled with interruption before a new one is created. execute uses
        // the serial executor, so the new task starts only after the cancelled one returns, and
        // the cancelled one skips onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheStatusTask();

        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present, so only a device reporting
        // PHONE_TYPE_NONE is refused ringtones.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        boolean startLater;

        // Before onCreateOptionsMenu has run there is no refresh item; progressActive then stays
        // true so the menu starts the spinner when it finds the item.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }

        progressActive = startLater;
    }

    private void stopRefreshProgress() {
        // progressActive is cleared even without a menu item, so a pending start is also
        // cancelled.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressActive = false;
    }

    /**
     * Save the playlist that may be currently stored with PlaylistManager.
     */
    private void saveExistingPlaylist() {
        // The playlist is passed by setting it as the manager's static current playlist rather
        // than as an extra, so that assignment has to happen before the service handles the SAVE
        // intent.
        Intent intent = new Intent(
                "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.action.SAVE",
                null, this, Podcast_1590134149_be4e7fd18f_PlaylistManager.class);

        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Podcast_1590134149_be4e7fd18f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1590134149_be4e7fd18f_Episode.class);

        // CLEAR_TOP brings back an episode screen already in the task instead of stacking another.
        // The playlist travels through the manager's current playlist and the row as TRACK_INDEX.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1590134149_be4e7fd18f_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdLoader.runAfterInterstitial with an ActivityLauncher runnable
        // instead of starting the activity directly.
        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each item's id carries the row position and its group id the action, which
        // onContextItemSelected switches on. Invalid positions get no items at all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isCurrent = true;

                // A remote item with no local copy gets download, cancel, stream and transport
                // entries; any other item, including a null one, gets play, transport and delete
                // entries in the else branch.
                if ((item != null) && item.isRemote() && !item.isLocalFile()
                        && !cacheService.hasLocalFile(item.uri)) {
                    if (downloadEnabled) {
                        String path = item.uri;
                        CacheItem.CacheStatus status;
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing, and download-and-play is also left out while it
                        // streams.
                        boolean canDownload = (cacheService != null)
                                && ((status = cacheService.getItemStatus(path)) != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);

                        if (canDownload) {
                            if (cacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if ((cacheService != null)
                            && (cacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String path = item.uri;
                    CacheItem.CacheStatus status;
                    // Stream appears unless the item is already streaming, downloading, downloaded
                    // or playing.
                    boolean canStream = (cacheService != null)
                            && ((status = cacheService.getItemStatus(path)) != CacheItem.CacheStatus.STREAMING)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING);

                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // isCurrent holds only when the service plays this playlist and this row is
                    // its current index, so audioService is non-null wherever isCurrent is tested.
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop and rewind need the current row to be playing or paused, and rewind
                    // also a position above 0. For any other row rewind appears when the cache
                    // reports an index above 0 for the uri.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }

                    // Here the playback state comes from the local playlist, not the service; play
                    // shows unless this row is current and playing.
                    AudioService.PlaybackState state = playlist.playbackState;

                    if (!isCurrent || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getCacheIndex(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when the cache holds a local file for the item.
                    if ((item != null) && cacheService.hasLocalFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share does not depend on the cache service and is added for every valid row while
            // sharing is enabled.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1590134149_be4e7fd18f_activity_title);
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
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. resultCode
        // is not used; access is checked again with canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access granted, the stored action continues through startStorageAction,
                // which may still have to ask for storage permission.
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    startStorageAction(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the local playlist to the service and starts its current index, or track
            // 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // only the local current index moves and the rows are redrawn, without starting
                // playback.
                if (serviceHoldsThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (serviceHoldsThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                    return;
                }

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    return;
                }

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    getString(R.string.audio_shuffle_is_on);
                    return;
                }

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step; a missing playlist or mode counts as OFF.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu; NO_POSITION means the item
        // did not come from a row's menu and goes to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 4: {
                Intent shareIntent = null;

                // When describeTrack yields nothing, the share text falls back to listening_to
                // with the activity name.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(trackIndex);

                        if (selected != null) {
                            String text = describeTrack(selected);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AnalyticsUtils.getActivityName(this,
                                                analyticsId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) && audioItem.isRemote() &&
                            !audioItem.isLiveStream()) {
                        // A fresh request code per request keeps this pending play intent from
                        // matching another, since extras such as the track index do not
                        // distinguish pending intents.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent onLoadIntent = createPlayIntent(this,
                                playlist, trackIndex, audioItem.title,
                                requestCode);

                        if (onLoadIntent != null) {
                            // With a bound cache service the download starts directly, given the
                            // play intent; otherwise a DOWNLOAD intent with AUTOPLAY and the play
                            // intent goes to the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false, true, onLoadIntent);
                            } else {
                                final Intent intent = new Intent(
                                        "com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                                intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT",
                                        onLoadIntent);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // A plain download with no play intent, again only for remote items that are not live
            // streams.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) && audioItem.isRemote() &&
                            !audioItem.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadAudio(audioItem.uri, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs a bound cache service; without one the request is dropped.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }

                break;

            // Stream (14) and play (15) both go through autoPlay for the row.
            case 14:
            case 15:
                autoPlay(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the service's current track of this
            // playlist; other rows do nothing.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (thisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                }

                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (thisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                }

                break;

            // Rewind needs the service. For the current row it seeks to 0 and sets the cache
            // priority to 0; for any other row only the priority is set. The rows redraw when
            // either happened.
            case 18: {
                boolean plistUpdated = false;

                if (audioService != null) {
                    if (playlist != null) {
                        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (thisPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            }

                            plistUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            plistUpdated = true;
                        }

                        if (plistUpdated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;
            }

            // Ringtone actions 1, 2 and 3 each need write-settings access first, then storage
            // permission; each step stores the code and track for the later callbacks.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        startStorageAction(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }

                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        startStorageAction(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }

                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        startStorageAction(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }

                break;

            // Deletion goes to the bound cache service, or to the cache service by a DELETE intent
            // when unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                "com.soldedex.andapps21.AudioCache.action.DELETE", null,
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

            // pendingItem is set before showDialog(3) because onPrepareDialog reads it to start
            // the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);

        }

        // Every handled group returns true, even when its checks skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1590134149_be4e7fd18f_activity_title);

        // Row changes do not alter the list's size, so the RecyclerView need not lay itself out
        // again on each adapter change.
        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The analytics id is read only while it is still -1, so it is fetched once per instance.
        if (analyticsId == -1) {
            analyticsId = AnalyticsUtils.getActivityId(this);
        }

        boolean showingInfo = false;

        // State saved by onSaveInstanceState restores the track info dialog and its fields; a
        // saved pendingItem means a fetch was running when the old instance went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");

            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A launch track of -1 means none; bindAdapter or onServiceConnected consumes it,
            // whichever finds both playlist and service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no request is sent here; its broadcast
        // delivers the playlist, and only the flags and spinner are restored.
        if (!Podcast_1590134149_be4e7fd18f_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager and its stored file; others are built
            // directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1590134149_be4e7fd18f_track_types,
                    R.array.Podcast_1590134149_be4e7fd18f_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // The maximum playlist age is one day. It is 0 when the track info dialog is being
                // restored.
                long maxAgeMillis = ((!showingTrackInfo && !showingInfo) ? DateUtils.DAY_IN_MILLIS : 0L);

                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built and bound at once; if the service binds later,
                // onServiceConnected hands the playlist over.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

                playlistBuilder.id = "Podcast_1590134149_be4e7fd18f/podcast_playlist_0";

                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Podcast_1590134149_be4e7fd18f_track_files,
                        R.array.Podcast_1590134149_be4e7fd18f_track_titles,
                        R.array.Podcast_1590134149_be4e7fd18f_track_descriptions,
                        R.array.Podcast_1590134149_be4e7fd18f_track_types);

                resourceBuilder.playlistType = Playlist.PlaylistType.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f_Episode";

                playlist = resourceBuilder.build();

                bindAdapter();
            }
        } else {
            // Without saved state the flags are computed again; with it they were already read
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1590134149_be4e7fd18f_track_types,
                        R.array.Podcast_1590134149_be4e7fd18f_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast_1590134149_be4e7fd18f_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout rootView = findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, rootView);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 is the track info dialog. infoView is replaced each time it is built, and
            // both OK and cancel clear showingTrackInfo so updateView stops filling it.
            case 2:
                infoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title).setView(
                        infoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();

            case 3:
                // Dialog 3 is the indeterminate progress dialog shown while a fetch runs.
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(
                        getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, clears the pending item and removes the
                        // dialog. With infoTask already null, as after showTrackInfo, the listener
                        // does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };

                progress.setOnCancelListener(cancelListener);

                return progress;

            default:
                return super.onCreateDialog(id);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // While sharing is shown, the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (shareMenuShown) {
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

        // refreshItem is kept only when a refresh is needed; a spinner requested before the menu
        // existed (progressActive) starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressActive) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Build and load the ad into the ad view.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout rootView = findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, rootView);
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled with interruption and the service reference dropped; the
        // bindings were already released in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent i = new Intent(this,
                    PodcastPreferences.class);

                startActivity(i);

                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(stopIntent);
                }

                break;

            case R.id.share: {
                String text = "";

                // An active service supplies its now-playing text, skipped when it equals
                // no_track, followed by the current item's uri; otherwise the playlist's current
                // item is described.
                if ((audioService != null) && audioService.isActive()) {
                    String audioText = audioService.getNowPlayingText();

                    if ((audioText != null) && (audioText.length() > 0) &&
                            !audioText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, audioText);
                    }

                    AudioItem selected = audioService.getCurrentItem();

                    if (selected != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += selected.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    AudioItem selected = playlist.getCurrentItem();

                    text = describeTrack(selected);
                }

                // With nothing to describe, the text falls back to listening_to with the activity
                // name, so a share always has text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        AnalyticsUtils.getActivityName(this, analyticsId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                break;
            }

            // Both shuffle items leave handled false, so they go to the base class.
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

            // The repeat items set the mode without a toast; without a playlist they go to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.goto_current_track: {
                boolean thisPlaylist = false;
                int currentIndex = -1;

                if ((playlist != null) && (audioService != null)) {
                    thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }

                // Same test as onPrepareOptionsMenu: the service must play this playlist and a
                // current index must exist.
                if (!thisPlaylist || (currentIndex == -1)) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent episodeIntent = new Intent(this, Podcast_1590134149_be4e7fd18f_Episode.class);

                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast_1590134149_be4e7fd18f_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(episodeIntent);
                }

                break;
            }

            case R.id.refresh: {
                // The list position is saved first, since the rebind after expansion scrolls back
                // to the saved row.
                saveState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default:
                handled = false;

                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // saveState runs on every pause so restoreListPosition always has the latest row.
        saveState();

        // onRetainCustomNonConfigurationInstance sets it again later in the same teardown when a
        // configuration change recreates the activity.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Dialog 2 is refilled from the stored fields each time it shows, including after
                // recreation.
                updateView(this);

                break;
            }

            case 3: {
                // The fetch runs only when pendingItem is set. Live streams are queried by
                // StreamInfoTask when isNewUrl returns true for their path, and otherwise shown
                // with empty metadata. Assets are read through a file descriptor, and anything
                // else over HTTP.
                final AudioItem selected = pendingItem;

                if (selected != null) {
                    if (selected.isLiveStream()) {
                        if (isNewUrl(selected.uri)) {
                            // pendingItem stays set while the fetch runs, so onSaveInstanceState
                            // can save it.
                            pendingItem = selected;

                            StreamInfoTask.DownloadListener streamCallback =
                                    new Podcast_1590134149_be4e7fd18f_StreamInfoDownloadListener(this, selected);

                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);

                            // infoTask is stored before execute so cancelling the progress dialog
                            // can stop it.
                            infoTask = streamTask;
                            streamTask.execute(new String[]{selected.uri});

                            break;
                        }

                        showTrackInfo(this, selected, StreamMetadata.empty());

                        break;
                    }

                    pendingItem = selected;

                    InfoListener callback = new Podcast_1590134149_be4e7fd18f_TrackInfoLoadListener(this, selected);

                    if (selected.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(
                                callback);

                        infoTask = assetTask;

                        try {
                            String fileName = selected.uri;
                            // The playlist must be non-null here, since its folder prefixes the
                            // asset path.
                            String folder = playlist.folder;

                            // The asset path is the playlist folder plus the item path. For
                            // example, folder "Podcast_1590134149_be4e7fd18f/podcast_playlist_0"
                            // and path "ep1.mp3" open
                            // "Podcast_1590134149_be4e7fd18f/podcast_playlist_0/ep1.mp3". A null
                            // or empty folder opens the path as is.
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(
                                    fileName);

                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // The task stays unexecuted; the track info runnable is posted so the
                            // dialog still appears.
                            e.printStackTrace();

                            // If the asset cannot be opened, the dialog still appears, with the
                            // item's own title and description.
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Podcast_1590134149_be4e7fd18f_ShowTrackInfoRunnable(this, selected));
                            }
                        }

                        break;
                    }

                    // Items that are neither live streams nor assets are fetched by HttpInfoTask
                    // from their uri.
                    HttpInfoTask httpTask = new HttpInfoTask(callback);

                    infoTask = httpTask;

                    httpTask.execute(new String[]{selected.uri});
                } else {
                    // With no item to fetch, the progress dialog is removed on a later turn of the
                    // UI loop, after the current showDialog call has finished, and a toast says
                    // that no track info could be had.
                    if (handler != null) {
                        handler.post(new Podcast_1590134149_be4e7fd18f_TrackInfoErrorRunnable(this));
                    }
                }

                break;
            }

            default:
                break;

        }
    }

    /**
     * Show the go-to-current-track item only when this playlist has a current
     * track in the audio service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        if ((item = menu.findItem(R.id.goto_current_track)) != null) {
            boolean thisPlaylist = false;
            int currentIndex = -1;

            if ((playlist != null) && (audioService != null)) {
                thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }

            item.setVisible(thisPlaylist && (currentIndex != -1));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match those sent from startStorageAction. An empty grantResults, which
        // the platform gives when the request is interrupted, counts as denied.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every answer, granted or not.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to a stopped activity with an expandable playlist, EXPANDED status runs the
        // expansion again, while SAVED reloads a stored playlist up to one day old.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast_1590134149_be4e7fd18f_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Remember that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // A non-null pendingItem tells onCreate a fetch was running, which forces a maximum
        // playlist age of 0.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressActive);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The play mode is read from the podcast preferences on every start.
        streamMode = PodcastPreferences.getPlayMode(this);

        // audioStarting prevents a second bind while one is pending; onServiceConnected sets
        // audioBound.
        if (!audioBound && !audioStarting) {
            audioStarting = true;

            Intent startIntent = new Intent("com.soldedex.andapps21.audio.action.START", null, this,
                    AudioService.class);

            startIntent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            final Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises it to the activity's priority while bound.
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            cacheService.switchCurrentFile(AUDIO_CACHE_FILE);
            cacheService.preloadCache(PRELOADED_AUDIO_CACHE_FILE);
        }

        // Each receiver is made and registered only while its field is null, so repeated onStart
        // calls never register twice; onStop unregisters and clears them.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");

            filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            boolean expanding = Podcast_1590134149_be4e7fd18f_PlaylistManager.isSavingOrExpanding(this);

            if (!expanding) {
                saveExistingPlaylist();
            }
        }

        // The scan reads both services, which are released below, so it is cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService runs even for a bind still pending, because bindService has already
        // registered the connection.
        if (audioBound || audioStarting) {
            unbindService(audioConnection);

            audioBound = false;
            audioStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        if (adapter != null) {
            adapter.setCacheSnapshot(null);
        }

        // The cache is asked to save while cacheService may still be set, before the binding is
        // released.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheStarted = false;
            // cacheService is cleared here, while audioService is kept until onDestroy.
            cacheService = null;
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

        // The view references are dropped, so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTextColor) {
        // A swatch value of -1 keeps the previous toolbar color.
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Both list and controls come from the audio_main layout.
        int layoutId = R.layout.audio_main;

        setContentView(layoutId);
    }

    /**
     * BroadcastReceiver for SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * BroadcastReceiver for PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // replaceAudioList is computed before playlist changes: the service takes the new
                // list when it has none or holds the old version of this playlist.
                boolean replaceAudioList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded playlist takes the repeat mode from getRepeatMode and the shuffle
                // mode from getShuffleMode, replacing the stored ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist replacement = Podcast_1590134149_be4e7fd18f_PlaylistManager.getCurrentPlaylist();

                if (replacement != null) {
                    playlist = replacement;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The merge keeps the service's current track, bindAdapter shows the list and
                    // may start auto-play, and the playlist is saved again with its new modes.
                    mergeWithServicePlaylist(playlist);
                    bindAdapter();
                    saveExistingPlaylist();

                    if (replaceAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayOnLoad();
                    isLoggingEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no stored playlist is loaded, it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean replaceAudioList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist replacement = Podcast_1590134149_be4e7fd18f_PlaylistManager.getCurrentPlaylist();

                if (replacement != null) {
                    playlist = replacement;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);
                    bindAdapter();

                    if (replaceAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops whether or not a replacement was found.
                stopRefreshProgress();
            } else if (!"com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.soldedex.andapps21.Podcast_1590134149_be4e7fd18f.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR broadcast with status ERROR_EXPANDING acts, stopping the spinner;
                // PlaylistStatus.valueOf throws for a status name it does not know.
                String statusString = intent.getStringExtra(
                        "com.soldedex.andapps21.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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
     * BroadcastReceiver for AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updated = false;

            isCacheEnabled();

            String action = intent.getAction();

            if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                updated = true; // Always refresh views on status change.
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only for uris in this playlist.
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fromUri) != -1) {
                            Toast.makeText(Podcast_1590134149_be4e7fd18f.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");

                // Only this podcast's two cache files restart the status scan; loads of other
                // files are ignored.
                if ((fileName != null) && (fileName.equals(AUDIO_CACHE_FILE) ||
                        fileName.equals(PRELOADED_AUDIO_CACHE_FILE))) {
                    startCacheTask();

                    // Always refresh views when the download cache is loaded, to
                    // make sure item status is visible.
                    updated = true;
                }
            } else if (!"com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
                // CANCELLED is ignored; ERROR shows the service's message when it is non-empty.
                String toastText = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");

                if ((toastText != null) && (toastText.length() > 0)) {
                    Toast.makeText(Podcast_1590134149_be4e7fd18f.this, toastText, Toast.LENGTH_LONG).show();
                }
            }

            // Only status changes and cache loads redraw the list.
            if (updated) {
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * BroadcastReceiver for AudioService broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service plays this playlist, so another podcast's
            // playback leaves this screen untouched.
            if (!serviceHoldsThisPlaylist()) {
                return;
            }

            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the time text; after onStop has cleared
                // the seek bar, nothing is shown.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.soldedex.andapps21.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (timeCurrentView == null) {
                        timeCurrentView = findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMilliseconds(position));
                    }

                    return;
                }

                isLoggingEnabled();
            } else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingShown();
            } else if (!"com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                // A service error message becomes the status text.
                String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");

                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Syncs the cache status of the playlist items with the files in storage
     * and with the playback state of the audio service.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean retVal = false;
            // The service is copied to a local once, so the whole scan uses one service even if
            // onStop clears the field meanwhile.
            final AudioCacheService cacheService = Podcast_1590134149_be4e7fd18f.this.cacheService;

            if ((playlist != null) && (cacheService != null)) {
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isStorageWritable();

                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its current item.
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();

                    int length = playlist.size();

                    // Cancellation is checked between items, so a cancel stops the scan after the
                    // current item.
                    for (int i = 0; (i < length) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);

                            if (cacheService.containsItem(path)) {
                                CacheItem cacheItem = cacheService.getCacheItem(path);

                                // A retained item loses retention when its file is gone or storage
                                // is unavailable; an unretained DOWNLOADED item gains it when the
                                // file exists, else drops to NONE.
                                if (cacheItem.retained) {
                                    boolean localExists = storageAvailable
                                            && localFileExists(cacheService, cacheItem.fileName);

                                    if (!localExists) {
                                        // The downloaded file cannot be found; stop retaining it.
                                        cacheService.setItemRetained(path, false);

                                        retVal = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localExists = storageAvailable
                                            && localFileExists(cacheService, cacheItem.fileName);

                                    if (localExists) {
                                        // The downloaded file exists; mark it as retained.
                                        cacheService.setItemRetained(path, true);
                                    } else {
                                        cacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }

                                    retVal = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // QUEUED items resume downloading while storage is writable;
                                // PLAYING or STREAMING marks on any row that is not the service's
                                // current track become STOPPED.
                                if (storageWritable && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.isLiveStream()) {
                                        cacheService.downloadAudio(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!playingThis || !isCurrent) {
                                        cacheService.setItemStatus(path,
                                                CacheItem.CacheStatus.STOPPED);

                                        retVal = true;
                                    }
                                }
                            }

                            // The current row then gets its mark from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // the mark as it is.
                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(path,
                                                CacheItem.CacheStatus.STREAMING);
                                        retVal = true;
                                    } else {
                                        cacheService.setItemStatus(path,
                                                CacheItem.CacheStatus.PLAYING);
                                        retVal = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(path,
                                            CacheItem.CacheStatus.PAUSED);
                                    retVal = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and play marks are left
                    // alone.
                    int length = playlist.size();

                    for (int i = 0; (i < length) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String path = item.uri;

                            if (cacheService.containsItem(path)) {
                                CacheItem cacheItem = cacheService.getCacheItem(path);

                                if (cacheItem.retained) {
                                    boolean localExists = storageAvailable
                                            && localFileExists(cacheService, cacheItem.fileName);

                                    if (!localExists) {
                                        // The downloaded file cannot be found; stop retaining it.
                                        cacheService.setItemRetained(path, false);

                                        retVal = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localExists = storageAvailable
                                            && localFileExists(cacheService, cacheItem.fileName);

                                    if (localExists) {
                                        // The downloaded file exists; mark it as retained.
                                        cacheService.setItemRetained(path, true);
                                    } else {
                                        cacheService.setItemStatus(path, CacheItem.CacheStatus.NONE);
                                    }

                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return retVal;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean updated) {
            // The list redraws only when some status changed and the task was not cancelled.
            if (!isCancelled() && updated && (recycler != null)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
