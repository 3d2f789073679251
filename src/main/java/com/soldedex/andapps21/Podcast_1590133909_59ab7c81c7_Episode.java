/*
 * Shows one podcast episode from a shared playlist and drives its playback, download and cache
 * state. onStart takes the playlist from the playlist manager and loads the track at trackIndex.
 * It then binds the audio service and the audio cache service and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers.
 * Playback, pause, stop, download and delete are requested through intents or direct calls on the
 * bound services. Their broadcasts come back through the receivers and refresh the buttons, seek
 * bar, status text and menus only when they concern this screen's current track or file. Every
 * service call checks its reference first, because both references are null until the connection
 * callbacks run and again after onStop.
 */
package com.soldedex.andapps21;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The overridden hooks below feed the base activity's toolbar, analytics, parent navigation, ad
 * loading and menu handling.
 */
public class Podcast_1590133909_59ab7c81c7_Episode extends AndromoActivity {
    /**
     * Only onPrepareOptionsMenu and onCreateContextMenu read this flag. When it is false, the
     * options menu hides download, cancel and delete, and the context menu leaves out its two
     * download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Set in audioConnection.onServiceConnected and cleared by onServiceDisconnected and onStop.
     * Every use checks it for null, because it is null until the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only after a non-null service arrived. serviceConnecting is set before
     * bindService, so onStart and startAndBind don't bind twice while a connection is pending.
     */
    private boolean serviceBound;
    private boolean serviceConnecting;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Filled by cacheConnection and cleared in onStop. Most status, menu and download decisions
     * fall back to "not downloadable" or "no status" while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is set on connect even when the service reference is null. cacheConnecting guards
     * against a second bind from onStart, as with the audio flags.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * These views are looked up lazily on first use. statusView and seekBar are nulled in onStop,
     * so the next use after a restart looks them up again.
     */
    private TextView statusView, timeCurrentView, timeTotalView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private MenuItem gotoItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * -1 means the id has not been looked up yet. onCreate fills it once through AnalyticsUtils.
     */
    int analyticsId = -1;

    /**
     * Index of the shown episode in playlist, or -1 when none is loaded. loadTrack changes it only
     * when the playlist has an item at the new index. onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * May be the very instance the audio service holds, when a connection callback adopts the
     * service's playlist. Changes to its current index made by the service are then visible here.
     */
    private Playlist playlist;
    private boolean showShare = true;
    /**
     * Replaced in onStart by the stored preference. playTrack uses it to choose between streaming
     * and downloading a remote episode that is not cached yet.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Runs the delayed status restore after a DELETED broadcast. It is created on the thread that
     * builds the activity.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB tint for the play and pause icons and the control texts. applyIconColor overwrites it
     * from the toolbar theme or the toolbar swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private LocalBroadcastManager localBroadcast;

    /**
     * Reconciles this screen's playlist with the one the audio service already holds, then
     * refreshes the seek bar, the menu and the blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service. If get() yields null the callback
            // returns early, so serviceBound stays false and serviceConnecting stays set.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) return;
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar already reflects the
            // service's position if it is on this track.
            updateSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no tracks, so it takes this screen's playlist as player type 2.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(servicePlaylist)) {
                    // A different playlist replaces the service's only when that playlist is not
                    // preparing, playing or paused, so opening an episode doesn't cut off other
                    // audio in progress.
                    if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) && (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Same playlist: this screen switches to the service's instance so both share
                    // one current index and playback state.
                    playlist = servicePlaylist;
                }
                // The goto item's visibility depends on whether the playlists match, so the menu
                // is rebuilt.
                supportInvalidateOptionsMenu();

                // A paused service on this very track makes the elapsed time blink, as a
                // STATE_CHANGED Paused broadcast would.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if ((item != null) && (item.isSameItem(audioService.getCurrentItem()))) {
                            startBlink();
                        }
                    }
                }
            } else {
                // With no playlist of its own yet, this screen adopts the service's playlist only
                // if it is player type 2 and its owner matches this class, by exact name or by
                // containing classNameFragment. It then shows that playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2)) {
                    String name = Podcast_1590133909_59ab7c81c7_Episode.this.getClass().getName();
                    // classNameFragment is tested as a substring of the class name, so a short key can
                    // match several classes.
                    if ((name.equals(servicePlaylist.ownerClassName)) || (name.contains(servicePlaylist.classNameFragment))) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference so later calls take their "no service" branches.
            // serviceConnecting is left as it was.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Runs once the cache service is bound. It loads the cache files, then fills status,
            // seek position and menu items for the loaded track.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected and this podcast's own file is preloaded into
                // it. onStart repeats the same pair when the service is already bound.
                audioCacheService.switchCurrentFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1590133909_59ab7c81c7_cache.dat");

                // Nothing track-specific is done when no playlist is set yet. A later loadTrack
                // then reads the status itself.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);

                        // isCurrentTrack is true when the audio service holds this playlist and
                        // sits on trackIndex. In that case the service's live position wins over
                        // the cached one.
                        boolean isCurrentTrack = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (audioService.currentTrackIndex == trackIndex) isCurrentTrack = true;
                            }
                        }
                        // Example: a stored cache index of 120000 puts the seek bar at 120000 and
                        // the time text at the matching minutes and seconds, but only when the
                        // service is elsewhere.
                        if (!isCurrentTrack) restoreProgress(item.uri);
                    }
                    // Download, cancel and delete visibility all need the cache service, so they
                    // are recomputed now that it is present.
                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared on an unexpected disconnect. cacheConnecting is left as it was.
            cacheBound = false;
            audioCacheService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title used for analytics. It is the same string resource as the toolbar title set in
        // onCreate.
        return getString(R.string.Podcast_1590133909_59ab7c81c7_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for every episode screen.
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
    protected boolean isParentReachable() {
        // Delegates to the shared static parentChecker with the "material" key. The base activity
        // decides from the result how upward navigation behaves.
        return (parentChecker.isParentReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A tap plays the loaded track in the mode last read from preferences. updatePlayButtons
     * attaches it to the buttons area while nothing plays.
     */
    private class PlayClickListener implements View.OnClickListener {
        public void onClick(View view) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * A tap pauses, but only when the service is on this playlist and track, as pauseCurrent
     * checks.
     */
    private class PauseClickListener implements View.OnClickListener {
        public void onClick(View view) {
            pauseCurrent();
        }
    }

