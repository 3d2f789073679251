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

import com.soldedex.andapps21.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for one podcast episode. It shows the item at trackIndex from the shared playlist.
 * Playback goes through AudioService and downloads through AudioCacheService, each reached by
 * intents and, once bound, by direct reference.
 */
@SuppressWarnings({ "deprecation" })
public class Podcast_1590134303_549b1f8990_Episode extends AndromoActivity {
    // -1 means not looked up yet; onCreate fills it once per instance.
    int analyticsId = -1;

    // Static, so it is shared by every instance. Nothing in this class assigns it, so it stays
    // true. It gates the download entries in the context menu and the options menu.
    private static boolean downloadAllowed = true;

    // Shared by all instances of this screen; isParentReachable asks it.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Save current track index
    private int trackIndex = -1;

    // Share intent enabled?
    private boolean shareEnabled = true;

    // Playback mode
    private PlayMode playMode = PlayMode.STREAM;

    // Handler
    private final Handler handler = new Handler();

    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    // Content playlist
    private Playlist playlist;

    // Options menu items
    private MenuItem goToCurrentTrackItem;
    // These stay null until onCreateOptionsMenu runs, so every user checks for null first.
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // Seek bar
    private SeekBar seekBar;

    // Play and pause buttons and listeners
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    // Used until applyToolbarColor replaces it. It is also kept when the theme attribute can't be
    // resolved.
    private int toolbarIconColor = 0xDFFFFFFF;
    // Single instances, so buttonsView can swap between them on every play/pause change without
    // allocating.
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Audio service
    private AudioService audioService;
    // serviceBindRequested is set before bindService returns, so a second onStart doesn't bind
    // again while the connection is pending. onStop clears both flags after unbinding.
    private boolean serviceBound;
    private boolean serviceBindRequested;
    // Reconciles this screen's playlist with whatever the audio service already holds.
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service, and get() can return null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                // Something weird happened and the onServiceDisconnected method
                // was not called
                return;
            }

            // Counted as bound only once a live service reference is in hand.
            serviceBound = true;

            updateSeekBar();

            // If the service has no playlist or an empty one, hand it ours. If it holds a matching
            // playlist, adopt the service's instance so the current index reflects live playback.
            // If it holds another playlist that is Preparing, Playing or Paused, leave it alone,
            // so opening this screen never interrupts it.
            if (playlist != null) {
                // Get current playlist
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // If audio service doesn't have a playlist or an empty playlist...
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    // Set current playlist to this station
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Reflect that the currently-playing playlist is still playing
                    playlist = audioServicePlaylist;
                } else if ((audioServicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                        (audioServicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                        (audioServicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                    // The other playlist isn't active, so set current playlist to this station
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Make sure our options menu is visible
                supportInvalidateOptionsMenu();

                // Did we just interrupt this podcast?
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.playbackState == AudioService.PlaybackState.Paused)) {
                    // Resume the paused blink only when the service is paused on this very item.
                    AudioItem pausedItem = playlist.getCurrentItem();
                    if ((pausedItem) != null && (pausedItem.isSameItem(audioService.getCurrentItem()))) {
                        startBlink();
                    }
                }
            }
            else {
                // Record what we're currently playing, if anything
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // Non-null playlist?
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() > 0)) {
                    // Audio player started?
                    if (audioService.getPlayerType() == 2) {
                        // What class requested this playlist?
                        String ourName = getClass().getName();
                        // With no playlist of our own, adopt the service's playlist only when this
                        // class requested it. That means our full class name equals the
                        // requester's, or contains its short name.
                        String thatName = audioServicePlaylist.ownerClassName;
                        String thatShortName = audioServicePlaylist.classNameFragment;

                        // Same activity or our class name contains the requester's name?
                        if (ourName.equals(thatName) || ourName.contains(thatShortName)) {
                            // Reflect what we're playing
                            playlist = audioServicePlaylist;

                            // Make sure we're showing what's playing
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference keeps the null checks elsewhere from using a dead service.
            serviceBound = false;
            audioService = null;
        }
    };

    // Audio Cache Service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    // Mirrors audioConnection for the cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // cacheBound is set even if the reference came back null. In that case
            // audioCacheService stays null, and all cache-dependent code stays off.
            cacheBound = true;
            // Select the shared cache file and preload this podcast's cache before asking for any
            // item status.
            if (audioCacheService != null) {
                // Switch to current cache file
                audioCacheService.switchCurrentFile("audio_cache.dat");

                // Preload this podcast's cache
                audioCacheService.preloadCache("Podcast_1590134303_549b1f8990_cache.dat");

                // If playlist is set, show status of current item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateStatus(audioItem.uri);
                        // Show the saved cache position only when the service isn't on this track.
                        // Otherwise updateSeekBar shows the live position.
                        if ((audioService == null) || (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                (audioService.currentTrackIndex != trackIndex))) {
                            restoreDownloadProgress(audioItem.uri);
                        }
                    }
                    // Item statuses can be queried now, so refresh the download entries.
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    // File Downloader receiver
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Audio service receiver
    private AudioServiceReceiver audioReceiver;

    // Audio Cache Service receiver
    private AudioCacheServiceReceiver audioCacheReceiver;

    // Visible/hidden for text while paused
    private boolean blinkVisible;

    // Blink timer - toggles the current time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time text may not have been looked up yet; each tick flips it between visible
            // and invisible.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Seekbar update timer
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            // Self-rescheduling chain: while playing, it reposts itself every 1000 ms. Pausing or
            // stopping ends the chain, and updateSeekBar starts a new one.
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Playlist loaded into audio service?
                    boolean playlistLoaded = (playlist == null) ? false :
                            playlist.isSamePlaylist(audioService.getPlaylist());

                    // Working with same playlist and same track?
                    boolean playingTrack = playlistLoaded &&
                            (audioService.currentTrackIndex == trackIndex);

                    // The bar is touched only when the service holds this playlist on this track,
                    // so another episode's progress is never drawn here.
                    if (playingTrack) {
                        int audioSeekPosition = audioService.getPosition();
                        // Zero or negative positions are shown as the start of the track.
                        if (audioSeekPosition > 0) {
                            seekBar.setProgress(audioSeekPosition);
                            showCurrentTime(TimeFormatter.formatMilliseconds(audioSeekPosition));
                        } else {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Still playing - re-schedule seek bar update
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    // Uses playMode, which onStart reads from the podcast preferences.
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startAudio(playMode);

            getActivityTitleForAnalytics();
        }
    }

    // pausePlayback ignores the tap unless this track is the one loaded in the service.
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    // Add a menu item to a ContextMenu - if one with a matching id doesn't exist
    private static void addMenuItem(ContextMenu menu, int id, int titleResource) {
        // If menu item doesn't exist...
        if (menu.findItem(id) == null) {
            // Add it!
            menu.add(0, id, 0, titleResource);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Get seek bar (and retrieve if necessary)
    private SeekBar getSeekBar() {
        // Looked up lazily, and found again after onStop clears the cached reference.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    // Return cache status, using provided default status if necessary
    private CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus) {
        // Obtain item status from Audio Cache service
        CacheStatus itemStatus = (audioCacheService != null) ?
                audioCacheService.getItemStatus(uri) : CacheStatus.NONE;

        // If service has returned a valid status, use it. Otherwise caller requested one
        return (itemStatus != CacheStatus.NONE) ? itemStatus : defaultStatus;
    }

    // Apply the toolbar icon color to the episode controls
    private void applyToolbarColor(int toolbarColor) {
        // A toolbarColor of -1 means use the theme's icon color. As an ARGB int, -1 is opaque
        // white, so opaque white itself can't be requested here.
        TextView theTextView;
        ImageView theImageView;

        // Nothing to apply?
        if (toolbarColor == -1) {
            // Use theme's toolbar icon color
            int attributeResourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute can't be resolved (0), toolbarIconColor keeps its previous
            // value.
            if (attributeResourceId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attributeResourceId));
                toolbarIconColor = toolbarColor;
            }
        } else {
            toolbarIconColor = toolbarColor;
        }

        // These controls are not inside the Toolbar, so set the
        // text color and image tint manually.
        theImageView = findViewById(R.id.play);
        if (theImageView != null) {
            // SRC_IN paints the color only where the icon has pixels, so the icon keeps its shape.
            theImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        theImageView = findViewById(R.id.pause);
        if (theImageView != null) {
            theImageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        theTextView = findViewById(R.id.time_current);
        if (theTextView != null) {
            theTextView.setTextColor(toolbarIconColor);
        }
        theTextView = findViewById(R.id.status_text);
        if (theTextView != null) {
            theTextView.setTextColor(toolbarIconColor);
        }
        theTextView = findViewById(R.id.time_total);
        if (theTextView != null) {
            theTextView.setTextColor(toolbarIconColor);
        }

        theTextView = findViewById(R.id.track_text);
        if (theTextView != null) {
            theTextView.setTextColor(toolbarIconColor);
        }
        theTextView = findViewById(R.id.date_text);
        if (theTextView != null) {
            theTextView.setTextColor(toolbarIconColor);
        }
    }

    // Starts the service before binding, so playback keeps running after onStop unbinds. If
    // already bound, no onServiceConnected will fire, so the seek bar is refreshed directly.
    private void startAudioIntent(Intent intent) {
        // Start service
        startService(intent);

        // Bind to service if necessary
        if (!serviceBound) {
            // Marked before bindService so onStart won't request a second bind.
            serviceBindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    // STOPPED and READY clear the status line; every other status shows its display text.
    private void setStatus(CacheStatus status) {
        // Do we have a status text view?
        if (statusText == null) {
            // Attempt to find it
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // Status text is cleared when nothing is going on.
            if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    // Null until first looked up, and reset in onStop.
    private TextView statusText;

    // Show a status message
    private void setStatusMessage(String message) {
        // Do we have a status text view?
        if (statusText == null) {
            // Attempt to find it
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    // Return current file URI being shown
    private String getCurrentFileUri() {
        // Use the uri of the file being shown
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        // Empty means no item is shown. isCurrentFile and the receivers reject empty URIs, so this
        // never matches a broadcast.
        return "";
    }

    // Update status
    private void updateStatus(String uri) {
        // Do we have an Audio Cache Service?
        if (audioCacheService != null) {
            // Update status
            CacheStatus status = audioCacheService.getItemStatus(uri);
            // Without a cache service the status line is left as it was.
            setStatus(status);
        }
    }

    // Store a reference to the download progress control for later reuse
    private ProgressBar downloadProgress;

    // Hide download progress
    private void hideDownloadProgress() {
        // If we don't have a download progress bar yet...
        if (downloadProgress == null) {
            // Retrieve download progress bar
            downloadProgress = findViewById(R.id.download_progress);
        }

        // Found download progress bar?
        if (downloadProgress != null) {
            // Hide it
            downloadProgress.setVisibility(View.GONE);
        }
    }

    // Restore the seek bar position saved in the cache for a file
    private void restoreDownloadProgress(String uri) {
        // The cache index is treated as a millisecond position. For example, 90000 puts the bar 90
        // s in. A value of zero or less leaves the bar untouched.
        if (audioCacheService != null) {
            int cacheProgress = audioCacheService.getCacheIndex(uri);
            if ((cacheProgress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(cacheProgress);
                showCurrentTime(TimeFormatter.formatMilliseconds(cacheProgress));
            }
        }
    }

    // Update visibility of "go to current item" menu item
    private void updateGoToTrackItem() {
        // If options menu has been loaded...
        if (goToCurrentTrackItem != null) {
            // Record current visibility state
            boolean currentVisibility = goToCurrentTrackItem.isVisible();

            // Determine whether current track is showing
            boolean trackIsShowing = isCurrentTrack();

            // Determine whether we're working with the current playlist
            boolean desiredVisibility = (audioService != null) &&
                    (trackIndex != -1) &&
                    isPlayingCurrentPlaylist() &&
                    (!trackIsShowing);

            // Needs to change?
            if (currentVisibility != desiredVisibility) {
                // Change it
                goToCurrentTrackItem.setVisible(desiredVisibility);
                // Invalidate only on an actual change, so frequent status updates don't keep
                // rebuilding the menu.
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Return if we're currently playing a particular playlist
    private boolean isPlayingCurrentPlaylist() {
        // True for any track of this playlist, not just the one shown.
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    // Return true if we're currently downloading a particular file
    private boolean isDownloading(String uri) {
        // Counts only DOWNLOADING. A queued item is not counted here, unlike
        // isQueuedOrDownloading.
        if (audioCacheService == null) {
            return false;
        } else {
            return (audioCacheService.getItemStatus(uri) == CacheStatus.DOWNLOADING);
        }
    }

    // Set total play time
    private TextView totalTimeText;
    private void setTotalTime(String totalTime) {
        // Looked up lazily on first use.
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    // Returns whether show track is the current track or not
    private boolean isCurrentTrack() {
        // Compares with the playlist's current index, not with the service state.
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    // Show the details of a track in the playlist
    private void showTrack(int index) {
        // An index the playlist doesn't hold (getItem returns null) changes nothing, and
        // trackIndex keeps its old value.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Set first, because the helpers called below (getCurrentFileUri, menu updates,
                // playback state) read trackIndex.
                trackIndex = index;
                String title = item.title;
                String description = item.description;

                // Publication date, relative to now if it can be parsed
                String dateText = "";
                // Shown relative to now at minute resolution, abbreviated. A pubDate that doesn't
                // parse is shown as it stands.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date published = DateParser.parse(item.date);
                    Date now = new Date();
                    if (published != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(published.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The x_of_y arguments are 1-based. For example, trackIndex 0 in a 12-item
                    // playlist gives 1 and 12.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateTextView = findViewById(R.id.date_text);
                if ((dateText != null) && (dateText.length() > 0)) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionText = findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description falls back to the no_description string.
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }

                // Artist section (no artist text for this podcast)
                String artist = "";
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                // artist is always empty here, so the heading, line and text are always hidden.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status first; the progress bar is kept only while the item is DOWNLOADING.
                updateStatus(item.uri);
                if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreDownloadProgress(item.uri);

                // Duration is in seconds, the seek bar works in milliseconds
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // The duration is in seconds and the bar works in milliseconds. For
                        // example, 1800 s gives a max of 1,800,000. An int holds this only for
                        // durations under 2,147,483 s. updateSeekBar later sets the player's own
                        // duration once it is prepared.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menus and playback controls are refreshed only after trackIndex and the status
                // are in place.
                updateGoToTrackItem();
                updateDownloadMenuItems();
                refreshPlaybackState();

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AnalyticsUtils.getActivityName(this, analyticsId)).append(")");
            }
        }
    }

    // Start playing (or downloading) the current track
    private void startAudio(PlayMode mode) {
        // Order of choice: a cached copy plays in any mode. Otherwise STREAM mode streams.
        // Otherwise the item is downloaded if canDownload allows it. Nothing happens if the
        // playlist lacks trackIndex.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            // The playlist goes to the service before the PLAY intent so TRACK_INDEX refers to it.
            // Without a bound service the intent still goes out, and onServiceConnected reconciles
            // playlists later.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and embedded items skip the cache checks and play directly (else branch
                // below).
                if (!item.isLocalFile() && !item.isAsset()) {
                    // Remote items that are restricted or not downloadable are not started here.
                    if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            // Already cached - play it
                            if (audioCacheService.hasLocalFile(item.uri)) {
                                // A cached copy plays whatever the playback mode is.
                                Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                                // Playback starts wherever the bar sits, which may be a position
                                // restored from the cache. The same position becomes the item's
                                // cache priority.
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
                                audioCacheService.setItemPriority(item.uri, seekTo);
                                // Shows STREAMING only if the service is already on this file and
                                // streaming; otherwise PLAYING.
                                setStatus((audioService != null) &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                                startAudioIntent(intent);
                                return;
                            }

                            // Stream it
                            if (mode == PlayMode.STREAM) {
                                // Streams without waiting for a download.
                                Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
                                audioCacheService.setItemPriority(item.uri, seekTo);
                                // Shows PLAYING only if the service is already on this file from
                                // the cache; otherwise STREAMING.
                                setStatus((audioService != null) &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingCached() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                startAudioIntent(intent);
                                return;
                            }

                            // Download it first
                            if (canDownload(item.uri)) {
                                // Download mode: when canDownload refuses (queued, downloading,
                                // downloaded, playing), this returns without any message.
                                String uri = item.uri;
                                if ((uri != null) && (uri.length() > 0)) {
                                    // External storage is checked first; without it a toast
                                    // explains and nothing is queued.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setItemPriority(item.uri, getSeekProgress());
                                        // Playback starts through the list screen's play
                                        // PendingIntent once the download is done. The cache
                                        // service's broadcasts update the screen as it proceeds.
                                        PendingIntent pending = Podcast_1590134303_549b1f8990.buildPlayPendingIntent(this, playlist,
                                                trackIndex, item.title, IdGenerator.nextId());
                                        if (!audioCacheService.startDownload(uri, false, true, pending)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // With the cache service not bound yet, a remote downloadable item
                            // can't be started at all.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Play it directly
                    Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    // Direct play uses the same extras as the cached and streaming paths.
                    intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(item.uri, seekTo);
                    }
                    setStatus(CacheStatus.PLAYING);
                    startAudioIntent(intent);
                }
            }
        }
    }

    // Update Download Menu items based on current playlist and track
    private void updateDownloadMenuItems() {
        // Keep track of whether we've changed something but not updated the
        // options menu.
        boolean needToUpdateOptionsMenu = false;

        // Keeps the download, cancel and delete options-menu items in step with the cache status
        // of the shown item.
        if ((audioCacheService != null) && (playlist != null)) {
            // Default URI we care about
            String defaultUri = getCurrentFileUri();

            AudioItem item = playlist.getItem(trackIndex);
            // False once the item is cached, so a cached item never offers download or cancel
            // here.
            boolean downloadsAllowedForItem = (item != null) && item.isRemote() &&
                    (!audioCacheService.hasLocalFile(defaultUri));

            // Each item is changed only if its visibility differs, and the menu is invalidated
            // once at the end.
            if (downloadItem != null) {
                boolean downloadItemIsVisible = downloadItem.isVisible();
                boolean desiredVisibility = downloadsAllowedForItem && canDownload(defaultUri);
                if (downloadItemIsVisible != desiredVisibility) {
                    downloadItem.setVisible(desiredVisibility);
                    needToUpdateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean downloadItemIsVisible = cancelDownloadItem.isVisible();
                boolean desiredVisibility = downloadsAllowedForItem && isDownloading(defaultUri);
                if (downloadItemIsVisible != desiredVisibility) {
                    cancelDownloadItem.setVisible(desiredVisibility);
                    needToUpdateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean downloadItemIsVisible = deleteItem.isVisible();
                boolean desiredVisibility = (item != null) && item.isRemote() &&
                        (audioCacheService.hasLocalFile(getCurrentFileUri()));
                if (downloadItemIsVisible != desiredVisibility) {
                    deleteItem.setVisible(desiredVisibility);
                    needToUpdateOptionsMenu = true;
                }
            }
        }
        else {
            // Without a cache service or a playlist, all three items are hidden.
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                needToUpdateOptionsMenu = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                needToUpdateOptionsMenu = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                needToUpdateOptionsMenu = true;
            }
        }

        // If we made a change we need to update the options menu
        if (needToUpdateOptionsMenu) {
            // One invalidation covers every change made above.
            supportInvalidateOptionsMenu();
        }
    }

    // Return whether the file may be downloaded or not.
    private boolean canDownload(String uri) {
        // If no cache, deny the download.
        if (audioCacheService == null) {
            // Without a cache service the download is refused.
            return false;
        }

        // If already queued, downloading, downloaded or playing, deny the download.
        CacheStatus status = audioCacheService.getItemStatus(uri);
        // Any other status allows a download, including NONE, STREAMING, PAUSED, CANCELLED and
        // ERROR.
        if ((status == CacheStatus.QUEUED) ||
                (status == CacheStatus.DOWNLOADING) ||
                (status == CacheStatus.DOWNLOADED) ||
                (status == CacheStatus.PLAYING)) {
            return false;
        }

        // No special restrictions
        return true;
    }

    // Show time on the seekbar or anywhere else it needs to be shown
    private TextView currentTimeText;
    // Looked up lazily; also the view the blink timer toggles.
    private void showCurrentTime(String theTime) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(theTime);
        }
    }

    // Update controls to reflect the audio service's playback state
    private void refreshPlaybackState() {
        // Same state handling as the STATE_CHANGED branch of AudioServiceReceiver; keep the two in
        // step. Without a service nothing changes.
        if (audioService != null) {
            if (!isCurrentPlaying()) {
                updatePlayPauseButtons(false);
                stopBlink();
                return;
            }
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState currentState = audioService.getPlaybackState();
            if (currentState == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                // A non-NONE cache status for the file wins over the plain PLAYING.
                setStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
            } else if (currentState == AudioService.PlaybackState.Paused) {
                // Paused keeps the last position shown and blinks the time.
                startBlink();
                setStatus(CacheStatus.PAUSED);
            } else if (currentState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlink();
                setStatus(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
            } else if (currentState == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // The buffering message appears only for downloadable items that aren't cached
                    // yet.
                    if ((item != null) && item.isRemote() && (audioCacheService == null ||
                            (!audioCacheService.hasLocalFile(item.uri)))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    // Update Seek Bar
    private void updateSeekBar() {
        // Whether the service is playing this playlist and track. Note that it's possible
        // for one but not the other to change and we can use this fact to avoid
        // showing progress for the wrong item.
        boolean playingTrack;

        // Get reference to Seek Bar
        seekBar = findViewById(R.id.seekbar);

        // Did we find seekbar?
        if ((seekBar != null) && (audioService != null)) {
            // Working with same playlist?
            boolean playlistLoaded = (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()));
            // Working with same playlist and same track?
            playingTrack = playlistLoaded && (audioService.currentTrackIndex == trackIndex);

            // Is the player ready with this track?
            if (audioService.isPrepared() && playingTrack) {
                // Set seek bar range to the track duration
                seekBar.setMax(audioService.getDuration());

                // Set current position
                int audioSeekPosition = audioService.getPosition();
                // The player is ready on this track: show its position, with zero or negative
                // shown as the start.
                if (audioSeekPosition > 0) {
                    seekBar.setProgress(audioSeekPosition);
                    showCurrentTime(TimeFormatter.formatMilliseconds(audioSeekPosition));
                } else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }

                // Set play time total
                int duration = audioService.getDuration();
                // The player's duration in milliseconds replaces the item duration set by
                // showTrack.
                setTotalTime(duration > 0 ? TimeFormatter.formatMilliseconds(duration) : "0:00");

                // Update seekbar
                if (audioService.isPlaying()) {
                    // Starts the once-a-second updater chain; it ends by itself when playback
                    // stops.
                    seekBar.postDelayed(seekBarUpdater, 1000);
                }
            } else {
                // Not on current track or player not ready yet
                AudioItem item = (playlist != null) ?
                        playlist.getItem(trackIndex) : null;

                // Restore position saved in the cache
                if ((audioCacheService != null) && (item != null)) {
                    // Not on this track, or not prepared yet: show the position saved in the
                    // cache.
                    int cacheProgress = audioCacheService.getCacheIndex(item.uri);
                    if (cacheProgress > 0) {
                        seekBar.setProgress(cacheProgress);
                        showCurrentTime(TimeFormatter.formatMilliseconds(cacheProgress));
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache service or an item, only the bar is reset; the time text
                    // keeps its value.
                    seekBar.setProgress(0);
                }
            }

            // Seek and update cache priority on user changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // The listener is installed again on each call, replacing the previous one.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // No explicit handling
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // No explicit handling
                }

                // Only user drags act. Programmatic setProgress calls from the updater and from
                // broadcasts must not seek the player back.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Called for both programmatic and interactive changes

                    // User has changed value?
                    if (fromUser && (audioService != null)) {
                        // Are we playing this content?
                        boolean playlistLoaded = (playlist != null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()));
                        // The player is moved only when it holds this track. Otherwise the
                        // position is just recorded as the cache priority and becomes SEEK_TO on
                        // the next play.
                        boolean playingTrack = playlistLoaded &&
                                (audioService.currentTrackIndex == trackIndex);

                        // Set position on audio player
                        if (playingTrack) {
                            // progress is in milliseconds, the same units as the player.
                            audioService.seekTo(progress);
                        }

                        // Show current
                        showCurrentTime(TimeFormatter.formatMilliseconds(progress));

                        // Prioritize cache item
                        if (audioCacheService != null) {
                            // Records the new position for the shown item even when it isn't
                            // playing.
                            audioCacheService.setItemPriority(getCurrentFileUri(), progress);
                        }
                    }
                }
            });

            // Update play and pause button states
            updatePlayPauseButtons(audioService.isPlaying() && playingTrack);
        }
    }

    // Exactly one of play/pause is visible; playing shows pause.
    private void updatePlayPauseButtons(boolean playing) {
        // Retrieve play and pause buttons if necessary
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        // Set the click listener of the buttons view to match the button state.
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            // A tap on the container does what the visible button would do.
            this.buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Start blinking the current time
    private void startBlink() {
        // Used only for the Paused state.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // Stop blinking and leave the current time visible
    private void stopBlink() {
        // Leaves the time visible, so stopping mid-blink doesn't leave it hidden.
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // Reset the Seek Bar to all zeroes
    private void resetSeekBar() {
        // If no seekbar...
        if (seekBar == null) {
            // Retrieve seekbar
            seekBar = findViewById(R.id.seekbar);
        }

        // Found seekbar?
        if (seekBar != null) {
            // Set seekbar to 0
            seekBar.setProgress(0);
        }

        // Set time elapsed to 0:00
        showCurrentTime("0:00");
    }

    // Return true if we're currently downloading or queued for a particular file
    private boolean isQueuedOrDownloading(String uri) {
        // Used by the context menu to offer cancel; covers QUEUED as well as DOWNLOADING.
        if (audioCacheService == null) {
            return false;
        } else {
            CacheStatus status = audioCacheService.getItemStatus(uri);
            return ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING));
        }
    }

    // Return download status for a particular file
    private CacheStatus getCacheStatus(String uri) {
        // NONE when the cache service isn't bound.
        if (audioCacheService != null) {
            return audioCacheService.getItemStatus(uri);
        } else {
            return CacheStatus.NONE;
        }
    }

    // Pause playing the current track
    private void pausePlayback() {
        // Playing current playlist & the current track?
        if ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex)) {
            // Yes - so pause it
            if (audioCacheService != null) {
                // The cache records PAUSED before the PAUSE intent goes to the player.
                audioCacheService.setItemStatus(getCurrentFileUri(), CacheStatus.PAUSED);
            }
            // Sent as a service command, like PLAY and STOP, so it works whether or not the
            // binding is live.
            startService(new Intent("com.soldedex.andapps21.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    // Return whether the current track is playing
    private boolean isCurrentPlaying() {
        // True whenever the service holds this playlist on this track, whether playing, paused or
        // stopped. Callers check isPlaying or isPaused on top. It also guarantees audioService is
        // non-null.
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex));
    }

    // Return whether uri is the current file being played
    private boolean isCurrentFile(String uri) {
        // Null and empty URIs never match, so an empty current URI can't match an empty extra.
        return (uri != null) && (uri.length() > 0) &&
                (uri.equals(getCurrentFileUri()));
    }

    // Return position in seekbar or 0 if it's not ready
    private int getSeekProgress() {
        // 0 when the bar can't be found, so playback starts from the beginning.
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the context-menu items added in onCreateContextMenu; 11 is download and
        // play.
        switch(item.getItemId()) {
            case 11:
                // Download and play the current track if we have a valid
                // playlist and track
                if (playlist != null) {
                    // Get the current item associated with the context menu
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // A new id is taken for each request's play intent.
                    if (audioItem != null) {
                        // Generate an id
                        int requestNumber = IdGenerator.nextId();

                        // Create pending intent
                        PendingIntent pending = Podcast_1590134303_549b1f8990.buildPlayPendingIntent(this, playlist,
                                trackIndex, audioItem.title, requestNumber);

                        // If audio cache service is bound...
                        if (audioCacheService != null) {
                            // Trigger download with autoplay
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, pending);
                        }
                        else {
                            // Build intent for service
                            Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            // Without a bound cache service, the same request is sent as a
                            // DOWNLOAD intent carrying the autoplay intent.
                            downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
                            downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pending);

                            // Start service
                            startService(downloadIntent);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Download only, without autoplay.
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentFileUri(), false);
                }
                else {
                    // Build intent for service
                    Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);

                    // Start service
                    startService(downloadIntent);
                }
                return true;

            // Cancel acts only through a bound cache service; there is no intent fallback here.
            case 13:
                // Cancel the download of the current file
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Streams regardless of the stored play mode.
            case 14:
                // Stream the current file
                startAudio(PlayMode.STREAM);

                getActivityTitleForAnalytics();
                return true;

            // Plays with the mode read from preferences.
            case 15:
                // Use the current playback mode
                startAudio(playMode);

                getActivityTitleForAnalytics();
                return true;

            // Pause is done only when this track is the one in the service.
            case 16:
                // Pause the current item if we're playing the item
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                return true;

            // Stops when the service holds any track of this playlist.
            case 17:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind applies to whatever track of this playlist the service is on.
            case 18:
                // Rewind to the start of the current track if we're playing it
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(0);

                    // Prioritize cache item
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            // Priority is reset for the playlist's current item, which may differ
                            // from the track shown.
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setItemPriority(audioItem.uri, 0);
                            }
                        }
                    }

                    // Update seekbar and time display to match the reset if we're
                    // still playing it.
                    if ((getSeekBar() != null) && (isCurrentPlaying())) {
                        // The bar is reset only when the shown track is the playing one.
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;

            // Delete falls back to a DELETE intent when the cache service isn't bound.
            case 19:
                // Delete the downloaded file of the current track
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else {
                    // Build intent for service
                    Intent deleteIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());

                    // Start service
                    startService(deleteIntent);
                }
                return true;

        }

        // Ids not listed above go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Update title bar
        setToolbarTitle(R.string.Podcast_1590134303_549b1f8990_activity_title);

        // Get Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Inflate the music controls stub
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub's layout is chosen before inflating. NO_ID keeps the root id from
            // episode_controls instead of overriding it.
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);

            // Inflate stub
            if (stub.inflate() == null) {
                // It didn't work so hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Set up handler for the play button
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons container opens the context menu built in
            // onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }
        // Set up handler for the pause button
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        // Retrieve the buttons view and register it for the context menu
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // Look up the page id for analytics
        if (analyticsId == -1) {
            // Analytics page id is looked up by the podcast class name, once per instance.
            analyticsId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1590134303_549b1f8990");
        }

        // Did we save state?
        if (savedInstanceState != null) {
            // Restore the current track we're playing
            trackIndex = savedInstanceState.getInt("Track");

            // Do we have a playlist and track index set?
            if ((playlist != null) && (trackIndex != -1)) {
                // Show the selected track's details
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            // Get the intent passed to our activity
            Intent intent = getIntent();
            if (intent != null) {
                // Get the index of the track we're playing
                int currentIndex = intent.getIntExtra("TRACK_INDEX", -1);

                // Get current playlist
                playlist = Podcast_1590134303_549b1f8990_PlaylistManager.getCurrentPlaylist();

                // Show the selected track's details
                showTrack(currentIndex);
            }
        }

        // Load the ad into the content layout
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Ensure that volume buttons affect media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the theme's toolbar icon color
        applyToolbarColor(-1);
    }

    // Create context menu for this class
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The items offered depend on cache status and player state at the moment the menu opens.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Nothing to do without a menu
        if (menu == null) {
            return;
        }

        // Set context menu title
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Do we have a cache service and an active playlist?
        if ((audioCacheService != null) && (playlist != null)) {
            // Get current item
            AudioItem item = playlist.getItem(trackIndex);

            // Downloadable and uncached items get download, cancel, stream, pause and stop.
            // Everything else gets play, pause and stop.
            if ((item != null) && item.isRemote() &&
                    (!audioCacheService.hasLocalFile(getCurrentFileUri()))) {
                // Add download option for current item if it can be downloaded
                if (downloadAllowed && canDownload(getCurrentFileUri())) {
                    // Both download entries need the static gate and a status canDownload allows.
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Add cancel download for current item if it's queued or downloading
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    // Cancel is offered for QUEUED as well as DOWNLOADING.
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Add stream option for current item if it's not streaming, downloading,
                // downloaded, playing, or paused.
                CacheStatus status = getCacheStatus(getCurrentFileUri());
                // Stream is offered only when the item isn't already streaming, downloading,
                // downloaded, playing or paused.
                boolean needsStream = (status != CacheStatus.STREAMING) &&
                        (status != CacheStatus.DOWNLOADING) &&
                        (status != CacheStatus.DOWNLOADED) &&
                        (status != CacheStatus.PLAYING) &&
                        (status != CacheStatus.PAUSED);

                // If the item could be streamed...
                if (needsStream) {
                    // Add a menu option to start up streaming the current file.
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // If the current track is playing, add option to pause playback
                if (isCurrentPlaying() && audioService.isPlaying()) {
                    // isCurrentPlaying is checked first, which guarantees audioService is non-null
                    // before isPlaying.
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                // If the current track is playing or paused, add option to stop playback
                if (isCurrentPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // The current item cannot be downloaded so we just add
                // options to play it.
                if (audioService == null) {
                    // Always add menu option to start up playing
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                } else {
                    // Add option to play the current item if it's not playing
                    if (!isCurrentPlaying() || !audioService.isPlaying()) {
                        // Play is offered unless this track is already playing.
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    // If the current track is playing, add option to pause playback
                    if (isCurrentPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // If the current track is playing or paused, add option to stop playback
                    if (isCurrentPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // If we're not at the start, add a menu option to jump there
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                // seekBar may still be null if it was never looked up; rewind is offered only past
                // the start.
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Add menu item for "delete" if there's a cached file
            if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
                // Relies on the outer check that audioCacheService is non-null.
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // References are stored so visibility can be changed later without another menu lookup.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Save references to toggle visibility
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        // Save reference to toggle download visibility
        this.downloadItem = menu.findItem(R.id.download);
        // Hidden or shown later by updateDownloadMenuItems and onPrepareOptionsMenu.
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        // Always show the share item as an action with an icon
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // shareEnabled is true here, so share always shows as an action with this icon.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Share is removed entirely when shareEnabled is off.
            menu.removeItem(R.id.share);
        }

        // Call superclass so action items can be added
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad into the content layout
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // A new intent for an existing instance replaces the stored one, so later getIntent calls see
    // it.
    @Override
    public void onNewIntent(Intent intent) {
        // Do we have an intent to process?
        if (intent != null) {
            // We've consumed the old intent. Save this one.
            setIntent(intent);

            // Attempt to restore latest playlist
            Playlist latest = Podcast_1590134303_549b1f8990_PlaylistManager.getCurrentPlaylist();
            // The old playlist is kept when the manager returns none.
            if (latest != null) {
                playlist = latest;
            }

            // Determine what track was requested
            int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

            // If a track was requested...
            if (requestedTrack != -1) {
                // Show it
                showTrack(requestedTrack);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Cancel acts only through a bound cache service.
            case R.id.cancel_download:
                // Cancel download of current track
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            // Delete falls back to a DELETE intent when the cache service isn't bound.
            case R.id.delete:
                // Delete download of current track
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                }
                else {
                    // Build intent for service
                    Intent deleteIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());

                    // Start service
                    startService(deleteIntent);
                }
                return true;

            // Download without autoplay, by reference or by intent.
            case R.id.download:
                // Download current track
                if (audioCacheService != null) {
                    audioCacheService.downloadAudio(getCurrentFileUri(), false);
                }
                else {
                    // Build intent for service
                    Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);

                    // Start service
                    startService(downloadIntent);
                }
                return true;

            case R.id.goto_current_track:
                // Jump to the current track - if there is one
                if (playlist != null) {
                    // -1 means the playlist has no current track.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        // Show error message
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Show error message
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Opens the podcast preferences; play mode is read back in onStart.
            case R.id.preferences:
                // Start Preferences activity for this class
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            // Same rewind as context-menu id 18.
            case R.id.rewind:
                // Rewind to the start of the current track if we're playing it
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(0);

                    // Prioritize cache item
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                audioCacheService.setItemPriority(audioItem.uri, 0);
                            }
                        }
                    }

                    // Update seekbar and time display to match the reset if we're
                    // still playing it.
                    if ((getSeekBar() != null) && (isCurrentPlaying())) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                return true;

            // Text is title, then artist, album and date in parentheses, then the URI. For
            // example, title T, artist A and album B give "T (A, B) " followed by the URI.
            case R.id.share:
                // Build text to share
                String sharedText = "";

                // Get page name
                String defaultPageName = this.getTitle().toString();

                // Build a share intent
                if (playlist != null) {
                    // Load track info
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    // A missing item leaves the text empty.
                    if (shareItem != null) {
                        // Start with title
                        sharedText = shareItem.title;

                        // Add other details as available
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String pubDate = shareItem.date;

                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasPubDate = (pubDate != null) && (pubDate.length() > 0);

                        // Parentheses appear only if at least one of artist, album or pubDate is
                        // non-empty.
                        if (hasArtist || hasAlbum || hasPubDate) {
                            sharedText += " (";
                            if (hasArtist) {
                                sharedText += artist;
                                if (hasAlbum) {
                                    sharedText += ", " + album;
                                }
                                if (hasPubDate) {
                                    Date published = DateParser.parse(pubDate);
                                    if (published != null) {
                                        sharedText += ", " + DateUtils.formatDateTime(this,
                                                published.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                sharedText += album;
                                if (hasPubDate) {
                                    Date published = DateParser.parse(pubDate);
                                    if (published != null) {
                                        sharedText += ", " + DateUtils.formatDateTime(this,
                                                published.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date published = DateParser.parse(pubDate);
                                if (published != null) {
                                    sharedText += DateUtils.formatDateTime(this,
                                            published.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            sharedText += ")";
                        }
                        // Separates the details from the URI.
                        sharedText += " ";

                        // Append URL
                        sharedText += shareItem.uri;
                    }
                }
                // If no playlist...
                else {
                    // Use the page title
                    sharedText = defaultPageName;
                }

                // Sent as plain text through the listening_to string.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, sharedText));
                startActivity(sendIntent);
                return true;

            // Stop acts when the service holds any track of this playlist.
            case R.id.stop:
                // Stop the current track if we're playing it
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Manage "go to current" item visibility
        if (goToCurrentTrackItem != null) {
            // Without a playlist or a service, go-to-current is always hidden.
            if ((playlist == null) || (audioService == null)) {
                goToCurrentTrackItem.setVisible(false);
            }
            else {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                // Shown only when the service plays this playlist and its current track differs
                // from the one on screen.
                goToCurrentTrackItem.setVisible(playingPlaylist &&
                        (currentTrackIndex != -1) &&
                        (currentTrackIndex != trackIndex));
            }
        }

        // Manage Download Menu Item visibility
        if (downloadAllowed && (audioCacheService != null) && (playlist != null)) {
            // Default URI we care about
            String defaultUri = getCurrentFileUri();

            // Same visibility rules as updateDownloadMenuItems, except cancel also covers queued
            // items.
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadsAllowedForItem = (item != null) && item.isRemote() &&
                    (!audioCacheService.hasLocalFile(defaultUri));

            if (downloadItem != null) {
                downloadItem.setVisible(downloadsAllowedForItem && canDownload(defaultUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadsAllowedForItem && isQueuedOrDownloading(defaultUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible((item != null) && item.isRemote() &&
                        (audioCacheService.hasLocalFile(getCurrentFileUri())));
            }
        }
        else {
            // Hide all download menu items
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        // Superclass adds its own items after the ones set here.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1590134303_549b1f8990_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stored under "Track". onCreate reads it back, and onStart shows it once the playlist is
        // loaded.
        super.onSaveInstanceState(savedInstanceState);

        // Save the current track
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Order: playlist, shown track, play mode, service bindings, receivers, then the seek bar.
        super.onStart();

        // Get the current playlist if we don't have one
        if (playlist == null) {
            // The playlist comes from the podcast's playlist manager.
            playlist = Podcast_1590134303_549b1f8990_PlaylistManager.getCurrentPlaylist();
        }

        // Show the saved track or the one requested by the intent
        if (playlist != null) {
            // A saved track wins over the one requested by the intent.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (requestedTrack != -1) {
                        showTrack(requestedTrack);
                    }
                }
            }
        }

        // Get Player Mode
        playMode =
                PodcastPreferences.getPlayMode(this);

        // Check if the service is bound yet, though we may not have one even after binding
        if (!serviceBound && !serviceBindRequested) {
            // Binding causes the service to start silently, if not already started
            serviceBindRequested = true;
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            // The binding intent carries the player type, as PLAY intents do.
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Check if the Cache Service is bound yet
        if (!cacheBound && !cacheBindRequested) {
            // Start the service and bind to it
            cacheBindRequested = true;
            Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service outlives this screen's unbind.
            // BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound) {
            // Re-selects this screen's cache files on each start while the binding is kept.
            if (audioCacheService != null) {
                // Switch to current cache file
                audioCacheService.switchCurrentFile("audio_cache.dat");

                // Preload this podcast's cache
                audioCacheService.preloadCache("Podcast_1590134303_549b1f8990_cache.dat");
            }
        }

        // Set up Audio Receiver
        if (this.audioReceiver == null) {
            // Receivers live from onStart to onStop, so broadcasts sent while stopped are missed.
            // showTrack and updateSeekBar above catch up on start.
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Local broadcasts only reach receivers in this process.
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        // Set up File Downloader Receiver
        if (fileDownloaderReceiver == null) {
            // Download progress, completion, cancel and error for the shown file.
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Set up Audio Cache Receiver
        if (audioCacheReceiver == null) {
            // Cache-level events: downloaded, status changes, already cached, deleted, cancelled,
            // error.
            IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Figure out where the seek bar should be
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // The cache index save is requested while audioCacheService still holds the bound
        // reference, before the unbinds below clear it.
        super.onStop();

        // Request save cache index
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from service
        if (serviceBound || serviceBindRequested) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Unbind from cache service
        if (cacheBound || cacheBindRequested) {
            // Same reset for the cache binding.
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregister Audio Receiver
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        // Unregister File Downloader Receiver
        if (fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        // Unregister Audio Cache Service Receiver
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Cached view references are dropped and found again on next use.
        this.statusText = null;
        this.seekBar = null;
    }

    // Every branch ignores broadcasts for files other than the one shown.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Receiver for Audio Cache Service
        public AudioCacheServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action name decides the handling; unknown actions are ignored.
            String action = intent.getAction();

            // Retrieve file uri that was being downloaded
            String fileUri;

            // If cache has been loaded...
            if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
                // Extract filename of cache that loaded
                String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");

                // If it's one of our caches...
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast_1590134303_549b1f8990_cache.dat"))) {
                    // Update context menu and page
                    updateDownloadMenuItems();
                }
            }
            // If download started
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Retrieve download URI
                fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // A download starting for the shown file changes which download entries apply.
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        (fileUri.equals(getCurrentFileUri()))) {
                    // Update context menu and page
                    updateDownloadMenuItems();
                }
            }
            // If file has been downloaded, it now is already in the cache
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Retrieve file uri that was being downloaded
                fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // Completion and already-cached are handled alike: hide progress, refresh menus,
                // show DOWNLOADED.
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        (fileUri.equals(getCurrentFileUri()))) {
                    // Download complete, hide progress bar
                    hideDownloadProgress();

                    // Update context menu and page
                    updateDownloadMenuItems();

                    // Set status to downloaded
                    setStatus(CacheStatus.DOWNLOADED);

                    // Record the downloaded status, with the play position if possible
                    if ((audioCacheService != null) && (playlist != null)) {
                        // Get current play position
                        int priority = isCurrentPlaying() ?
                                audioService.getPosition() : -1;

                        // Got one? Record its priority!
                        if (priority != -1) {
                            // The priority is the audio service's current position in
                            // milliseconds; -1 means the service is not on this track, and then
                            // only the status is stored.
                            audioCacheService.setItemPriorityAndStatus(
                                    fileUri, priority, CacheStatus.DOWNLOADED);
                        }
                        else {
                            // Otherwise just record the status
                            audioCacheService.setItemStatus(fileUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
                // Get URI
                fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

                // If we got a valid URI that matches current item...
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        (fileUri.equals(getCurrentFileUri()))) {
                    // Show deleted status
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // The deleted message stays for the delay, then the player's state or the
                    // cache status takes its place.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Restore the status from the player, or else from the cache
                                if (audioService != null) {
                                    // Player state wins over cache status while the player is on
                                    // something.
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatus(audioCacheService.getItemStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatus(audioCacheService.getItemStatus(getCurrentFileUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500L); // 4.5 secs
                    }
                    // A toast as well, since the status line is replaced after the delay.
                    Toast.makeText(Podcast_1590134303_549b1f8990_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Retrieve file uri that was being downloaded
                String downloadUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // The status is set again even if the cache service already reported it.
                if ((downloadUri != null) && (downloadUri.length() > 0) &&
                        (downloadUri.equals(getCurrentFileUri()))) {
                    // Download cancelled, set status to match, in case it hasn't
                    // been done already
                    setStatus(CacheStatus.CANCELLED);

                    // Update context menu and page
                    updateDownloadMenuItems();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
                // Retrieve file uri that was being downloaded
                String downloadUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((downloadUri != null) && (downloadUri.length() > 0) &&
                        (downloadUri.equals(getCurrentFileUri()))) {
                    // Show new status
                    String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    // A non-empty error text is shown; otherwise the generic ERROR status.
                    if ((error != null) && (error.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatus(CacheStatus.ERROR);
                    }

                    // Update context menu and page
                    updateDownloadMenuItems();
                }
            }
            else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Retrieve file uri whose status changed
                String statusUri = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                // This action carries the file under FILE, not FROM_URI.
                if ((statusUri != null) && (statusUri.length() > 0) &&
                    (statusUri.equals(getCurrentFileUri()))) {
                    // Get status
                    String statusString = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
                    if (statusString != null) {
                        // Show new status
                        CacheStatus newStatus = CacheStatus.valueOf(statusString);
                        // valueOf needs the exact CacheStatus constant name; any other string
                        // throws IllegalArgumentException.
                        setStatus(newStatus);

                        // Update context menu and page
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    // Handles player state, position and track changes from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Receiver for Audio Service messages
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Called with state changed by audio service
            String action = intent.getAction();
            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {

                // Extract current state from string extra
                String theState = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                // 0 when the extra is missing, which fails the player-type check below.
                int thePlayerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
                AudioItem theItem = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");

                // If we're showing current playlist item from the player...
                if ((thePlayerType == 2) &&
                        (playlist != null) && (theItem != null) &&
                        (playlist.getCurrentIndex() == trackIndex) &&
                        (theItem.isSameItem(playlist.getCurrentItem()))) {
                    // Handle the change
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(theState);

                    // STATE must be the exact name of a PlaybackState constant, or valueOf throws.
                    boolean playing = (currentState == AudioService.PlaybackState.Playing);
                    updatePlayPauseButtons(playing);

                    // Update seek bar to reflect what's going on
                    if (currentState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();

                        // Update status
                        stopBlink();
                        CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
                        setStatus(status);
                    }
                    else if (currentState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatus(CacheStatus.PAUSED);
                    }
                    else if (currentState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();

                        // Update status
                        stopBlink();
                        CacheStatus status = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
                        setStatus(status);
                    }
                    else if (currentState == AudioService.PlaybackState.Preparing) {
                        // If current item isn't cached...
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if ((item != null) && item.isRemote() && (audioCacheService == null ||
                                    (!audioCacheService.hasLocalFile(item.uri)))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Item was just successfully played?
                    if (AudioService.PlaybackState.valueOf(theState) == AudioService.PlaybackState.Playing) {
                        // Update visibility of "go to current track" item
                        updateGoToTrackItem();
                    }
                } else {
                    // The state belongs to another item, so this screen shows an idle player.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            }

            // If we're playing current item
            else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
                // Got position?
                String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
                // Positions are applied only for the file on screen.
                if (isCurrentFile(fileUri)) {
                    // 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.formatMilliseconds(seekPosition));
                    }

                    // Prioritize this file at the current position
                    if (audioCacheService != null) {
                        audioCacheService.setItemPriority(fileUri, seekPosition);
                    }
                }
            } else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No action needed

            }

            // If we've changed tracks, show the new track
            else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
                // Got track index?
                int newTrackIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingCurrentPlaylist()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
                // Player errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatus(CacheStatus.ERROR);
                }
            }
        }
    }

    // Low-level download events for the shown file.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Retrieve file uri that was being downloaded
                String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        (fileUri.equals(getCurrentFileUri()))) {
                    // Retrieve progress bytes if available
                    long fileProgress = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
                    long fileSize = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown: only bytes so far are shown, and the
                    // bar is left as it is.
                    if (fileSize > 0) {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(
                                context,
                                fileProgress,
                                fileSize,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Convert sizes for the progress bar
                        int progressKb = TimeFormatter.toProgressValue(fileProgress);
                        // Both sizes are converted the same way, so the bar's ratio follows the
                        // byte ratio.
                        int totalSizeKb = TimeFormatter.toProgressValue(fileSize);

                        // If we don't have a download progress bar yet...
                        if (downloadProgress == null) {
                            // Retrieve download progress bar
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        // Found download progress bar?
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalSizeKb);
                            downloadProgress.setProgress(progressKb);
                            // The bar hides once progress reaches the total.
                            downloadProgress.setVisibility(progressKb < totalSizeKb ?
                                    View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Bytes downloaded so far, without a total.
                        setStatusMessage(TimeFormatter.formatDownloadedSize(context, fileProgress,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Update context menu and page
                    updateDownloadMenuItems();
                }
            } else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Retrieve file uri that was being downloaded
                String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // Cancel shows CANCELLED and hides the bar.
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        (fileUri.equals(getCurrentFileUri()))) {
                    // Download cancelled, set status to match
                    setStatus(CacheStatus.CANCELLED);

                    // Download cancelled, hide progress bar
                    hideDownloadProgress();

                    // Update context menu and page
                    updateDownloadMenuItems();
                }
            } else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action)) {
                // Retrieve file uri that was being downloaded
                String fileUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
                // Error shows the message or the ERROR status, then hides the bar.
                if ((fileUri != null) && (fileUri.length() > 0) &&
                        (fileUri.equals(getCurrentFileUri()))) {
                    // Show new status
                    String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatus(CacheStatus.ERROR);
                    }

                    // Download failed, hide progress bar
                    hideDownloadProgress();

                    // Update context menu and page
                    updateDownloadMenuItems();
                }
            }
        }
    }

    // Apply the toolbar swatch to the episode layout
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // Check for valid swatch color
        if (swatchColor != -1) {
            // Record swatch color
            toolbarSwatchColor = swatchColor;

            // Set background color on music controls as well as episode header
            LinearLayout musicLayout = findViewById(R.id.music_controls);
            // -1 as the swatch means none; the backgrounds then keep their layout colors.
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarSwatchColor);
            }

            LinearLayout headerLayout = findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Apply toolbar color
        applyToolbarColor(bodyTextColor);
    }

    // 0 until a swatch other than -1 arrives.
    private int toolbarSwatchColor = 0;

    @Override
    protected void setContentView() {
        // Layout shared by episode screens; the controls are inflated into its stub in onCreate.
        setContentView(R.layout.audio_episode_main);
    }
}
