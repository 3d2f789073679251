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
 * Podcast episode detail activity. Shows a single track and provides playback, download, and
 * streaming controls along with a description view.
 * <p>
 * The playlist is obtained from {@code Podcast_1589786680_7682390d71_PlaylistManager}. Audio
 * playback is delegated to {@code AudioService} via intents and its bound interface.
 * </p>
 * <p>
 * Download and streaming go through {@code AudioCacheService}, which owns the file cache.
 * Download progress and cache status updates are received via broadcast receivers and reflected
 * in menu visibility (download / cancel download / delete entries).
 * </p>
 */
public class Podcast_1589786680_7682390d71_Episode extends AndromoActivity {
  /** Analytics ID of the podcast activity, looked up by class name in onCreate. */
  int analyticsId = -1;
  /**
   * -1 means no track is shown.
   */
  private int trackIndex = -1;
  private boolean shareEnabled = true;
  private final Handler handler = new Handler();
  private Playlist playlist;
  /** Reference to the audio service; populated after binding. */
  private AudioService audioService;
  /** Reference to the audio cache service; populated after binding. */
  private AudioCacheService audioCacheService;
  /** Indicates whether the audio service is bound. */
  private boolean audioBound;
  /** Indicates whether the audio cache service is bound. */
  private boolean cacheBound;
  /** Indicates whether binding to audio service is requested. */
  private boolean audioBindRequested;
  /** Indicates whether binding to cache service is requested. */
  private boolean cacheBindRequested;
  private boolean statusBlinkVisible;
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private MenuItem gotoTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private SeekBar seekBar;
  private TextView statusTextView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsLayout;
  private ProgressBar downloadProgress;
  private PlayMode playbackMode = PlayMode.STREAM;
  private static AndromoActivity.ParentChecker navigationHelper =
      new AndromoActivity.ParentChecker();
  private int accentColor = 0xDFFFFFFF;
  private int toolbarSwatchColor;
  /**
   * Static, so the value is shared by every instance of this screen; the context menu download
   * items depend on it.
   */
  private static boolean downloadEnabled = true;

  /**
   * Finds the seek bar in the episode controls if not already known.
   * @return The seek bar instance, or null if not present.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Resolves the current cache status of an item. The default value is used when the cache status
   * is undefined.
   * @param itemUrl The URI of the item within the cache.
   * @param defaultStatus The status to use as a fallback when the current status is none.
   * @return The resolved item cache status.
   */
  private CacheItem.CacheStatus resolveCacheStatus(final String itemUrl,
                                                   final CacheItem.CacheStatus defaultStatus) {
    // With no cache service, or a NONE status, the given default is used. For example, a stopped
    // file with no cache entry resolves to STOPPED.
    CacheItem.CacheStatus cacheStatus = audioCacheService != null ?
        audioCacheService.getItemStatus(itemUrl) : CacheItem.CacheStatus.NONE;
    if (cacheStatus == CacheItem.CacheStatus.NONE) {
      cacheStatus = defaultStatus;
    }
    return cacheStatus;
  }