    /**
     * Sets both the bar and the elapsed time text back to zero. The bar is skipped if the layout
     * has none.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * startService lets the service outlive this screen's binding. The bind happens only when not
     * already bound; otherwise the seek bar is refreshed right away, because no connection
     * callback will follow.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceConnecting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Chooses how to play trackIndex. Local files and assets play directly. A remote episode that
     * is not a live stream plays from the cache when a local copy exists; otherwise it streams or
     * downloads according to mode. Nothing happens for an invalid index or for a live stream.
     */
    private void playTrack(PlayMode playMode) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            // The playlist is handed to the service before the PLAY intent, so the intent's
            // TRACK_INDEX points into this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                Intent intent;
                if (item.isLocalFile() || item.isAsset()) {
                    intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    // Playback starts where the seek bar shows. Example: a bar restored to 90000
                    // sends SEEK_TO 90000, and the cache service is given the same uri and
                    // position.
                    int seek = getSeekPosition();
                    intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seek);
                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(item.uri, seek);
                    }
                    // The status text is set optimistically before the service reports a state.
                    // STATE_CHANGED broadcasts correct it later.
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBind(intent);
                } else if ((!item.isLiveStream()) && item.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                            int seek = getSeekPosition();
                            intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seek);
                            audioCacheService.setItemPriority(item.uri, seek);
                            CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PLAYING;
                            // A local copy exists, but if the service is already streaming this
                            // same file the label stays STREAMING instead of PLAYING.
                            if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isStreaming())) {
                                newStatus = CacheItem.CacheStatus.STREAMING;
                            }
                            setStatusText(newStatus);
                            startAndBind(intent);
                        } else {
                            // No local copy. STREAM mode plays straight from the uri; any other
                            // mode goes to the download branch.
                            if (playMode == PlayMode.STREAM) {
                                intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                                int seek = getSeekPosition();
                                intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seek);
                                audioCacheService.setItemPriority(item.uri, seek);
                                CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.STREAMING;
                                // The reverse of the cached case: the label shows PLAYING if the
                                // service is on this file and already playing from the cache.
                                if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) && (audioService.isPlayingCached())) {
                                    newStatus = CacheItem.CacheStatus.PLAYING;
                                }
                                setStatusText(newStatus);
                                startAndBind(intent);
                            } else {
                                // A download starts only when the file is not already queued,
                                // downloading, downloaded or playing, so a second tap doesn't
                                // queue it twice.
                                if (isDownloadable(item.uri)) {
                                    String fromUri = item.uri;
                                    if ((fromUri != null) && (fromUri.length() > 0)) {
                                        // Downloads need external storage. Without it only a toast
                                        // is shown and nothing is queued.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setItemPriority(item.uri, getSeekPosition());

                                            // The autoplay flag passed here is true, with the list
                                            // screen's play PendingIntent. The download-only menu
                                            // paths pass false and send AUTOPLAY false when
                                            // unbound. On failure only a toast is shown and the
                                            // status text is left unchanged.
                                            final PendingIntent autoPlayIntent = Podcast_1590133909_59ab7c81c7.createPlayPendingIntent(
                                                    this, playlist, trackIndex, item.title, IdGenerator.nextId());
                                            if (!audioCacheService.startDownload(fromUri, false, true, autoPlayIntent)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // A remote episode can't be checked against the cache without the cache
                        // service, so nothing is played.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Looks the bar up once and reuses it until onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Current bar position in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int seek = 0;
        if (getSeekBar() != null) {
            seek = seekBar.getProgress();
        }
        return seek;
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its own label. The view is
     * looked up on first use.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Shows free text, such as download progress or error messages, in the same view setStatusText
     * uses.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * The cache service's status wins unless it is NONE or the service is unbound. Example: a
     * downloaded file that starts playing shows DOWNLOADED, not the PLAYING default.
     */
    private CacheItem.CacheStatus resolveStatus(String path, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            newStatus = audioCacheService.getItemStatus(path);
        }
        if (newStatus == CacheItem.CacheStatus.NONE) {
            newStatus = defaultStatus;
        }
        return newStatus;
    }

    /**
     * Uri of the loaded episode. With no playlist or no item it returns an empty string, which
     * isCurrentFile and the receivers never treat as a match.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) return (item.uri);
        }
        return "";
    }

    /**
     * NONE when the cache service is not bound. loadTrack uses it to decide whether the download
     * bar stays visible.
     */
    private CacheItem.CacheStatus getItemStatus(String path) {
        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) {
            newStatus = audioCacheService.getItemStatus(path);
        }
        return newStatus;
    }

    /**
     * Does nothing without the cache service, so the previous status text stays.
     */
    private void updateStatus(String path) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getItemStatus(path));
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlaylistActive() {
        boolean active = ((audioService != null) && (playlist != null));
        if (active) active = playlist.isSamePlaylist(audioService.getPlaylist());
        return active;
    }

    /**
     * Compares the service's current index with trackIndex, not its play state. It is true even
     * when that track is stopped.
     */
    private boolean isPlayingCurrentTrack() {
        boolean current = isPlaylistActive();
        if (current) current = (audioService.currentTrackIndex == trackIndex);

        return current;
    }

    /**
     * Uses the playlist's own current index. That index can match trackIndex while the service
     * holds a different playlist.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * The context menu and onPrepareOptionsMenu use this to offer cancel. With no cache service it
     * returns false.
     */
    private boolean isQueuedOrDownloading(String path) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getItemStatus(path);
        return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
    }

    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING counts. Example: STREAMING,
     * PAUSED or NONE returns true, so streaming or paused episodes can still be downloaded. False
     * when the cache service is unbound.
     */
    private boolean isDownloadable(String path) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getItemStatus(path);
        return ((status != CacheItem.CacheStatus.QUEUED) &&
                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                (status != CacheItem.CacheStatus.PLAYING));
    }

    /**
     * Narrower than isQueuedOrDownloading: refreshMenuItems uses it, so a queued file does not
     * show cancel until onPrepareOptionsMenu runs.
     */
    private boolean isDownloading(String path) {
        if (audioCacheService == null) return false;

        CacheItem.CacheStatus status = audioCacheService.getItemStatus(path);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Null or empty paths never match, even though getCurrentFile returns an empty string when no
     * track is loaded.
     */
    private boolean isCurrentFile(String path) {
        if ((path == null) || (path.length() == 0)) return false;

        return (path.equals(getCurrentFile()));
    }

    /**
     * Hides the download bar, looking it up on first use.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Shows goto only when the service holds this playlist and its current index is elsewhere. The
     * menu is invalidated only when visibility actually flips, so repeated calls cost nothing.
     */
    private void updateGotoItem() {
        if (gotoItem != null) {
            boolean visible = gotoItem.isVisible();
            boolean newVisible = ((audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack()));
            if (visible != newVisible) {
                gotoItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same visibility rules as onPrepareOptionsMenu to the cached menu items and
     * invalidates the menu only if one of them changed. Before onCreateOptionsMenu runs, the items
     * are null and nothing happens.
     */
    private void refreshMenuItems() {
        boolean invalidate = false;

        if ((audioCacheService == null) || (playlist == null)) {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        } else {
            String path = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel need a remote track with no local copy. Delete needs a remote
            // track that has one.
            boolean canDownload = ((item != null) && ((item.isRemote()) && (!audioCacheService.hasLocalFile(path))));

            boolean currentVisible;
            boolean newVisible;
            if (downloadItem != null) {
                currentVisible = downloadItem.isVisible();
                newVisible = ((canDownload) && (isDownloadable(path)));
                if (currentVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                currentVisible = cancelDownloadItem.isVisible();
                newVisible = ((canDownload) && (isDownloading(path)));
                if (currentVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                currentVisible = deleteItem.isVisible();
                newVisible = ((item != null) && (item.isRemote()) && (audioCacheService.hasLocalFile(getCurrentFile())));
                if (currentVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidate = true;
                }
            }
        }

        if (invalidate) supportInvalidateOptionsMenu();
    }

    /**
     * playing is true while audio plays: the pause button is shown. A tap anywhere on the buttons area
     * then pauses; otherwise it plays.
     */
    private void updatePlayButtons(boolean playing) {
        // The views are looked up on first use. Either button missing from the layout is skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the seek bar at the position the cache service holds for this uri, in milliseconds.
     * Zero or a negative value leaves the bar untouched.
     */
    private void restoreProgress(String fromUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getCacheIndex(fromUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMilliseconds(progress));
                }
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts. State changes are applied only when they
     * concern this playlist's current track at trackIndex.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");

                boolean isCurrent = false;
                // Player type 2 is the type this screen gives the service. The broadcast item must
                // also be the same item as the playlist's current one.
                if ((playerType == 2) && (playlist != null) && (currentItem != null)) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (currentItem.isSameItem(playlist.getCurrentItem())) isCurrent = true;
                    }
                }

                if (isCurrent) {
                    // The STATE extra must be the name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);

                    updatePlayButtons(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PLAYING;
                        String path = getCurrentFile();
                        // The cache status, for example DOWNLOADED, overrides the plain PLAYING
                        // label when the cache service knows the file.
                        newStatus = resolveStatus(path, CacheItem.CacheStatus.PLAYING);
                        setStatusText(newStatus);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // Paused makes the elapsed time blink and keeps the seek position on
                        // screen.
                        startBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped clears the position and shows the cached status, or a blank line
                        // when the status is STOPPED.
                        resetSeekBar();
                        stopBlink();
                        CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.STOPPED;
                        String path = getCurrentFile();
                        newStatus = resolveStatus(path, CacheItem.CacheStatus.STOPPED);
                        setStatusText(newStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        // Shows buffering only for a remote episode without a local copy. When the
                        // cache service is unbound the episode counts as not cached.
                        boolean buffering = false;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && (item.isRemote())) {
                                buffering = ((audioCacheService == null) || (!audioCacheService.hasLocalFile(item.uri)));
                            }
                        }
                        if (buffering) setStatusMessage(getString(R.string.buffering));
                    }

                    // Once playback really starts, the goto item is re-evaluated, because the
                    // service's current track may now differ from this screen's.
                    if (state == AudioService.PlaybackState.Playing) updateGotoItem();
                } else {
                    // The broadcast is about another player or track, so the controls return to
                    // idle.
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlink();
                }
            } else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry the file uri, so this check alone decides relevance. The
                // seek value in milliseconds is shown and passed to the cache service with that
                // uri.
                String path = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                if (isCurrentFile(path)) {
                    int seek = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seek);
                        setCurrentTime(TimeFormatter.formatMilliseconds(seek));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(path, seek);
                    }
                }
            } else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it is playing this screen's
                // playlist.
                int newTrackIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
                if ((newTrackIndex != trackIndex) && (isPlaylistActive())) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                // An error is shown only while bound, and without detail text.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress, cancellation and errors for the loaded episode's uri. Broadcasts
     * for other uris are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows "x of y" and the bar uses the same
                        // conversion for max and progress. The bar stays visible only while
                        // progress is below max. With total 0 only the downloaded size is shown.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                            int progressUnits = TimeFormatter.toProgressValue(progress);
                            int totalUnits = TimeFormatter.toProgressValue(total);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalUnits);
                                downloadProgress.setProgress(progressUnits);
                                downloadProgress.setVisibility((progressUnits < totalUnits) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusMessage(TimeFormatter.formatDownloadedSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        // Progress can move an episode between queued and downloading, so the menu
                        // is recomputed.
                        refreshMenuItems();
                    }
                }
            } else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        // A cancelled or failed download removes the progress bar and brings back
                        // the download option.
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            } else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                        // The service's own message is used when present; otherwise the generic
                        // ERROR label.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the audio cache service's broadcasts by refreshing status, progress bar and menu
     * items for the loaded episode.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
                if (fileName != null) {
                    // Refreshes after either of the two cache files this screen selects in the
                    // cache service has loaded.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1590133909_59ab7c81c7_cache.dat")) refreshMenuItems();
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        refreshMenuItems();
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        refreshMenuItems();
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        // The service's playback position is stored along with DOWNLOADED so the
                        // resume point is kept. -1 from the service, or no service on this track,
                        // stores only the status.
                        if ((audioCacheService != null) && (playlist != null)) {
                            int position = -1;
                            // isPlayingCurrentTrack is true only with a bound audio service, so
                            // audioService is not null inside this branch.
                            if (isPlayingCurrentTrack()) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                audioCacheService.setItemPriorityAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion message stays for 4500 ms. Then the status is recomputed from the
                // audio service's play state, or from the cache status.
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The runnable reads the service fields when it runs. If onStop
                            // unbound both services in the meantime, only refreshMenuItems runs.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusText(audioCacheService.getItemStatus(getCurrentFile()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItemStatus(getCurrentFile()));
                                    }
                                    refreshMenuItems();
                                }
                            }, 4500L);
                        }
                        // The toast is shown at once, independent of the delayed status restore.
                        Toast.makeText(Podcast_1590133909_59ab7c81c7_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        refreshMenuItems();
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        refreshMenuItems();
                    }
                }
            } else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the path under the FILE extra instead of FROM_URI. Its
                // STATUS extra must name a CacheStatus constant.
                String path = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                if ((path != null) && (path.length() > 0)) {
                    if (path.equals(getCurrentFile())) {
                        String statusText = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
                        if (statusText != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);
                            setStatusText(status);
                            refreshMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tick shows or hides the elapsed time and flips blinkOn, so the text blinks while
     * paused. Nothing changes before timeCurrentView has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn;

    /**
     * Forces the time back to visible, so stopping mid-blink never leaves it hidden. It does
     * nothing until timeCurrentView exists.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Fills every episode view for index. trackIndex is set first, so getCurrentFile and the
     * status helpers called later already refer to the new episode. An index with no item leaves
     * the screen unchanged.
     */
    private void loadTrack(int index) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            trackIndex = index;

            String title = item.title;
            String description = item.description;

            String dateText = "";
            // A parseable date becomes relative text such as an abbreviated "3 days ago". An
            // unparseable one is shown as the raw string, and an empty one hides the date view.
            if ((item.date != null) && (item.date.length() > 0)) {
                Date date = DateParser.parse(item.date);
                Date now = new Date();
                if (date != null) {
                    dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                } else {
                    dateText = item.date;
                }
            }

            TextView titleView = (TextView) findViewById(R.id.title_text);
            if (titleView != null) titleView.setText(title);

            TextView trackView = (TextView) findViewById(R.id.track_text);
            if ((trackIndex != -1) && (playlist != null)) {
                // The track line is 1-based. Example: trackIndex 0 in a 12-item playlist gives the
                // arguments 1 and 12.
                String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackView != null) {
                    trackView.setText(trackText);
                    trackView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackView != null) trackView.setVisibility(View.GONE);
            }

            TextView dateTextView = (TextView) findViewById(R.id.date_text);
            if ((dateText != null) && (dateText.length() > 0)) {
                if (dateTextView != null) {
                    dateTextView.setText(dateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateTextView != null) dateTextView.setVisibility(View.GONE);
            }

            TextView descriptionView = (TextView) findViewById(R.id.description_text);
            if (descriptionView != null) {
                descriptionView.setText((description != null) ? description : getString(R.string.no_description));
            }

            // artist is the empty string here, so the else branch hides the heading, line and
            // text.
            String artist = "";
            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistView = (TextView) findViewById(R.id.artist_text);
            if (artist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(artist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            String path = item.uri;
            updateStatus(path);

            // The download bar is left alone while the episode is downloading, so reloading the
            // same track keeps the progress on screen.
            if (getItemStatus(path) != CacheItem.CacheStatus.DOWNLOADING) hideDownloadProgress();
            restoreProgress(path);

            // item.duration is in seconds and the seek bar runs in milliseconds. Example: 1800
            // becomes a max of 1800000. Zero keeps the previous max and total time.
            if (item.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(item.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(item.duration * 1000);
                }
            }

            updateGotoItem();

            refreshMenuItems();

            // Runs last, so the live service state can override the cache status set by
            // updateStatus above.
            syncPlaybackState();

            getActivityTitleForAnalytics();
            new StringBuilder("Podcast (")
                    .append(AnalyticsUtils.getActivityName(this, analyticsId))
                    .append(")");
        }
    }

    /**
     * Applies the same mapping of service state to controls as the STATE_CHANGED handler, but
     * reads the state from the bound service. Off this track it only resets the buttons and
     * blinking.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        if (!isPlayingCurrentTrack()) {
            updatePlayButtons(false);
            stopBlink();
            return;
        }

        // The pause button is shown only while the service is actually playing.
        updatePlayButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PLAYING;
            String path = getCurrentFile();
            newStatus = resolveStatus(path, CacheItem.CacheStatus.PLAYING);
            setStatusText(newStatus);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.STOPPED;
            String path = getCurrentFile();
            newStatus = resolveStatus(path, CacheItem.CacheStatus.STOPPED);
            setStatusText(newStatus);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();

            boolean buffering = false;
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if ((item != null) && (item.isRemote())) {
                    buffering = ((audioCacheService == null) || (!audioCacheService.hasLocalFile(item.uri)));
                }
            }
            if (buffering) setStatusMessage(getString(R.string.buffering));
        }
    }

    /**
     * -1 means no color was given: the tint then comes from the toolbar theme's text color, and
     * without that theme attribute the previous iconColor stays. Any other value is used directly.
     * The play and pause icons and five texts are all tinted.
     */
    private void applyIconColor(int themeIconColor) {
        int tint = themeIconColor;
        if (tint == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                iconColor = tint;
            }
        } else {
            iconColor = tint;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(iconColor);

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) status.setTextColor(iconColor);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) timeTotal.setTextColor(iconColor);

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(iconColor);

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(iconColor);
    }

    /**
     * Always looks the bar up again. A prepared service on this track supplies duration and
     * position; otherwise the cache service's stored position is shown. The rest is skipped when
     * the audio service is unbound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean isCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                if (isCurrentTrack) isCurrentTrack = (audioService.currentTrackIndex == trackIndex);

                // Duration and position come from the service in milliseconds. A position of 0 or
                // less shows 0:00.
                if ((audioService.isPrepared()) && (isCurrentTrack)) {
                    seekBar.setMax(audioService.getDuration());
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String timePlayed = TimeFormatter.formatMilliseconds(position);
                        setCurrentTime(timePlayed);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime((duration > 0) ? TimeFormatter.formatMilliseconds(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is posted on the bar to refresh it every
                        // 1000 ms.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    AudioItem item = null;
                    if (playlist != null) item = playlist.getItem(trackIndex);
                    if ((audioCacheService != null) && (item != null)) {
                        int progress = audioCacheService.getCacheIndex(item.uri);
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            String timePlayed = TimeFormatter.formatMilliseconds(progress);
                            setCurrentTime(timePlayed);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // The listener is installed again on every call and reads the fields when it
                // fires.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only when it is on this track,
                        // but the time text and the cache service's stored position always follow
                        // the thumb.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean isCurrentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                                if (isCurrentTrack) isCurrentTrack = (audioService.currentTrackIndex == trackIndex);

                                if (isCurrentTrack) audioService.seekTo(progress);

                                setCurrentTime(TimeFormatter.formatMilliseconds(progress));

                                if (audioCacheService != null) {
                                    audioCacheService.setItemPriority(getCurrentFile(), progress);
                                }
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only when the service is playing and is on this track.
                boolean isPlayingCurrentTrack = this.isPlayingCurrentTrack();

                updatePlayButtons((audioService.isPlaying()) ? isPlayingCurrentTrack : false);
            }
        }
    }

    /**
     * Refreshes position and time every second. It reposts itself only while the service plays, so
     * pausing or stopping ends the loop, as does onStop nulling seekBar or the service.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((seekBar == null) || (audioService == null)) return;
            if ((audioService.isPlaying()) || (audioService.isPaused())) {
                boolean currentTrack = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
                if (currentTrack) currentTrack = (audioService.currentTrackIndex == trackIndex);
                if (currentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        String timePlayed = TimeFormatter.formatMilliseconds(position);
                        setCurrentTime(timePlayed);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lazy lookup, so timeCurrentView also becomes available to the blink timer after the first
     * call.
     */
    private void setCurrentTime(String value) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(value);
    }

    /**
     * Lazy lookup of the total time view.
     */
    private void setTotalTime(String value) {
        if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(value);
    }

    /**
     * One static checker shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds the controls from the view stub, wires the click listeners and context menus, and
     * reads the analytics id and any saved track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1590133909_59ab7c81c7_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, such
            // as R.id.play and R.id.seekbar.
            viewStub.setInflatedId(View.NO_ID);
            // A null result hides the stub, and the lookups below then find no controls.
            View inflated = viewStub.inflate();
            if (inflated == null) viewStub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons area opens the playback context menu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1)
            analyticsId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1590133909_59ab7c81c7");

        if (savedInstanceState != null) {
            // The saved "Track" value comes from onSaveInstanceState.
            trackIndex = savedInstanceState.getInt("Track");

            // loadTrack runs here only if playlist is already set; otherwise onStart loads the
            // restored trackIndex.
            if ((playlist != null) && (trackIndex != -1)) loadTrack(trackIndex);
        }

        // The intent's TRACK_INDEX is read only when a playlist exists but no track has been
        // chosen yet.
        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int indexExtra = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1590133909_59ab7c81c7_PlaylistManager.getCurrentPlaylist();
                loadTrack(indexExtra);
            }
        }

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The first tint comes from the toolbar theme, until onToolbarSwatchReady supplies a
        // color.
        applyIconColor(-1);
    }

    @Override
    protected void setContentView() {
        // The episode controls are inflated into this layout's view stub in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reuses this screen for a new episode. The playlist is replaced only when the manager has
     * one, and the track changes only when TRACK_INDEX is present.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast_1590133909_59ab7c81c7_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;

            int indexExtra = intent.getIntExtra("TRACK_INDEX", -1);
            if (indexExtra != -1) loadTrack(indexExtra);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items, so refreshMenuItems and
     * updateGotoItem can toggle them later without a rebuild.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share is pinned to the toolbar with its icon when enabled, and removed from the menu
        // otherwise.
        if (showShare) {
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

        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    /**
     * Recomputes every toggled item each time the menu is shown, including the downloadsEnabled
     * switch that refreshMenuItems ignores.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Goto shows when the playlists match and the playlist's current index is set and
                // differs from trackIndex.
                gotoItem.setVisible(isPlaylist && (currentTrack != -1) && (currentTrack != trackIndex));
            } else {
                gotoItem.setVisible(false);
            }
        }

        if (!downloadsEnabled) {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        } else {
            if ((audioCacheService == null) || (playlist == null)) {
                if (downloadItem != null) downloadItem.setVisible(false);
                if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
                if (deleteItem != null) deleteItem.setVisible(false);
            } else {
                String path = getCurrentFile();
                AudioItem item = playlist.getItem(trackIndex);
                // The download and cancel items require a remote track that is not yet cached; the
                // delete item requires a remote track that is cached.
                boolean canDownload = ((item != null) && ((item.isRemote()) && (!audioCacheService.hasLocalFile(path))));

                if (downloadItem != null) {
                    downloadItem.setVisible((canDownload) && (isDownloadable(path)));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible((canDownload) && (isQueuedOrDownloading(path)));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible((item != null) && (item.isRemote()) && (audioCacheService.hasLocalFile(getCurrentFile())));
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Delete and download use the bound cache service when present. Otherwise they send equivalent
     * intents that start the cache service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        Intent intent;

        switch (menuitem.getItemId()) {
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }

                return true;
            }

            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentFile(), false);
                } else {
                    // AUTOPLAY false matches the false flag passed to downloadAudio when bound.
                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            case R.id.stop: {
                // Stop goes to the service only when it is playing this screen's playlist.
                if (isPlaylistActive()) {
                    intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case R.id.rewind: {
                if (isPlaylistActive()) {
                    // Rewind seeks the service to 0. It resets the stored position of the
                    // playlist's current item, which may not be trackIndex, and moves the bar only
                    // when the service is on this track.
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) audioCacheService.setItemPriority(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }

            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }

            case R.id.share: {
                // Builds "title (artist, album, date) uri" from the parts that exist. Example:
                // title "Intro", artist "Host", album "Show", no date gives "Intro (Host, Show) "
                // followed by the uri. With no playlist, the window title is shared instead.
                String shareText = "";
                String pageTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String trackTitle = item.title;
                        String trackArtist = item.artist;
                        String trackAlbum = item.album;
                        String trackReleased = item.date;
                        boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                        boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                        boolean hasReleased = (trackReleased != null) && (trackReleased.length() > 0);
                        if ((hasArtist) || (hasAlbum) || (hasReleased)) {
                            trackTitle = trackTitle + " (";
                            if (hasArtist) {
                                trackTitle = trackTitle + trackArtist;
                                if (hasAlbum) trackTitle = trackTitle + ", " + trackAlbum;
                                if (hasReleased) {
                                    Date releaseDate = DateParser.parse(trackReleased);
                                    if (releaseDate != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this,
                                                releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle = trackTitle + trackAlbum;
                                if (hasReleased) {
                                    Date releaseDate = DateParser.parse(trackReleased);
                                    if (releaseDate != null) {
                                        trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this,
                                                releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasReleased) {
                                Date releaseDate = DateParser.parse(trackReleased);
                                if (releaseDate != null) {
                                    trackTitle = trackTitle + DateUtils.formatDateTime(this,
                                            releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            trackTitle = trackTitle + ")";
                        }

                        trackTitle = trackTitle + " ";
                        trackTitle = trackTitle + item.uri;
                        shareText = trackTitle;
                    }
                    // With a playlist but no item at trackIndex, the shared text comes from an
                    // empty shareText.
                    pageTitle = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));
                startActivity(intent);
                return true;
            }

            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.preferences: {
                // playMode is read again in onStart, so a mode changed there applies on return.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

        }

        // Ids not handled here go to the base activity.
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // -1 means the swatch has no background color, so the controls and header keep their
        // layout colors. The text color is always passed on to applyIconColor.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(toolbarColor);
            }
        }

        applyIconColor(titleTextColor);
    }

    @Override
    public void onBackPressed() {
        // The screen is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Adds the entry only when its id is absent, so each id appears at most once in the menu.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        MenuItem found = menu.findItem(id);
        if (found == null) {
            menu.add(Menu.NONE, id, Menu.NONE, resourceId);
        }
    }

    /**
     * Offers entries only when the cache service is bound and a playlist is set. A remote episode
     * that is not cached gets download, cancel, stream, pause and stop. Other episodes get play,
     * pause and stop. Rewind and delete depend on the seek position and the local copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && (item.isRemote()) && (!audioCacheService.hasLocalFile(getCurrentFile()))) {
                if (downloadsEnabled) {
                    if (isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, MENUITEM_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENUITEM_DOWNLOAD_ONLY, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, MENUITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                String path = getCurrentFile();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getItemStatus(path);
                    // Streaming is offered unless the episode is already streaming, downloading,
                    // downloaded, playing or paused.
                    canStream = ((status != CacheItem.CacheStatus.STREAMING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING) &&
                            (status != CacheItem.CacheStatus.PAUSED));
                }
                if (canStream) {
                    addMenuItem(menu, MENUITEM_STREAM, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack is false without a bound service, so audioService is never
                // read in these branches while it is null.
                if (isPlayingCurrentTrack()) {
                    if (audioService.isPlaying())
                        addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack()) {
                    if ((audioService.isPlaying()) || (audioService.isPaused()))
                        addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                // With no audio service isPlayingCurrentTrack is false, so the || stops there and
                // Play is added without reading audioService.
                if (!(isPlayingCurrentTrack()) || (!audioService.isPlaying()))
                    addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
            } else {
                if (!(isPlayingCurrentTrack()) || (!audioService.isPlaying()))
                    addMenuItem(menu, MENUITEM_PLAY, R.string.audio_context_menu_play);
                if (isPlayingCurrentTrack()) {
                    if (audioService.isPlaying())
                        addMenuItem(menu, MENUITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack()) {
                    if ((audioService.isPlaying()) || (audioService.isPaused()))
                        addMenuItem(menu, MENUITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            // Rewind appears only when the bar has moved past 0.
            if ((seekBar != null) && (seekBar.getProgress() > 0))
                addMenuItem(menu, MENUITEM_REWIND, R.string.audio_context_menu_rewind);
            if (audioCacheService.hasLocalFile(getCurrentFile()))
                addMenuItem(menu, MENUITEM_DELETE, R.string.audio_context_menu_delete);
        }

    }

    // Menu item identifiers

    private static final int MENUITEM_DOWNLOAD = 11;
    /**
     * Ids local to the context menu. onContextItemSelected switches on them and passes any other
     * id to the base class.
     */
    private static final int MENUITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_PLAY = 15;
    private static final int MENUITEM_STREAM = 14;
    private static final int MENUITEM_PAUSE = 16;
    private static final int MENUITEM_STOP = 17;
    private static final int MENUITEM_REWIND = 18;
    private static final int MENUITEM_DELETE = 19;
    private static final int MENUITEM_DOWNLOAD_ONLY = 12;

    /**
     * Carries out the context menu choices. Download-and-play passes a play PendingIntent; the
     * other download paths don't.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        Intent intent;

        int itemId = menuitem.getItemId();

        switch (itemId) {
            case MENUITEM_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // A fresh request code from IdGenerator keeps each download's play
                        // PendingIntent separate from earlier ones.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent pendingIntent = Podcast_1590133909_59ab7c81c7.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                            // AUTOPLAY true with AUTOPLAY_INTENT mirrors the true flag and
                            // PendingIntent given to startDownload when bound.
                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            } // EXIT onContextItemSelected()
            case MENUITEM_DOWNLOAD_ONLY: {
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            } // EXIT onContextItemSelected()
            case MENUITEM_PLAY: {
                // Play uses the preferred mode; the stream entry below forces STREAM whatever the
                // preference.
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;
            } // EXIT onContextItemSelected()
            case MENUITEM_STREAM: {
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            } // EXIT onContextItemSelected()
            case MENUITEM_REWIND: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) audioCacheService.setItemPriority(item.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isPlayingCurrentTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            } // EXIT onContextItemSelected()
            case MENUITEM_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            } // EXIT onContextItemSelected()
            case MENUITEM_PAUSE: {
                // Pause is sent only when the service is on this track. pauseCurrent checks the
                // same again.
                if (isPlayingCurrentTrack()) pauseCurrent();
                return true;
            } // EXIT onContextItemSelected()
            case MENUITEM_STOP: {
                if (isPlaylistActive()) {
                    intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            } // EXIT onContextItemSelected()
            case MENUITEM_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            } // EXIT onContextItemSelected()
            default:
                break;
        }

        return super.onContextItemSelected(menuitem);
    }

    /**
     * The cache status is set to PAUSED first; the PAUSE intent then goes to the service. Nothing
     * happens unless the service is on this playlist and trackIndex.
     */
    private void pauseCurrent() {
        if ((audioService != null) && (playlist != null)) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isCurrent) isCurrent = (audioService.currentTrackIndex == trackIndex);
            if (isCurrent) {
                if (audioCacheService != null) {
                    audioCacheService.setItemStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads this value back when the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from the playlist manager on each start while none is set, so a track
        // saved before recreation can be loaded here.
        if (playlist == null) {
            playlist = Podcast_1590133909_59ab7c81c7_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int indexExtra = intent.getIntExtra("TRACK_INDEX", -1);
                    if (indexExtra != -1) {
                        loadTrack(indexExtra);
                    }
                }
            }
        }

        // Read on every start, so a mode changed in the preferences screen applies when the user
        // returns.
        playMode = PodcastPreferences.getPlayMode(this);

        if ((!serviceBound) && (!serviceConnecting)) {
            serviceConnecting = true;
            // The audio service is only bound here, not started; playTrack starts it with a PLAY
            // intent.
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if ((!cacheBound) && (!cacheConnecting)) {
            cacheConnecting = true;
            // The cache service is both started and bound. BIND_IMPORTANT raises its priority
            // while this screen holds the binding.
            Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (audioCacheService != null) {
                audioCacheService.switchCurrentFile("audio_cache.dat");
                audioCacheService.preloadCache("Podcast_1590133909_59ab7c81c7_cache.dat");
            }
        }

        // Each receiver is registered once per start, since onStop nulls the fields after
        // unregistering. They are local broadcasts only.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) localBroadcast.registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        // While the audio service is still connecting, this only looks up the seek bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cache state is saved while the service reference is still set, before the unbind below
        // clears it.
        AudioCacheService.requestSave(this, audioCacheService);

        // A pending connection is also unbound, so a bind still in flight doesn't deliver a
        // service after onStop.
        if (serviceBound || serviceConnecting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceConnecting = false;
            audioService = null;
        }

        if (cacheBound || cacheConnecting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            localBroadcast.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next start looks them up again.
        statusView = null;
        seekBar = null;
    }

}