  /**
   * Applies an accent color to the control buttons and time texts. When the accent color is set to
   * -1 the default accent color is determined using the current toolbar theme.
   * @param color The accent color to apply or -1 to use the theme color.
   */
  private void applyAccentColor(final int color) {
    int colorValue;
    if (color == -1) {
      // A 0 theme id means the toolbar theme attribute is missing, so the previous accentColor,
      // initially 0xDFFFFFFF, is kept.
      int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        Context themedContext = ThemeUtils.getThemedContext(this, themeId);
        colorValue = ThemeUtils.getTextColor(themedContext);
        accentColor = colorValue;
      }
    }
    else {
      accentColor = color;
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(accentColor);
    }
  }

  /**
   * Delegates starting, stopping, or changing playback to the audio service.
   * @param intent The intent to send.
   */
  private void startAudioService(final Intent intent) {
    // The service is started before binding, so it keeps playing after this activity unbinds. When
    // already bound, only the seek bar needs to catch up.
    startService(intent);
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      syncSeekBar();
    }
  }

  /**
   * Adds a menu item to the context menu if not already added.
   * @param menu     The menu to which the item will be added.
   * @param itemId   The menu item ID.
   * @param titleId  The string resource ID to be used as the menu item title.
   */
  private static void addMenuItem(final ContextMenu menu, final int itemId, final int titleId) {
    // Each id is added once, even when several branches ask for the same item.
    MenuItem menuItem = menu.findItem(itemId);
    if (menuItem == null) {
      menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
    }
  }

  /**
   * Starts playing a track.
   * @param playMode Play mode.
   */
  private void playTrack(final PlayMode playMode) {
    // Nothing happens without a playlist or with an index outside it.
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      return;
    }
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }
    AudioItem audioItem = playlist.getItem(trackIndex);
    if (audioItem != null) {
      // Local or already downloaded items play at once, from the seek bar position.
      if (audioItem.isLocalFile() || audioItem.isAsset()) {
        Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
            getApplicationContext(), AudioService.class);
        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
        int seekPosition = getSeekPosition();
        intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
        if (audioCacheService != null) {
          audioCacheService.setItemPriority(audioItem.uri, seekPosition);
        }
        showCacheStatus(CacheItem.CacheStatus.PLAYING);
        startAudioService(intent);
      }
      else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
        if (audioCacheService != null) {
          if (audioCacheService.hasLocalFile(audioItem.uri)) {
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
            audioCacheService.setItemPriority(audioItem.uri, seekPosition);
            // The file is on disk, but it is labelled STREAMING if the service is still streaming
            // this file.
            CacheItem.CacheStatus cacheStatus =
                audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING :
                CacheItem.CacheStatus.PLAYING;
            showCacheStatus(cacheStatus);
            startAudioService(intent);
          }
          else if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
                getApplicationContext(), AudioService.class);
            intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPosition);
            audioCacheService.setItemPriority(audioItem.uri, seekPosition);
            // The file is not on disk yet, but it is labelled PLAYING if the service already holds
            // this file cached.
            CacheItem.CacheStatus cacheStatus =
                (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) &&
                    audioService.isPlayingCached() ?
                    CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
            showCacheStatus(cacheStatus);
            startAudioService(intent);
          }
          else if (isDownloadable(audioItem.uri)) {
            String url = audioItem.uri;
            if (url != null && url.length() > 0) {
              if (StorageUtils.isExternalStorageAvailable()) {
                audioCacheService.setItemPriority(audioItem.uri, getSeekPosition());
                // A false return means the download could not be started; the user is told by
                // toast.
                PendingIntent pendingIntent = Podcast_1589786680_7682390d71.createPlayPendingIntent(
                    this, playlist, trackIndex, audioItem.title, IdGenerator.nextId());
                if (!audioCacheService.startDownload(url, false, true, pendingIntent)) {
                  Toast.makeText(this, R.string.error_unable_to_start_download,
                      Toast.LENGTH_LONG).show();
                }
              }
              else {
                Toast.makeText(this, R.string.error_external_storage_not_available,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Enables visibility of either the play or the pause button.
   * @param isPlaying True if playback is active hide the play button and show pause button.
   */
  private void setPlayPauseButtons(final boolean isPlaying) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsLayout == null) {
      buttonsLayout = findViewById(R.id.buttons);
    }
    if (buttonsLayout != null) {
      buttonsLayout.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Checks whether the current file can be downloaded. A file cannot be downloaded if the file is
   * already queued for download, is being downloaded, is already downloaded, or is currently being
   * played.
   * @param itemUrl The item URL.
   * @return True if the file can be downloaded, false otherwise.
   */
  private boolean isDownloadable(final String itemUrl) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(itemUrl);
    // STREAMING and PAUSED items still count as downloadable; only queued, downloading, downloaded
    // and playing ones do not.
    return cacheStatus != CacheItem.CacheStatus.QUEUED &&
           cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
           cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
           cacheStatus != CacheItem.CacheStatus.PLAYING;
  }

  /**
   * Displays details of a track.
   * @param trackIndex The track index to be shown.
   */
  private void showTrack(final int trackIndex) {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        // The index changes only for an existing item, so a bad index leaves the previous track
        // shown.
        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String date = audioItem.date;

        // A date that does not parse is shown as its raw string; one that parses is shown relative
        // to now, for example "5 min. ago".
        if (date != null && date.length() > 0) {
          Date parsedDate = DateParser.parse(date);
          Date now = new Date();
          if (parsedDate != null) {
            date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
          String tracksTitle = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
          if (textView != null) {
            textView.setText(tracksTitle);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
          if (textView != null) {
            textView.setText(date);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
          textView.setText(description != null ? description :
              getString(R.string.no_description));
        }

        TextView artistHeadingView =
            (TextView) findViewById(R.id.artist_heading);
        View artistLineView =
            findViewById(R.id.artist_line);
        TextView artistTextView =
            (TextView) findViewById(R.id.artist_text);

        String artistName = "";
        if (artistName.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(artistName);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        updateCacheStatus(audioItem.uri);
        // The download bar stays up only while this file is still downloading.
        if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
          hideDownloadProgress();
        }
        restoreSeekProgress(audioItem.uri);

        if (audioItem.duration > 0) {
          setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
          if (getSeekBar() != null) {
            // The item duration is in seconds and the seek bar works in milliseconds, so 1800 s
            // gives a max of 1800000. The int product overflows for durations above 2147483 s.
            seekBar.setMax(audioItem.duration * 1000);
          }
        }

        updateGotoTrackItem();
        updateDownloadMenuItems();
        refreshPlaybackState();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (")
            .append(AnalyticsUtils.getActivityName(this, analyticsId)).append(")");
      }
    }
  }

  /**
   * Returns true if the audio player is working with the currently visible playlist.
   * @return True if the audio service holds the same playlist as this activity.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Checks whether the current file is being downloaded.
   * @param itemUrl The item URL.
   * @return {@code true} if the file is currently downloading; {@code false} otherwise.
   */
  private boolean isDownloading(final String itemUrl) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(itemUrl);
    return cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
  }

  /**
   * Returns a value indicating whether the current track is being shown.
   * @return True if the current track is being shown, false otherwise.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  /**
   * Checks whether the current file is queued for download, or downloading.
   * @param itemUrl The item URL.
   * @return True if the file is currently queued or downloading, false otherwise.
   */
  private boolean isQueuedOrDownloading(final String itemUrl) {
    if (audioCacheService == null) {
      return false;
    }
    CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(itemUrl);
    return cacheStatus == CacheItem.CacheStatus.QUEUED ||
           cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
  }

  /**
   * Returns a value indicating whether the shown track is the one loaded in the audio service.
   * @return True if the shown track is the audio service's current track, false otherwise.
   */
  private boolean isCurrentTrackPlaying() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()) &&
        (audioService.currentTrackIndex == trackIndex);
  }

  /**
   * Returns a value indicating whether the specified item is the file of the shown track.
   * @param itemUrl The item URL.
   * @return True if the specified item is the shown track's file.
   */
  private boolean isCurrentFile(final String itemUrl) {
    // Null or empty URLs never match, so the empty fallback of getCurrentFileUrl never matches a
    // broadcast.
    return itemUrl != null && itemUrl.length() > 0 && itemUrl.equals(getCurrentFileUrl());
  }

  /**
   * Obtains the cache status of a file.
   * @param itemUrl The item URL.
   * @return The file cache status, or none if the cache service is not available.
   */
  private CacheItem.CacheStatus getCacheStatus(final String itemUrl) {
    CacheItem.CacheStatus cacheStatus;
    if (audioCacheService != null) {
      cacheStatus = audioCacheService.getItemStatus(itemUrl);
    }
    else {
      cacheStatus = CacheItem.CacheStatus.NONE;
    }
    return cacheStatus;
  }

  /**
   * Pauses playback if currently playing the current track.
   */
  private void pausePlayback() {
    // This is the same test as isCurrentTrackPlaying, so pause never touches another track's
    // playback.
    if (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()) &&
        (audioService.currentTrackIndex == trackIndex)) {
      if (audioCacheService != null) {
        // The cache status becomes PAUSED before the PAUSE intent is sent.
        audioCacheService.setItemStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
      }
      Intent intent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class);
      startService(intent);
    }
  }

  /**
   * Obtains the time to begin playback of an audio file.
   * @return The time to begin playback in milliseconds.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  /**
   * Updates the status text, used to display the current status of the audio player and
   * messages.
   * @param text The text to use for status.
   */
  private void showStatusText(final String text) {
    if (statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if (statusTextView != null) {
      statusTextView.setText(text);
    }
  }

  /**
   * Obtains the URL of the current file.
   * @return The current file's URL.
   */
  private String getCurrentFileUrl() {
    if (playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      if (audioItem != null) {
        return audioItem.uri;
      }
    }
    // Empty when no track is shown or the index is out of range.
    return "";
  }

  /**
   * Updates the status text from the cache status of a file.
   * @param itemUrl The item URL.
   */
  private void updateCacheStatus(final String itemUrl) {
    if (audioCacheService != null) {
      CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(itemUrl);
      showCacheStatus(cacheStatus);
    }
  }

  /**
   * Hides the download progress indicator.
   */
  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the progress indicator position to the position stored in the cache.
   * @param itemUrl The item URL.
   */
  private void restoreSeekProgress(final String itemUrl) {
    if (audioCacheService != null) {
      // Only positive cached positions move the seek bar; 0 or less leaves it where it is.
      int index = audioCacheService.getCacheIndex(itemUrl);
      if (index > 0 && getSeekBar() != null) {
        seekBar.setProgress(index);
        setCurrentTimeText(TimeFormatter.formatMilliseconds(index));
      }
    }
  }

  /**
   * Updates visibility of the 'goto-current-track' menu item, which is visible only when the
   * currently visible episode is different from the active episode in the audio service.
   */
  private void updateGotoTrackItem() {
    if (gotoTrackItem != null) {
      boolean isVisible = gotoTrackItem.isVisible();
      // Go-to-track shows only while the service holds this playlist and its current index is a
      // different track from the one shown.
      boolean active =
          audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
      // The menu is invalidated only when visibility really changes, to avoid rebuilding it on
      // every call.
      if (isVisible != active) {
        gotoTrackItem.setVisible(active);
        supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Sets the text to be displayed in the total time text view.
   * @param text The text to set.
   */
  private void setTotalTimeText(final String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  /**
   * Updates visibility of the download related menu items.
   */
  private void updateDownloadMenuItems() {
    boolean refresh = false;
    if (audioCacheService != null && playlist != null) {
      String itemUrl = getCurrentFileUrl();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean menusVisible = false;
      if (audioItem != null) {
        menusVisible = audioItem.isRemote() && !audioCacheService.hasLocalFile(itemUrl);
      }
      if (downloadItem != null) {
        boolean downloadMenuVisible = downloadItem.isVisible();
        boolean downloadable = menusVisible && isDownloadable(itemUrl);
        if (downloadMenuVisible != downloadable) {
          downloadItem.setVisible(downloadable);
          refresh = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean cancelDownloadMenuVisible = cancelDownloadItem.isVisible();
        boolean downloading = menusVisible && isDownloading(itemUrl);
        if (cancelDownloadMenuVisible != downloading) {
          cancelDownloadItem.setVisible(downloading);
          refresh = true;
        }
      }
      if (deleteItem != null) {
        boolean deleteMenuVisible = deleteItem.isVisible();
        menusVisible = audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUrl());
        if (deleteMenuVisible != menusVisible) {
          deleteItem.setVisible(menusVisible);
          refresh = true;
        }
      }
    }
    else {
      if (downloadItem != null) {
        if (downloadItem.isVisible()) {
          downloadItem.setVisible(false);
          refresh = true;
        }
      }
      if (cancelDownloadItem != null) {
        if (cancelDownloadItem.isVisible()) {
          cancelDownloadItem.setVisible(false);
          refresh = true;
        }
      }
      if (deleteItem != null) {
        if (deleteItem.isVisible()) {
          deleteItem.setVisible(false);
          refresh = true;
        }
      }
    }
    // One invalidation covers any number of item changes.
    if (refresh) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Sets the text to be displayed in the current time text view.
   * @param text The text to set.
   */
  private void setCurrentTimeText(final String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Updates the controls and status text from the audio service's playback state.
   */
  private void refreshPlaybackState() {
    if (audioService != null) {
      if (!isCurrentTrackPlaying()) {
        setPlayPauseButtons(false);
        stopBlinking();
        return;
      }
      setPlayPauseButtons(audioService.isPlaying());
      AudioService.PlaybackState playbackState = audioService.getPlaybackState();
      if (playbackState == AudioService.PlaybackState.Playing) {
        syncSeekBar();
        stopBlinking();
        String url = getCurrentFileUrl();
        CacheItem.CacheStatus cacheStatus = resolveCacheStatus(url, CacheItem.CacheStatus.PLAYING);
        showCacheStatus(cacheStatus);
      }
      else if (playbackState == AudioService.PlaybackState.Paused) {
        startBlinking();
        showCacheStatus(CacheItem.CacheStatus.PAUSED);
      }
      else if (playbackState == AudioService.PlaybackState.Stopped) {
        resetSeekBar();
        stopBlinking();
        String url = getCurrentFileUrl();
        CacheItem.CacheStatus cacheStatus = resolveCacheStatus(url, CacheItem.CacheStatus.STOPPED);
        showCacheStatus(cacheStatus);
      }
      else if (playbackState == AudioService.PlaybackState.Preparing) {
        stopBlinking();
        if (playlist != null) {
          // "Buffering" shows only for a downloadable item with no local file, because a local
          // file has nothing to buffer.
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isRemote() &&
              (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri))) {
            showStatusText(getString(R.string.buffering));
          }
        }
      }
    }
  }

  /**
   * Resets the audio progress seek bar.
   */
  private void resetSeekBar() {
    if (getSeekBar() != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Synchronizes the seek bar with the audio service.
   */
  private void syncSeekBar() {
    // The seek bar is always looked up again here, so a view cleared in onStop is replaced.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean samePlaylist = playlist != null && playlist.isSamePlaylist(
          audioService.getPlaylist());
      boolean sameIndex = audioService.currentTrackIndex == trackIndex;
      boolean synchronize = audioService.isPrepared() && samePlaylist && sameIndex;
      if (synchronize) {
        // This branch takes duration and position straight from the service, in milliseconds,
        // because the service has this exact track loaded.
        seekBar.setMax(audioService.getDuration());
        String timeText;
        int seekPosition = audioService.getPosition();
        if (seekPosition > 0) {
          seekBar.setProgress(seekPosition);
          timeText = TimeFormatter.formatMilliseconds(seekPosition);
        }
        else {
          seekBar.setProgress(0);
          timeText = "0:00";
        }
        setCurrentTimeText(timeText);
        int duration = audioService.getDuration();
        timeText = duration > 0 ? TimeFormatter.formatMilliseconds(duration) : "0:00";
        setTotalTimeText(timeText);
        if (audioService.isPlaying()) {
          seekBar.postDelayed(positionUpdater, 1000);
        }
      }
      else {
        // If the service does not hold this track, the seek bar shows the position stored in the
        // cache for the file, or 0 when there is none or no cache service.
        AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
        if (audioCacheService != null && audioItem != null) {
          int index = audioCacheService.getCacheIndex(audioItem.uri);
          String timeText;
          if (index > 0) {
            seekBar.setProgress(index);
            timeText = TimeFormatter.formatMilliseconds(index);
          }
          else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);
        }
        else {
          seekBar.setProgress(0);
        }
      }
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress,
                                      final boolean fromUser) {
          // Only user drags are acted on. The service is sought only when it holds this very
          // track; otherwise the position is just shown and passed to the cache, so a later play
          // starts there through getSeekPosition.
          if (fromUser && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist());
            boolean sameIndex = audioService.currentTrackIndex == trackIndex;
            if (samePlaylist && sameIndex) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormatter.formatMilliseconds(progress));
            if (audioCacheService != null) {
              audioCacheService.setItemPriority(getCurrentFileUrl(), progress);
            }
          }
        }
        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
        }
      });
      // Pause shows only when the service is playing this track of this playlist; playback of
      // anything else shows play.
      setPlayPauseButtons(audioService.isPlaying() && samePlaylist && sameIndex);
    }
  }

  /**
   * Starts blinking the current time text.
   */
  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Stops blinking the current time text and shows it.
   */
  private void stopBlinking() {
    // The time text is made visible again, so blinking never leaves it hidden.
    if (blinkTimer != null && timeCurrentView != null) {
      blinkTimer.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Updates the seek bar according to the play position.
   */
  private Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (seekBar != null) {
        if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
          boolean samePlaylist = playlist != null && playlist.isSamePlaylist(
              audioService.getPlaylist());
          boolean sameIndex = audioService.currentTrackIndex == trackIndex;
          if (samePlaylist && sameIndex) {
            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
              seekBar.setProgress(seekPosition);
              setCurrentTimeText(TimeFormatter.formatMilliseconds(seekPosition));
            }
            else {
              seekBar.setProgress(0);
              setCurrentTimeText("0:00");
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
   * Starts playback when the play control is clicked.
   */
  final class PlayClickListener implements View.OnClickListener {
    /**
     * Handles clicks on the play control.
     * @param view The clicked view.
     */
    @Override
    public void onClick(final View view) {
      playTrack(playbackMode);
      getActivityTitleForAnalytics();
    }
  }
  /**
   * Pauses playback when the pause control is clicked.
   */
  final class PauseClickListener implements View.OnClickListener {
    /**
     * Handles clicks on the pause control.
     * @param view The clicked view.
     */
    @Override
    public void onClick(final View view) {
      pausePlayback();
    }
  }
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();


  /**
   * Returns the activity title used by the analytics subsystem.
   * @return The activity title.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast_1589786680_7682390d71_activity_title);
  }

  /**
   * Returns the activity type for analytics subsystem.
   * @return The activity type.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  /**
   * Returns information whether to handle window coloring to match the primary dark color or not.
   * @return True if the activity code should set and maintain the window color.
   */
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Returns the parent activity class names used for constructing hierarchical navigation.
   * @return The parent activity class names.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Returns information whether this activity should behave as a detail activity in hierarchical
   * navigation.
   * @return True if this activity is considered a detail activity.
   */
  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  /**
   * Returns information whether this activity is considered to have a parent activity in the
   * activity structure of the application.
   * @return True if this activity is considered to have a parent.
   */
  @Override
  protected boolean isParentReachable() {
      return navigationHelper.isParentReachable(this, "material");
  }

  /**
   * Returns information whether activity toolbar is enabled or not.
   * @return True if activity uses toolbar.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Handles back button actions by finishing the activity.
   */
  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  /**
   * Handles selection of a menu item.
   * @param item Menu item.
   * @return Boolean indicating whether item selection was handled or not.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // These ids match the ones added in onCreateContextMenu.
    switch (item.getItemId()) {
      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            // Each pending intent gets a new request code, so an earlier download-and-play intent
            // for another track is not matched and overwritten.
            int requestCode = IdGenerator.nextId();
            PendingIntent pendingIntent = Podcast_1589786680_7682390d71.createPlayPendingIntent(
                this, playlist, trackIndex, audioItem.title, requestCode);
            if (audioCacheService != null) {
              audioCacheService.startDownload(getCurrentFileUrl(), false, true, pendingIntent);
            }
            else {
              // Without a bound cache service, the download is requested by intent with autoplay
              // and the play pending intent.
              Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUrl());
              intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
              intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12:
        if (audioCacheService != null) {
          audioCacheService.downloadAudio(getCurrentFileUrl(), false);
        }
        else {
          Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUrl());
          intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      case 14:
        playTrack(PlayMode.STREAM);
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(playbackMode);
        getActivityTitleForAnalytics();
        break;
      case 16:
        if (isCurrentTrackPlaying()) {
          pausePlayback();
        }
        break;
      case 17:
        if (isPlaylistActive()) {
          Intent intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        break;
      case 18:
        // Rewind acts only when the service holds this playlist; the seek bar is reset only if the
        // service's track is the one shown.
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setItemPriority(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isCurrentTrackPlaying()) {
              seekBar.setProgress(0);
              setCurrentTimeText("0:00");
            }
          }
        }
        break;
      case 13:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        break;
      case 19:
        if (audioCacheService != null) {
          audioCacheService.deleteItem(getCurrentFileUrl());
        }
        else {
          Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUrl());
          startService(intent);
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Receives and handles broadcasts sent by the audio service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Receives and handles broadcasts sent by the audio service.
     * @param context The context of the receiver
     * @param intent Broadcast intent sent by the audio service.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
        String playStateName = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
        int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = intent.getParcelableExtra(
            "com.soldedex.andapps21.extra.CURRENT_ITEM");
        // State changes apply only to player type 2, and only when this playlist's current index
        // is the shown track and the broadcast item is that same item. Any other state change
        // takes the else branch below and resets the controls.
        boolean apply = playerType == 2 && playlist != null && currentItem != null &&
            playlist.getCurrentIndex() == trackIndex &&
            currentItem.isSameItem(playlist.getCurrentItem());
        if (apply) {
          // The STATE extra must name a PlaybackState constant; Enum.valueOf throws
          // IllegalArgumentException for an unknown name and NullPointerException for null.
          AudioService.PlaybackState playbackState =
              AudioService.PlaybackState.valueOf(playStateName);
          setPlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
          if (playbackState == AudioService.PlaybackState.Playing) {
            syncSeekBar();
            stopBlinking();
            String url = getCurrentFileUrl();
            CacheItem.CacheStatus cacheStatus =
                resolveCacheStatus(url, CacheItem.CacheStatus.PLAYING);
            showCacheStatus(cacheStatus);
          }
          else if (playbackState == AudioService.PlaybackState.Paused) {
            startBlinking();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);
          }
          else if (playbackState == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            String url = getCurrentFileUrl();
            CacheItem.CacheStatus cacheStatus =
                resolveCacheStatus(url, CacheItem.CacheStatus.STOPPED);
            showCacheStatus(cacheStatus);
          }
          else if (playbackState == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);
              if (audioItem != null && audioItem.isRemote() &&
                  (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri))) {
                showStatusText(getString(R.string.buffering));
              }
            }
          }
          if (playbackState == AudioService.PlaybackState.Playing) {
            updateGotoTrackItem();
          }
        }
        else {
          // The change belongs to another track, playlist or player, so this screen drops back to
          // the idle look: progress at 0, play button shown, no blinking.
          resetSeekBar();
          setPlayPauseButtons(false);
          stopBlinking();
        }
      }
      else if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
        String url = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
        // Positions for other files are ignored. Matching ones move the seek bar and are passed to
        // the cache.
        if (isCurrentFile(url)) {
          int position = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatMilliseconds(position));
          }
          if (audioCacheService != null) {
            audioCacheService.setItemPriority(url, position);
          }
        }
      }
      else if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // The now playing text is not shown on this screen.
      }
      else if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
        int trackIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
        // The track is redrawn only when the service moves, within this playlist, to a track other
        // than the one shown.
        if (isPlaylistActive() &&
            trackIndex != Podcast_1589786680_7682390d71_Episode.this.trackIndex) {
          showTrack(trackIndex);
        }
      }
      else if ("com.soldedex.andapps21.broadcast.ERROR".equals(action)) {
        if (audioService != null) {
          // Errors are shown only while the audio service is bound.
          showCacheStatus(CacheItem.CacheStatus.ERROR);
        }
      }
    }
  }

  /**
   * Receives and handles broadcasts sent by the audio cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * Receives and handles broadcasts sent by the audio cache service.
     * @param context The context of the receiver
     * @param intent Broadcast intent sent by the audio cache service.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
        if (filename != null) {
          // Only loads of the two cache files this screen uses (switched and preloaded in
          // cacheConnection) refresh the menus.
          if (filename.equals("audio_cache.dat") ||
              filename.equals("Podcast_1589786680_7682390d71_cache.dat")) {
            updateDownloadMenuItems();
          }
        }
      }
      else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        final String itemUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
        if (itemUrl != null && itemUrl.length() > 0 &&
            itemUrl.equals(getCurrentFileUrl())) {
          updateDownloadMenuItems();
        }
      }
      else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
               "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fileUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
          hideDownloadProgress();
          updateDownloadMenuItems();
          showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
          if (fileUrl != null && audioCacheService != null && playlist != null) {
            // -1 means the audio service is not on this track. In that case only the DOWNLOADED
            // status is stored, without a position.
            int seekPosition = -1;
            if (isCurrentTrackPlaying()) {
                seekPosition = audioService.getPosition();
            }
            if (seekPosition != -1) {
              audioCacheService.setItemPriorityAndStatus(fileUrl,
                  seekPosition, CacheItem.CacheStatus.DOWNLOADED);
            }
            else {
              audioCacheService.setItemStatus(fileUrl, CacheItem.CacheStatus.DOWNLOADED);
            }
          }
        }
      }
      else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
        String itemUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
        if (itemUrl != null && itemUrl.length() > 0 && itemUrl.equals(getCurrentFileUrl())) {
          showStatusText(context.getString(R.string.status_deleted));
          if (handler != null) {
            // The "deleted" text stays up for 4.5 s, then the status is rebuilt from the player
            // state or the cache, and the menus are refreshed.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                CacheItem.CacheStatus cacheStatus;
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    cacheStatus = CacheItem.CacheStatus.PLAYING;
                    showCacheStatus(cacheStatus);
                  }
                  else if (audioService.isPaused()) {
                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                    showCacheStatus(cacheStatus);
                  }
                  else if (audioCacheService != null) {
                    cacheStatus = audioCacheService.getItemStatus(getCurrentFileUrl());
                    showCacheStatus(cacheStatus);
                  }
                }
                else if (audioCacheService != null) {
                  cacheStatus = audioCacheService.getItemStatus(getCurrentFileUrl());
                  showCacheStatus(cacheStatus);
                }
                updateDownloadMenuItems();
              }
            }, 4500);
          }
          Toast.makeText(Podcast_1589786680_7682390d71_Episode.this,
              context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fileUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
          showCacheStatus(CacheItem.CacheStatus.CANCELLED);
          updateDownloadMenuItems();
        }
      }
      else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
        String fileUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0) {
          if (fileUrl.equals(getCurrentFileUrl())) {
            String errorMessage =
                intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
            // A message from the cache service is shown in place of the generic ERROR label.
            if (errorMessage != null && errorMessage.length() > 0) {
              showStatusText(context.getString(R.string.error_message, errorMessage));
            }
            else {
              showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
            updateDownloadMenuItems();
          }
        }
      }
      else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        final String itemUrl = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
        if (itemUrl != null && itemUrl.length() > 0 && itemUrl.equals(getCurrentFileUrl())) {
          String cacheStatusName = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
          if (cacheStatusName != null) {
            CacheItem.CacheStatus cacheStatus =
                CacheItem.CacheStatus.valueOf(cacheStatusName);
            showCacheStatus(cacheStatus);
            updateDownloadMenuItems();
          }
        }
      }
    }
  }

  /**
   * Receives and handles broadcasts sent by the file downloader.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Receives and handles broadcasts sent by the file downloader.
     * @param context The context of the receiver
     * @param intent Broadcast intent sent by the file downloader.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String url = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
        if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl())) {
          long progressBytes = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0);
          long totalBytes =
              intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0);
          // A total of 0 means the size is not known, so only the byte count so far is shown and
          // the bar is left as it is.
          if (totalBytes > 0) {
            showStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
                context.getString(R.string.downloading_x_of_y_bytesize)));
            // Progress and total go through the same conversion so the bar keeps the bytes ratio
            // in int range. The bar hides once progress reaches the max.
            int progress = TimeFormatter.toProgressValue(progressBytes);
            int max = TimeFormatter.toProgressValue(totalBytes);
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null) {
              downloadProgress.setMax(max);
              downloadProgress.setProgress(progress);
              downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
            }
          }
          else {
            showStatusText(TimeFormatter.formatDownloadedSize(context, progressBytes,
                context.getString(R.string.downloading_x_bytesize)));
          }
          updateDownloadMenuItems();
        }
      }
      else if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String filePathName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
        if (filePathName != null && filePathName.length() > 0 &&
            filePathName.equals(getCurrentFileUrl())) {
          showCacheStatus(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateDownloadMenuItems();
        }
      }
      else if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action)) {
        String filePathName = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
        if (filePathName != null && filePathName.length() > 0 &&
            filePathName.equals(getCurrentFileUrl())) {
          String errorMessage =
              intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0) {
            showStatusText(context.getString(R.string.error_message, errorMessage));
          }
          else {
            showCacheStatus(CacheItem.CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateDownloadMenuItems();
        }
      }
    }
  }

  /**
   * Shows the text of a cache status.
   * @param cacheStatus The cache status to use for showing the current status of the cache/web
   *                    transfer.
   */
  private void showCacheStatus(final CacheItem.CacheStatus cacheStatus) {
    if (statusTextView == null) {
      statusTextView = (TextView) findViewById(R.id.status_text);
    }
    if (statusTextView != null) {
      // STOPPED and READY clear the status text instead of showing a label.
      if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
          cacheStatus == CacheItem.CacheStatus.READY) {
        statusTextView.setText("");
      }
      else {
        String cacheStatusText = cacheStatus.getLabel(this);
        statusTextView.setText(cacheStatusText);
      }
    }
  }

  /**
   * Initializes the activity.
   * @param savedInstanceState If the activity is being re-initialized after previously being
   *                           shut down then this Bundle contains the data it most recently
   *                           supplied in onSaveInstanceState(Bundle). Note that it may be null.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast_1589786680_7682390d71_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.episode_controls);
      viewStub.setInflatedId(View.NO_ID);
      // With NO_ID as the inflated id, the inflated controls keep the id from their own layout.
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsLayout == null) {
      buttonsLayout = findViewById(R.id.buttons);
    }
    if (buttonsLayout != null) {
      registerForContextMenu(buttonsLayout);
    }
    if (analyticsId == -1) {
      analyticsId = AnalyticsUtils.getActivityId(this,
          "com.soldedex.andapps21.Podcast_1589786680_7682390d71");
    }
    if (savedInstanceState != null) {
      // The "Track" key must match the one written in onSaveInstanceState.
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        // A missing TRACK_INDEX extra gives -1, and showTrack then finds no item and does nothing.
        int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1589786680_7682390d71_PlaylistManager.getLoadedPlaylist();
        showTrack(requestedTrackIndex);
      }
    }
    AdLoader.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
    // Volume keys on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    applyAccentColor(-1);
  }

  /**
   * Sets up the activity content.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Called when context menu is opened.
   * @param menu The menu to be created.
   * @param v The view.
   * @param menuInfo Menu information.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
                                  final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null) return;
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    // The context menu has items only when the cache service is bound and a playlist is loaded.
    if (audioCacheService != null && playlist != null) {
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean menusVisible = audioItem != null && audioItem.isRemote() &&
          !audioCacheService.hasLocalFile(getCurrentFileUrl());
      if (menusVisible) {
        if (downloadEnabled && isDownloadable(getCurrentFileUrl())) {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentFileUrl())) {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }
        String itemUrl = getCurrentFileUrl();
        boolean streamable = false;
        if (audioCacheService != null) {
          CacheItem.CacheStatus cacheStatus = audioCacheService.getItemStatus(itemUrl);
          // Stream is offered only when the file is not already streaming, downloading,
          // downloaded, playing or paused.
          streamable = cacheStatus != CacheItem.CacheStatus.STREAMING &&
                       cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                       cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                       cacheStatus != CacheItem.CacheStatus.PLAYING &&
                       cacheStatus != CacheItem.CacheStatus.PAUSED;
        }
        if (streamable) {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
          addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }
        boolean playbackMenuVisible = isCurrentTrackPlaying() &&
            (audioService.isPlaying() || audioService.isPaused());
        if (playbackMenuVisible) {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else {
        if (audioService != null) {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          if (isCurrentTrackPlaying() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          boolean playbackMenuVisible = isCurrentTrackPlaying() &&
              (audioService.isPlaying() || audioService.isPaused());
          if (playbackMenuVisible) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
        else {
          if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }
      }
      // Rewind is offered only once the seek bar has moved off 0.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      }
      if (audioCacheService.hasLocalFile(getCurrentFileUrl())) {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  /**
   * Initializes the options menu.
   * @param menu The options menu in which you place your items.
   * @return You must return true for the menu to be displayed; if you return false it will not be shown.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Loads the content ad when delayed ad loading is triggered.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Called when this activity is destroyed.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Handles onNewIntent receival.
   * @param intent New intent.
   */
  @Override
  public void onNewIntent(final Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist newPlaylist =
          Podcast_1589786680_7682390d71_PlaylistManager.getLoadedPlaylist();
      if (newPlaylist != null) {
        playlist = newPlaylist;
      }
      // -1 means the new intent names no track, so the shown track stays.
      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }

  /**
   * Handles action bar item selections.
   * @param item Selected menu item.
   * @return Boolean indicating whether the selection was handled or not.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        return true;
      case R.id.rewind:
        if (isPlaylistActive()) {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              audioCacheService.setItemPriority(audioItem.uri, 0);
            }
          }
          if (getSeekBar() != null) {
            if (isCurrentTrackPlaying()) {
              seekBar.setProgress(0);
              setCurrentTimeText("0:00");
            }
          }
        }
        return true;
      case R.id.share: {
        // Without a playlist the activity title is shared. With a playlist but no item at the
        // index, the shared subject is empty.
        String subject = getTitle().toString();
        String title = "";
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            title = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasDate = date != null && date.length() > 0;
            // Builds "Title (Artist, Album, Date) url". Missing parts drop out, as in "Title
            // (Album) url" or "Title url". The date is left out when it does not parse.
            if (hasArtist || hasAlbum || hasDate) {
              title += " (";
              if (hasArtist) {
                title += artist;
                if (hasAlbum) {
                  title += ", " + album;
                }
                if (hasDate) {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    title = title + ", " +
                        DateUtils.formatDateTime(this, parsedDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasAlbum) {
                title += album;
                if (hasDate) {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    title = title + ", " +
                        DateUtils.formatDateTime(this, parsedDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              }
              else if (hasDate) {
                Date parsedDate = DateParser.parse(date);
                if (parsedDate != null) {
                  title = title + DateUtils.formatDateTime(this, parsedDate.getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              title += ")";
            }
            title += " ";
            title += audioItem.uri;
          }
          subject = title;
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
        startActivity(intent);
        return true;
      }
      case R.id.stop:
        if (isPlaylistActive()) {
          intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        return true;
      case R.id.goto_current_track:
        if (playlist != null) {
          int playingTrackIndex = playlist.getCurrentIndex();
          if (playingTrackIndex != -1) {
            showTrack(playingTrackIndex);
          }
          else {
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;
      case R.id.download:
        if (audioCacheService != null) {
          audioCacheService.downloadAudio(getCurrentFileUrl(), false);
        }
        else {
          Intent downloadIntent = new Intent(
              "com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
              getCurrentFileUrl());
          downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;
      case R.id.cancel_download:
        if (audioCacheService != null) {
          audioCacheService.cancelDownload(getCurrentFileUrl());
        }
        return true;
      case R.id.delete:
        if (audioCacheService != null) {
          audioCacheService.deleteItem(getCurrentFileUrl());
        }
        else {
          Intent deleteIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE",
              null, getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI",
              getCurrentFileUrl());
          startService(deleteIntent);
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Called when the activity loses foreground state.
   */
  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Called before the menu is shown.
   * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
   * @return You must return true for the menu to be displayed; if you return false it will not be shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean samePlaylist =
            playlist.isSamePlaylist(audioService.getPlaylist());
        int playingTrackIndex = playlist.getCurrentIndex();
        // Go-to-track shows only when the service holds this playlist, it has a current track, and
        // that track is not the one shown.
        boolean newTrack = samePlaylist && playingTrackIndex != -1 &&
            playingTrackIndex != trackIndex;
        gotoTrackItem.setVisible(newTrack);
      }
      else {
        gotoTrackItem.setVisible(false);
      }
    }
    // The download items need downloadEnabled, a bound cache service and a playlist; otherwise all
    // three are hidden.
    if (downloadEnabled && audioCacheService != null && playlist != null) {
      String itemUrl = getCurrentFileUrl();
      AudioItem audioItem = playlist.getItem(trackIndex);
      boolean menusVisible = false;
      if (audioItem != null) {
        menusVisible = audioItem.isRemote() && !audioCacheService.hasLocalFile(itemUrl);
      }
      if (downloadItem != null) downloadItem.setVisible(menusVisible && isDownloadable(itemUrl));
      if (cancelDownloadItem != null) cancelDownloadItem.setVisible(menusVisible && isQueuedOrDownloading(itemUrl));
      if (deleteItem != null) {
        menusVisible = audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUrl());
        deleteItem.setVisible(menusVisible);
      }
    }
    else {
      if (downloadItem != null) downloadItem.setVisible(false);
      if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
      if (deleteItem != null) deleteItem.setVisible(false);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Called when the activity is re-created from a saved state.
   * @param inState The saved instance state.
   */
  @Override
  protected void onRestoreInstanceState(final Bundle inState) {
    super.onRestoreInstanceState(inState);
  }

  /**
   * Called when the activity returns to foreground state.
   */
  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Called when the activity about to lose foreground state.
   * @param outState The bundle in which the shown track index is stored.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", trackIndex);
  }

  /**
   * Called when the activity is starting.
   */
  @Override
  public void onStart() {
    super.onStart();
    if (playlist == null) {
      playlist = Podcast_1589786680_7682390d71_PlaylistManager.getLoadedPlaylist();
    }
    // A remembered index wins over the intent's TRACK_INDEX; the intent is used only while no
    // track is shown.
    if (playlist != null) {
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
      else {
        Intent intent = getIntent();
        if (intent != null) {
          int requestedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (requestedTrackIndex != -1) {
            showTrack(requestedTrackIndex);
          }
        }
      }
    }
    // The play mode is read again on every start, so preference changes take effect when returning
    // from PodcastPreferences.
    playbackMode = PodcastPreferences.getPlayMode(this);
    // The requested flag is set before binding, so a second onStart before the connection arrives
    // does not bind twice.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      Intent intent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it. BIND_ADJUST_WITH_ACTIVITY ties its importance to this activity's visibility.
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
          Context.BIND_ADJUST_WITH_ACTIVITY);
    }
    else {
      // Already bound, so the cache file selection from cacheConnection is redone here because the
      // connection callback will not run again.
      if (cacheBound) {
        if (audioCacheService != null) {
          audioCacheService.switchCurrentFile("audio_cache.dat");
          audioCacheService.preloadCache("Podcast_1589786680_7682390d71_cache.dat");
        }
      }
    }

    if (audioReceiver == null) {
      IntentFilter eventFilter =
          new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
      eventFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
      eventFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
      eventFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
      eventFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
      eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioReceiver, eventFilter);
      }
    }
    if (fileDownloaderReceiver == null) {
      IntentFilter eventFilter =
          new IntentFilter("com.soldedex.andapps21.FileDownloader.broadcast.DOWNLOADED");
      eventFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS");
      eventFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED");
      eventFilter.addAction("com.soldedex.andapps21.FileDownloader.broadcast.ERROR");
      eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(
            fileDownloaderReceiver, eventFilter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter eventFilter =
          new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
      eventFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
      eventFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
      eventFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
      eventFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
      eventFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
      eventFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
      eventFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
      eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(
            cacheReceiver, eventFilter);
      }
    }
    // This also runs before either service is connected; it then only looks up the seek bar, and
    // the connection callback syncs again.
    syncSeekBar();
  }

  /**
   * Called when the activity is stopped.
   */
  @Override
  public void onStop() {
    super.onStop();
    // This runs before the cache reference is cleared below.
    AudioCacheService.requestSave(this, audioCacheService);
    // Flags are cleared together with the references, so the next onStart binds again and
    // callbacks in between see null services.
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          audioReceiver);
      audioReceiver = null;
    }
    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          cacheReceiver);
      cacheReceiver = null;
    }
    // These cached views are dropped, so later code looks them up again.
    statusTextView = null;
    seekBar = null;
  }

  /**
   * Handles a toolbar swatch ready announcement.
   * @param swatch Background color for the controls and header, or -1 if none.
   * @param swatchTextColor Color for the control buttons and texts.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatch, final int swatchTextColor) {
    // -1 leaves the backgrounds as they are, but the text color is still applied; a -1 text color
    // falls back to the theme color.
    if (swatch != -1) {
      toolbarSwatchColor = swatch;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
      layout = (LinearLayout) findViewById(R.id.episode_header);
      if (layout != null) {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyAccentColor(swatchTextColor);
  }

  /** Handles audio service connection changes. */
  private ServiceConnection audioConnection = new ServiceConnection() {
    /**
     * Called when client is connected to the service.
     * @param name of the service component
     * @param service object controlling communication with the service
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      // The binder hands out the service through serviceReference; a null result leaves audioBound
      // false, so onStart will not try again while audioBindRequested is still set.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      if (audioService != null) {
        audioBound = true;
        // The seek bar catches up as soon as the service is connected, before the playlist is
        // reconciled.
        syncSeekBar();
        if (playlist != null) {
          Playlist currentPlaylist = audioService.getPlaylist();
          if (currentPlaylist == null || currentPlaylist.size() == 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          else {
            // With the same playlist, this screen takes the service's instance, so its current
            // index and playback state are the ones the service updates.
            if (playlist.isSamePlaylist(currentPlaylist)) {
              playlist = currentPlaylist;
            }
            else {
              AudioService.PlaybackState playbackState = currentPlaylist.playbackState;
              // The service's playlist is kept while it is preparing, playing or paused. A
              // different playlist replaces it only when the service is idle in one of the other
              // states.
              if (playbackState == AudioService.PlaybackState.Preparing ||
                  playbackState == AudioService.PlaybackState.Playing ||
                  playbackState == AudioService.PlaybackState.Paused) {
                // Keep the service's playlist while it is in use.
              }
              else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
              }
            }
          }
          // onPrepareOptionsMenu then re-checks the go-to-track item against the service's
          // playlist.
          supportInvalidateOptionsMenu();
          if (audioService != null) {
            // If the shown track is paused in the service, the time starts blinking at once rather
            // than waiting for a state broadcast.
            boolean currentIndexDisplayed = playlist.getCurrentIndex() == trackIndex;
            if (currentIndexDisplayed) {
              if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                AudioItem audioItem = playlist.getCurrentItem();
                if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
                  startBlinking();
                }
              }
            }
          }
        }
        else {
          // With no playlist of its own, this screen takes the service's playlist. This happens
          // only when the player type is 2 and the playlist's class name or fragment matches this
          // activity, and it then shows the service's current track.
          Playlist currentPlaylist = audioService.getPlaylist();
          if (currentPlaylist != null && currentPlaylist.size() > 0 &&
              audioService.getPlayerType() == 2) {
            String className = Podcast_1589786680_7682390d71_Episode.this.getClass().getName();
            if (className.equals(currentPlaylist.ownerClassName) ||
                className.contains(currentPlaylist.classNameFragment)) {
              playlist = currentPlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }

    /**
     * Called when connection to audio service is lost.
     * @param name of the service component
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
      audioBound = false;
      audioService = null;
    }
  };

  /** Handles cache service connection changes. */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    /**
     * Called when client is connected to the service.
     * @param name of the service component
     * @param service object controlling communication with the service
     */
    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      if (audioCacheService != null) {
        // The file names here must match the ones checked in the LOADED branch of
        // AudioCacheServiceReceiver and the ones used again in onStart.
        audioCacheService.switchCurrentFile("audio_cache.dat");
        audioCacheService.preloadCache("Podcast_1589786680_7682390d71_cache.dat");
        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheStatus(item.uri);
            boolean audioItemPlaying =
                audioService != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.currentTrackIndex == trackIndex;
            // When the service owns this track's position, the cached position is not written over
            // the seek bar that syncSeekBar already set.
            if (!audioItemPlaying) {
              restoreSeekProgress(item.uri);
            }
          }
          updateDownloadMenuItems();
        }
      }
    }

    /**
     * Called when connection to cache service is lost.
     * @param name of the service component
     */
    @Override
    public void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      audioCacheService = null;
    }
  };

  /**
   * Toggles the visibility of the current time text while blinking.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    /**
     * Shows or hides the current time text, alternating on each run.
     */
    @Override
    public void run() {
      if (timeCurrentView != null) {
        // Each tick flips the flag, so the time text alternates between visible and invisible
        // while it stays in the layout.
        if (statusBlinkVisible) {
          timeCurrentView.setVisibility((View.VISIBLE));
        }
        else {
          timeCurrentView.setVisibility((View.INVISIBLE));
        }
        statusBlinkVisible = !statusBlinkVisible;
      }
    }
  });
}
