/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, elapsed and
 * total time, a download status line and menus, and drives playback and caching by binding to
 * AudioService and AudioCacheService. onStart loads the shared playlist, shows the track at
 * trackIndex or at the intent's TRACK_INDEX, binds both services and registers three local
 * broadcast receivers; onStop saves the cache, unbinds and unregisters them, so service and view
 * references are only live between those two calls. User actions become direct service calls when
 * a service is bound, or explicit service intents when it is not, and the services answer through
 * broadcasts that the receivers turn into status text, progress and menu visibility. trackIndex is
 * the shared key: most checks compare it with the service's current track or the playlist's
 * current index.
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

public class Podcast_1590134246_510ca6d2fc_Episode extends AndromoActivity {

   // context menu item ids
   private static final int MENU_DOWNLOAD_AND_PLAY = 11;
   /**
    * Context menu ids, matched in onContextItemSelected and added through addMenuItem, which skips
    * an id already in the menu, so each id has to be distinct from the others.
    */
   private static final int MENU_DOWNLOAD = 12;
   private static final int MENU_CANCEL_DOWNLOAD = 13;
   private static final int MENU_STREAM = 14;
   private static final int MENU_PLAY = 15;
   private static final int MENU_PAUSE = 16;
   private static final int MENU_STOP = 17;
   private static final int MENU_REWIND = 18;
   private static final int MENU_DELETE = 19;

   // player type used by the audio service for podcasts
   private static final int PLAYER_TYPE = 2;

   /**
    * Gates the download entries: onCreateContextMenu offers download items only while this is
    * true, and onPrepareOptionsMenu hides the download, cancel and delete options when it is
    * false.
    */
   private static boolean downloadEnabled = true;
   /**
    * Static, so one checker serves every instance; isParentReachable asks it with the "material"
    * key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   /**
    * Comes from the playlist manager's loaded playlist, or from the audio service in
    * onServiceConnected; when both describe the same playlist the service's object replaces this
    * one, so the current index and playback state read here are the service's own.
    */
   private Playlist playlist;
   /**
    * -1 means no track is shown; only showTrack assigns it, and only after the playlist yields an
    * item for the index. It is saved under "Track" in onSaveInstanceState and read back in
    * onCreate.
    */
   private int trackIndex = -1;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   /**
    * Starts as STREAM and is refreshed from PodcastPreferences on every onStart; the play button
    * and the MENU_PLAY entry pass it to playWithMode, while MENU_STREAM always forces STREAM.
    */
   private PlayMode playMode = PlayMode.STREAM;
   /**
    * -1 until onCreate looks up the id for this podcast's activity name; showTrack passes it to
    * AnalyticsUtils.getActivityName.
    */
   int analyticsId = -1;
   private SeekBar seekBar;
   private TextView statusTextView;
   private ProgressBar downloadProgress;
   private View buttonsView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Flipped by each blinkTimer tick; it starts false, so the first tick hides the elapsed time
    * and the second shows it again.
    */
   private boolean blinkVisible;
   private int accentColor = 0xDFFFFFFF; // white at 87% opacity
   private boolean shareEnabled = true;
   private AudioService audioService;
   /**
    * audioBound becomes true only once onServiceConnected gets a non-null service;
    * audioBindRequested is set as soon as bindService is called so onStart does not bind twice
    * while the connection is pending. onStop unbinds when either flag is set and clears both.
    */
   private boolean audioBound;
   private boolean audioBindRequested;
   /**
    * Same pattern as the audio fields, but cacheBound is set in onServiceConnected even when the
    * binder's reference yields null.
    */
   private AudioCacheService cacheService;
   private boolean cacheBound;
   private boolean cacheBindRequested;
   private AudioServiceReceiver audioServiceReceiver;
   private FileDownloaderReceiver fileDownloaderReceiver;
   private AudioCacheServiceReceiver cacheServiceReceiver;
   private MenuItem gotoTrackItem;
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   /**
    * Created on the thread that builds the activity; the DELETED handler uses it to restore the
    * normal status line after a delay.
    */
   private final Handler handler = new Handler();
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Stored from onToolbarSwatchReady when a swatch is supplied; it colours the control panel and
    * the episode header.
    */
   private int swatchColor;

   /**
    * Single listener instances; updatePlayPauseButtons swaps them on the buttons container so a
    * tap anywhere on it plays or pauses according to which button is showing.
    */
   private Podcast_1590134246_510ca6d2fc_Episode.PlayClickListener playClickListener = new Podcast_1590134246_510ca6d2fc_Episode.PlayClickListener();
   private Podcast_1590134246_510ca6d2fc_Episode.PauseClickListener pauseClickListener = new Podcast_1590134246_510ca6d2fc_Episode.PauseClickListener();

   /**
    * Reconciles this activity's playlist with the one the audio service already holds, so a screen
    * opened while another playlist is playing does not take that playback over.
    */
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service that can yield null; in that case nothing
         // is marked bound and the rest of the setup is skipped.
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         if (audioService == null) {
            return;
         }
         audioBound = true;
         // Runs before the playlists are reconciled, using the current playlist and trackIndex to
         // fill the seek bar from the service or from the cached position.
         updateSeekBar();
         if (playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // Same playlist: adopt the service's instance so later index and state checks see
               // what the service is actually playing.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
               } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                     && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                     && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                  // the service is idle, hand it this activity's playlist
                  audioService.setPlaylist(playlist);
                  audioService.playerType = PLAYER_TYPE;
               }
            } else {
               // The service has no playlist or an empty one, so this activity's playlist is
               // installed together with its player type.
               audioService.setPlaylist(playlist);
               audioService.playerType = PLAYER_TYPE;
            }
            // audioService is now set, so the options menu is rebuilt and onPrepareOptionsMenu can
            // decide whether the goto-current-track item shows.
            supportInvalidateOptionsMenu();
            // When the service is paused on the very item shown here, blinking stops so the
            // elapsed time stays visible rather than flashing.
            if (audioService != null && playlist.getCurrentIndex() == trackIndex
                  && audioService.playbackState == AudioService.PlaybackState.Paused) {
               AudioItem audioItem = playlist.getCurrentItem();
               if (audioItem != null && audioItem.isSameItem(audioService.getCurrentItem())) {
                  stopBlinking();
               }
            }
            // Returning here keeps the adoption branch below for the case where this activity has
            // no playlist yet.
            return;
         }
         // no playlist yet, take over the service's playlist if it belongs to this activity
         Playlist servicePlaylist = audioService.getPlaylist();
         // The service playlist is adopted only if its player type matches and its owner is this
         // class, either by exact name or by the name containing the playlist's class-name
         // fragment; the shown track then follows the service's current index.
         if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == PLAYER_TYPE) {
            String className = Podcast_1590134246_510ca6d2fc_Episode.this.getClass().getName();
            if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.classNameFragment)) {
               playlist = servicePlaylist;
               showTrack(playlist.getCurrentIndex());
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Both fields are cleared so every later check that tests audioService for null treats
         // the service as gone.
         audioBound = false;
         audioService = null;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The same binder pattern as the audio service; cacheBound is set before the null check,
         // so a null reference still counts as bound and onStart will not bind again.
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         cacheBound = true;
         if (cacheService != null) {
            // Selects the shared cache file and preloads this podcast's own cache file, the same
            // pair onStart uses when already bound; the LOADED broadcast for either name later
            // refreshes the menu items.
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Podcast_1590134246_510ca6d2fc_cache.dat");
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  updateCacheStatus(audioItem.uri);
                  // The cached position is restored only when the audio service is not on this
                  // track, since otherwise the live position set by updateSeekBar and
                  // progressUpdater would be overwritten.
                  if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist())
                        || audioService.currentTrackIndex != trackIndex) {
                     restoreDownloadProgress(audioItem.uri);
                  }
               }
               updateMenuItems();
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheService = null;
      }
   };

   /**
    * Each tick applies the current blinkVisible value to the elapsed-time view and then flips it;
    * startBlinking and stopBlinking control the timer, and stopBlinking forces the view visible
    * again.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reschedules itself every 1000 ms while the service is playing, and stops rescheduling once it
    * is paused or stopped; updateSeekBar starts the chain. The seek bar is only moved when the
    * service's playlist matches and its current track is the one shown here.
    */
   private Runnable progressUpdater = new Runnable() {

      @Override
      public final void run() {
         if (seekBar != null && audioService != null &&
               (audioService.isPlaying() || audioService.isPaused())) {
            boolean isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrent = isActive && audioService.currentTrackIndex == trackIndex;
            if (isCurrent) {
               int seekPos = audioService.getPosition();
               // Zero or negative positions show 0:00; for example a position of 65000 ms sets
               // progress 65000 and formats that value through TimeFormatter.
               if (seekPos > 0) {
                  seekBar.setProgress(seekPos);
                  showCurrentTime(TimeFormatter.formatMilliseconds(seekPos));
               } else {
                  seekBar.setProgress(0);
                  showCurrentTime("0:00");
               }
            }

            if (audioService.isPlaying()) {
               seekBar.postDelayed(this, 1000L);
            }
         }
      }
   };

   /**
    * Looks the view up lazily because onStop clears seekBar; the next call after a restart fetches
    * it again.
    */
   private SeekBar getSeekBar() {
      if (seekBar == null) {
         seekBar = findViewById(R.id.seekbar);
      }
      return seekBar;
   }

   /**
    * A cache status other than NONE wins over the fallback; for instance a playing track whose
    * file reports DOWNLOADED shows the DOWNLOADED label, while a track with no cache entry, or no
    * bound cache service, shows the fallback.
    */
   private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus fallbackStatus) {
      CacheItem.CacheStatus itemStatus = (cacheService != null ? cacheService.getItemStatus(uri) : CacheItem.CacheStatus.NONE);
      if (itemStatus != CacheItem.CacheStatus.NONE) {
         return itemStatus;
      }
      return fallbackStatus;
   }

   /**
    * -1 means no swatch colour: the text colour of the toolbar theme is used when the theme
    * attribute resolves, otherwise accentColor keeps its previous value. SRC_IN tinting keeps each
    * icon's shape and replaces its colour.
    */
   private void applyToolbarColor(int toolbarColor) {
      if (toolbarColor == -1) {
         int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            accentColor = toolbarColor;
         }
      } else {
         accentColor = toolbarColor;
      }

      // apply to all 'control' buttons
      ImageView play = findViewById(R.id.play);
      if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      ImageView pause = findViewById(R.id.pause);
      if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      // apply to all text elements
      TextView timeCurrentText = findViewById(R.id.time_current);
      if (timeCurrentText != null) timeCurrentText.setTextColor(accentColor);
      TextView statusText = findViewById(R.id.status_text);
      if (statusText != null) statusText.setTextColor(accentColor);
      TextView timeTotalText = findViewById(R.id.time_total);
      if (timeTotalText != null) timeTotalText.setTextColor(accentColor);
      TextView trackText = findViewById(R.id.track_text);
      if (trackText != null) trackText.setTextColor(accentColor);
      TextView dateText = findViewById(R.id.date_text);
      if (dateText != null) dateText.setTextColor(accentColor);
   }

   /**
    * startService keeps the service running independently of this binding; when not yet bound, the
    * seek bar update is left to onServiceConnected, otherwise it runs now.
    */
   private void startAudioService(Intent intent) {
      startService(intent);
      if (!audioBound) {
         audioBindRequested = true;
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         return;
      }
      updateSeekBar();
   }

   /**
    * Adds the item in group 0 with order 0 only when the id is absent, so an entry is never listed
    * twice.
    */
   private static void addMenuItem(ContextMenu menu, int id, int textResId) {
      if (menu.findItem(id) == null) {
         menu.add(0, id, 0, textResId);
      }
   }

   /**
    * STOPPED and READY clear the status line; every other status shows its label. The view is
    * looked up lazily because onStop clears the cached reference.
    */
   private void showCacheStatus(CacheItem.CacheStatus cacheState) {
      if (statusTextView == null) {
         statusTextView = findViewById(R.id.status_text);
      }
      if (statusTextView != null) {
         statusTextView.setText(
            (cacheState == CacheItem.CacheStatus.STOPPED || cacheState == CacheItem.CacheStatus.READY) ? "" : cacheState.getLabel(this));
      }
   }

   /**
    * The bar hides once progress reaches max; with max 1000, progress 400 shows it and 1000 hides
    * it, and progress 0 with max 0 also hides it.
    */
   private void updateDownloadProgress(int progress, int max) {
      if (downloadProgress == null) {
         downloadProgress = findViewById(R.id.download_progress);
      }
      if (downloadProgress != null) {
         downloadProgress.setMax(max);
         downloadProgress.setProgress(progress);
         downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * Handles a state broadcast for the shown track; its four branches match the ones in
    * syncWithService, and only Playing shows the pause button.
    */
   private void onAudioStateChanged(AudioService.PlaybackState state) {
      updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
      if (state == AudioService.PlaybackState.Playing) {
         updateSeekBar();
         startBlinking();
         showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
      } else if (state == AudioService.PlaybackState.Paused) {
         stopBlinking();
         showCacheStatus(CacheItem.CacheStatus.PAUSED);
      } else if (state == AudioService.PlaybackState.Stopped) {
         resetProgress();
         startBlinking();
         showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
      } else if (state == AudioService.PlaybackState.Preparing) {
         startBlinking();
         // a remote file that is not cached yet is buffering
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()
                  && (cacheService == null || !cacheService.hasLocalFile(audioItem.uri))) {
               setStatusText(getString(R.string.buffering));
            }
         }
      }
   }

   /**
    * Needs a uri, the cache service and a playlist, otherwise nothing is stored. Unless the audio
    * service is on this track only the status is written.
    */
   private void storeCacheStatus(String uri, CacheItem.CacheStatus status) {
      // Positions are read only while the service plays or pauses this exact track; -1 marks that
      // no position applies, and then only the status is written.
      if (uri != null && cacheService != null && playlist != null) {
         int currentPos;
         if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            currentPos = audioService.getPosition();
         } else {
            currentPos = -1;
         }
         if (currentPos != -1) {
            cacheService.setItemPriorityAndStatus(uri, currentPos, status);
            return;
         }
         cacheService.setItemStatus(uri, status);
      }
   }

   /**
    * Remote items that are not live streams go through the cache: a cached copy plays locally,
    * STREAM mode plays from the network, any other mode downloads first with a pending intent that
    * plays once finished. Local files and assets play directly. Live streams and items that are
    * neither remote nor local nor assets trigger nothing; without a valid trackIndex nothing
    * happens at all.
    */
   private void playWithMode(PlayMode mode) {
      if (playlist != null && playlist.isValidIndex(trackIndex)) {
         if (audioService != null) {
            // The playlist and player type are pushed before the PLAY intent so the service
            // resolves TRACK_INDEX against this activity's playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);
         }
         AudioItem audioItem = playlist.getItem(trackIndex);
         if (audioItem != null) {
            if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
               if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                  if (cacheService != null) {
                     // already cached: play the local copy
                     if (cacheService.hasLocalFile(audioItem.uri)) {
                        Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
                           getApplicationContext(), AudioService.class);
                        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", PLAYER_TYPE);
                        // The seek bar's progress is both the start position in the intent and the
                        // value given to setItemPriority for the uri, so a later visit can restore
                        // it.
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPos);
                        cacheService.setItemPriority(audioItem.uri, seekPos);
                        // A cached file normally shows PLAYING, but STREAMING when the service is
                        // already streaming this same file.
                        showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                           && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        startAudioService(intent);
                        return;
                     }
                     if (mode == PlayMode.STREAM) {
                        Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
                           getApplicationContext(), AudioService.class);
                        intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", PLAYER_TYPE);
                        int seekPos = getSeekPosition();
                        intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPos);
                        cacheService.setItemPriority(audioItem.uri, seekPos);
                        // In stream mode the status is STREAMING unless the service is already
                        // playing this file from the cache.
                        showCacheStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                           && audioService.isPlayingCached() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                        startAudioService(intent);
                        return;
                     }
                     // download first
                     if (isDownloadable(audioItem.uri)) {
                        String fileUri = audioItem.uri;
                        if (fileUri != null && fileUri.length() > 0) {
                           if (StorageUtils.isExternalStorageAvailable()) {
                              cacheService.setItemPriority(audioItem.uri, getSeekPosition());
                              // The pending intent starts playback of this track when the download
                              // completes; its request id comes from IdGenerator.nextId().
                              PendingIntent pendingIntent = Podcast_1590134246_510ca6d2fc.createPlayPendingIntent(
                                 this, playlist, trackIndex, audioItem.title, IdGenerator.nextId());
                              // A download that fails to start shows an error toast; either way
                              // the method returns without touching the audio service.
                              if (!cacheService.startDownload(fileUri, false, true, pendingIntent)) {
                                 Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                              }
                              return;
                           }
                           // With no external storage the download is not attempted and a toast
                           // explains why.
                           Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                        return;
                     }
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               // Local files and assets skip the cache checks and go straight to the audio
               // service, still recording the start position when a cache service is bound.
               Intent intent = new Intent("com.soldedex.andapps21.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);
               intent.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", PLAYER_TYPE);
               int seekPos = getSeekPosition();
               intent.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekPos);
               if (cacheService != null) {
                  cacheService.setItemPriority(audioItem.uri, seekPos);
               }
               showCacheStatus(CacheItem.CacheStatus.PLAYING);
               startAudioService(intent);
            }
         }
      }
   }

   /**
    * Exactly one of the two buttons is visible at a time, and the container's click listener
    * matches it: the pause listener while pause shows, the play listener otherwise.
    */
   private void updatePlayPauseButtons(boolean showPause) {
      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }

      if (buttonsView != null) {
         buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
      }
      if (playButton != null) {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * True for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, including NONE; false
    * when no cache service is bound.
    */
   private boolean isDownloadable(String fileUri) {
      if (cacheService == null) return false;
      CacheItem.CacheStatus cachedStatus = cacheService.getItemStatus(fileUri);
      return (cachedStatus != CacheItem.CacheStatus.QUEUED && cachedStatus != CacheItem.CacheStatus.DOWNLOADING &&
         cachedStatus != CacheItem.CacheStatus.DOWNLOADED && cachedStatus != CacheItem.CacheStatus.PLAYING);
   }

   /**
    * When the playlist gives no item for the index nothing changes, trackIndex included; otherwise
    * every detail view, the status, the seek bar and the menus are refreshed for the new track.
    */
   private void showTrack(int newTrackIndex) {
      if (playlist != null) {
         AudioItem audioItem = playlist.getItem(newTrackIndex);
         if (audioItem != null) {
            trackIndex = newTrackIndex;

            String itemTitle = audioItem.title;
            String itemDescription = audioItem.description;
            String itemDateStamp = "";
            // A parsable date is shown as an abbreviated span relative to now at minute
            // resolution; an unparsable one is shown as its raw text.
            if (audioItem.date != null && audioItem.date.length() > 0) {
               Date date = DateParser.parse(audioItem.date);
               Date now = new Date();
               if (date != null) {
                  itemDateStamp = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                     DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               }
               else {
                  itemDateStamp = audioItem.date;
               }
            }
            /* title */
            TextView textView = findViewById(R.id.title_text);
            if (textView != null) {
               textView.setText(itemTitle);
            }

            /* track */
            String trackStr = "";
            textView = findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
               // The shown position is one-based: trackIndex 0 in a 12-item playlist formats
               // x_of_y with 1 and 12.
               trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
               if (textView != null) {
                  textView.setText(trackStr);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
            /* date */
            textView = findViewById(R.id.date_text);
            if (itemDateStamp != null && itemDateStamp.length() > 0) {
               if (textView != null) {
                  textView.setText(itemDateStamp);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            /* description */
            textView = findViewById(R.id.description_text);
            if (textView != null) {
              textView.setText(itemDescription == null ?
                 getString(R.string.no_description) : itemDescription);
            }

            /* artist */
            TextView titleTextView = findViewById(R.id.artist_heading);
            View artistView = findViewById(R.id.artist_line);
            textView = findViewById(R.id.artist_text);
            // The artist heading, separator and text are shown together only when artistText is
            // non-empty; otherwise all three are hidden.
            final String artistText = "";
            if (artistText.length() > 0) {
               if (titleTextView != null) titleTextView.setVisibility(View.VISIBLE);
               if (artistView != null) artistView.setVisibility(View.VISIBLE);
               if (textView != null) {
                  textView.setText(artistText);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (titleTextView != null) titleTextView.setVisibility(View.GONE);
               if (artistView != null) artistView.setVisibility(View.GONE);
               if (textView != null) textView.setVisibility(View.GONE);
            }

            /* status */
            updateCacheStatus(audioItem.uri);
            if (getCacheState(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
               hideDownloadProgress();
            }
            /* restore the saved playback position */
            restoreDownloadProgress(audioItem.uri);

            /* total time */
            if (audioItem.duration > 0) {
               setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
               if (getSeekBar() != null) {
                  seekBar.setMax(audioItem.duration * 1000);
               }
            }
            // The menu visibility and play/pause state are recomputed last, once trackIndex points
            // at the new track.
            updateGotoTrackItem();
            updateMenuItems();
            syncWithService();

            getActivityTitleForAnalytics();
            String activityTitle = "Podcast" + " (" +
               AnalyticsUtils.getActivityName(this, analyticsId) + ")";
         }
      }
   }

   /**
    * True when the service holds this same playlist, whichever track it is on.
    */
   private boolean isPlaylistActive() {
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
   }

   private boolean isDownloading(String fileUri) {
      if (cacheService == null) return false;
      CacheItem.CacheStatus cachedStatus = cacheService.getItemStatus(fileUri);
      return (cachedStatus == CacheItem.CacheStatus.DOWNLOADING);
   }

   /**
    * Compares against the playlist's current index, not the service's track index, unlike
    * isPlayingCurrentTrack.
    */
   private boolean isCurrentTrack() {
      return (playlist != null && playlist.getCurrentIndex() == trackIndex);
   }

   /**
    * Unlike isDownloading, a queued download also counts; this is the test the context menu and
    * onPrepareOptionsMenu use for the cancel entry.
    */
   private boolean isQueuedOrDownloading(String fileUri) {
      if (cacheService == null) return false;
      CacheItem.CacheStatus cachedStatus = cacheService.getItemStatus(fileUri);
      return (cachedStatus == CacheItem.CacheStatus.QUEUED || cachedStatus == CacheItem.CacheStatus.DOWNLOADING);
   }

   /**
    * Requires a bound service holding this playlist and sitting on the shown track; callers add
    * isPlaying or isPaused checks themselves.
    */
   private boolean isPlayingCurrentTrack() {
      return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
         && audioService.currentTrackIndex == trackIndex);
   }

   /**
    * Null or empty never counts as current, so the empty result getCurrentFileUri gives with no
    * track never matches.
    */
   private boolean isCurrentFile(String fileUri) {
      return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
   }

   private CacheItem.CacheStatus getCacheState(String fileUri) {
      return (cacheService != null ? cacheService.getItemStatus(fileUri) : CacheItem.CacheStatus.NONE);
   }

   /**
    * The cache entry is marked PAUSED before the PAUSE intent goes out; nothing happens unless the
    * service is on this track.
    */
   private void pausePlayback() {
      if (isPlayingCurrentTrack()) {
         // set status to 'paused'
         if (cacheService != null) {
            cacheService.setItemStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
         }
         // send pause command
         Intent intent = new Intent("com.soldedex.andapps21.audio.action.PAUSE", null, getApplicationContext(),
            AudioService.class);
         startService(intent);
      }
   }

   /**
    * The seek bar's progress in milliseconds, or 0 when the view is missing.
    */
   private int getSeekPosition() {
      return (getSeekBar() != null ? seekBar.getProgress() : 0);
   }

   private void setStatusText(final String text) {
      if (statusTextView == null) {
         statusTextView = findViewById(R.id.status_text);
      }
      if (statusTextView != null) {
         statusTextView.setText(text);
      }
   }

   /**
    * Returns the empty string when there is no playlist or no item at trackIndex.
    */
   private String getCurrentFileUri() {
      if (playlist != null) {
         AudioItem audioItem = playlist.getItem(trackIndex);
         if (audioItem != null) {
             return audioItem.uri;
         }
      } return "";
   }

   private void updateCacheStatus(String fileUri) {
      // show the current cache state
      if (cacheService != null) {
         showCacheStatus(cacheService.getItemStatus(fileUri));
      }
   }

   private void hideDownloadProgress() {
      if (downloadProgress == null) {
         downloadProgress = findViewById(R.id.download_progress);
      }
      if (downloadProgress != null) {
         downloadProgress.setVisibility(View.GONE);
      }
   }

   /**
    * A positive getCacheIndex value for the uri is applied as a millisecond position to the seek
    * bar and elapsed time; zero or less leaves both as they are.
    */
   private void restoreDownloadProgress(String fileUri) {
      if (cacheService != null) {
         int cachePos = cacheService.getCacheIndex(fileUri);
         if (cachePos > 0 && getSeekBar() != null) {
               seekBar.setProgress(cachePos);
               showCurrentTime(TimeFormatter.formatMilliseconds(cachePos));
         }
      }
   }

   /**
    * Shown only when the service holds this playlist and the playlist's current track is a
    * different one from the shown track; the menu is rebuilt only when visibility actually
    * changes.
    */
   void updateGotoTrackItem() {
      if (gotoTrackItem != null) {
         boolean wasVisible = gotoTrackItem.isVisible();
         boolean visible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
         if (wasVisible != visible) {
            gotoTrackItem.setVisible(visible);
            supportInvalidateOptionsMenu();
         }
      }
   }

   private void setTotalTimeText(String totalTime) {
      if (timeTotalView == null) {
         timeTotalView = findViewById(R.id.time_total);
      }
      if (timeTotalView != null) {
         timeTotalView.setText(totalTime);
      }
   }

   /**
    * Download and cancel require a remote item with no local copy; delete requires a remote item
    * that has one. Without a cache service or playlist all three are hidden. Changes are collected
    * so the menu is rebuilt once at most.
    */
   void updateMenuItems() {
      boolean itemsChanged = false;
      if (cacheService != null && playlist != null) {
         String currentUri = getCurrentFileUri();
         AudioItem currentItem = playlist.getItem(trackIndex);
         boolean canDownload = (currentItem != null && currentItem.isRemote() && !cacheService.hasLocalFile(currentUri));
         if (downloadItem != null) {
            boolean wasVisible = downloadItem.isVisible();
            boolean visible = (canDownload && isDownloadable(currentUri));
            if (wasVisible != visible) {
               downloadItem.setVisible(visible);
               itemsChanged = true;
            }
         }
         if (cancelDownloadItem != null) {
            boolean wasVisible = cancelDownloadItem.isVisible();
            boolean visible = (canDownload && isDownloading(currentUri));
            if (wasVisible != visible) {
               cancelDownloadItem.setVisible(visible);
               itemsChanged = true;
            }
         }
         if (deleteItem != null) {
            boolean wasVisible = deleteItem.isVisible();
            boolean visible = (currentItem != null && currentItem.isRemote() && cacheService.hasLocalFile(getCurrentFileUri()));
            if (wasVisible != visible) {
               deleteItem.setVisible(visible);
               itemsChanged = true;
            }
         }
      } else {
         if (downloadItem != null && downloadItem.isVisible()) {
            downloadItem.setVisible(false);
            itemsChanged = true;
         }
         if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
            cancelDownloadItem.setVisible(false);
            itemsChanged = true;
         }
         if (deleteItem != null && deleteItem.isVisible()) {
            deleteItem.setVisible(false);
            itemsChanged = true;
         }
      }
      if (itemsChanged) {
         supportInvalidateOptionsMenu();
      }
   }

   private void showCurrentTime(String currentTime) {
      if (timeCurrentView == null) {
         timeCurrentView = findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(currentTime);
      }
   }

   /**
    * Brings the controls in line with the service when a track is shown; if the service is on
    * another track or playlist the play button returns and blinking stops.
    */
   void syncWithService() {
      if (audioService != null) {
         if (!isPlayingCurrentTrack()) {
            updatePlayPauseButtons(false);
            stopBlinking();
            return;
         }
         updatePlayPauseButtons(audioService.isPlaying());
         AudioService.PlaybackState serviceState = audioService.getPlaybackState();

         if (serviceState == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));

         } else if (serviceState == AudioService.PlaybackState.Paused) {
            stopBlinking();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);

         } else if (serviceState == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlinking();
            showCacheStatus(resolveCacheState(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));

         } else if (serviceState == AudioService.PlaybackState.Preparing) {
            startBlinking();
            // if the file is remote and not yet available in the cache,
            // show a 'buffering' message instead of the cache state
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null && audioItem.isRemote()
                     && (cacheService == null || !cacheService.hasLocalFile(audioItem.uri))) {
                  setStatusText(getString(R.string.buffering));
               }
            }
         }
      }
   }

   /**
    * Looks the seek bar up lazily, then sets the bar and the elapsed time back to zero.
    */
   private void resetProgress() {
      if (seekBar == null) {
         seekBar = findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      showCurrentTime("0:00");
   }

   /**
    * Always looks the seek bar up again, since onStop drops the reference. A prepared service on
    * this track supplies max, position and total time; otherwise the cached position is used and
    * the max keeps the value showTrack derived from the item's duration.
    */
   private void updateSeekBar() {
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null && audioService != null) {

         boolean isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
         boolean playingCurrent = isActive && audioService.currentTrackIndex == trackIndex;

         if (audioService.isPrepared() && playingCurrent) {
            seekBar.setMax(audioService.getDuration());

            int seekPos = audioService.getPosition();
            if (seekPos > 0) {
                  seekBar.setProgress(seekPos);
                  showCurrentTime(TimeFormatter.formatMilliseconds(seekPos));
            } else {
               seekBar.setProgress(0);
               showCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            setTotalTimeText(totalTime > 0 ? TimeFormatter.formatMilliseconds(totalTime) : "0:00");

            if (audioService.isPlaying()) {
               // Starts the once-per-second progressUpdater chain only while playing.
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         } else {
            AudioItem audioItem = null;
            if (playlist != null) {
               audioItem = playlist.getItem(trackIndex);
            }

            // use the cached position
            if (cacheService != null && audioItem != null) {
               int cachePos = cacheService.getCacheIndex(audioItem.uri);
               if (cachePos > 0) {
                  seekBar.setProgress(cachePos);
                  showCurrentTime(TimeFormatter.formatMilliseconds(cachePos));
               } else {
                  seekBar.setProgress(0);
                  showCurrentTime("0:00");
               }
            } else {
               seekBar.setProgress(0);
            }
         }

         // seek the service when it plays this track and remember the position in the cache
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onStopTrackingTouch(SeekBar bar) { }

            @Override
            public final void onStartTrackingTouch(SeekBar bar) { }

            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
               if (fromUser && audioService != null) {
                  boolean isActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                  boolean playingCurrent = isActive && audioService.currentTrackIndex == trackIndex;
                  if (playingCurrent) {
                     audioService.seekTo(progress);
                  }
                  showCurrentTime(TimeFormatter.formatMilliseconds(progress));
                  if (cacheService != null) {
                     cacheService.setItemPriority(getCurrentFileUri(), progress);
                  }
               }
            }
         });
         // The pause button shows only while the service is actually playing this track.
         updatePlayPauseButtons(audioService.isPlaying() && playingCurrent);
      }
   }

   /**
    * Forces the elapsed time visible so a blink stopped mid-cycle never leaves it hidden.
    */
   private void stopBlinking() {
      if (blinkTimer != null) {
         blinkTimer.stop();
      }
      if (timeCurrentView != null) {
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Needs timeCurrentView, which showCurrentTime looks up lazily, so blinking cannot start before
    * the elapsed time has been shown once.
    */
   private void startBlinking() {
      if (blinkTimer != null && timeCurrentView != null) {
         blinkTimer.start();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast_1590134246_510ca6d2fc_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast Episode";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Activity class names read from a string-array resource.
    */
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

   /**
    * finish runs before the default back handling, so the activity closes even if the superclass
    * would handle back some other way.
    */
   @Override
   public void onBackPressed() {
      finish();
      super.onBackPressed();
   }

   /**
    * Cases that break fall through to the analytics title lookup and return true; cases that
    * return skip it. Unknown ids go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Intent intent;
      switch (item.getItemId()) {
         // download and play
         case MENU_DOWNLOAD_AND_PLAY:
            // Without a playlist or an item at trackIndex the entry just returns true.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  // pending intent that starts playback once the download completes
                  int requestId = IdGenerator.nextId();
                  PendingIntent pendingIntent = Podcast_1590134246_510ca6d2fc.createPlayPendingIntent(
                     this, playlist, trackIndex, audioItem.title, requestId);

                  if (cacheService != null) {
                     cacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                     break;
                  }
                  // With no bound cache service, a DOWNLOAD intent carries the uri, the AUTOPLAY
                  // flag and the pending intent, so playback can still start after the download.
                  intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                     getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
                  intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                  intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                  break;
               }
            }
            return true;

         // download
         case MENU_DOWNLOAD:
            if (cacheService != null) {
               cacheService.downloadAudio(getCurrentFileUri(), false);
               return true;
            }
            // Same fallback as above but without autoplay, so the file is only stored.
            intent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
               getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
            intent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
            startService(intent);
            return true;

         // cancel download
         case MENU_CANCEL_DOWNLOAD:
            if (cacheService != null) {
               cacheService.cancelDownload(getCurrentFileUri());
            }
            return true;

         // stream
         case MENU_STREAM:
            playWithMode(PlayMode.STREAM);
            break;

         // play
         case MENU_PLAY:
            playWithMode(playMode);
            break;

         // pause
         case MENU_PAUSE:
            if (isPlayingCurrentTrack()) {
               pausePlayback();
            }
            return true;

         // stop
         case MENU_STOP:
            if (isPlaylistActive()) {
               intent = new Intent("com.soldedex.andapps21.audio.action.STOP", null, getApplicationContext(),
                  AudioService.class);
               startService(intent);
            }
            return true;

         // rewind
         case MENU_REWIND:
            // Seeks the service to zero and stores zero for the playlist's current item; the seek
            // bar is reset only when that item is the one shown here.
            if (isPlaylistActive()) {
               audioService.seekTo(0);

               if (cacheService != null && playlist != null) {
                  AudioItem audioItem = playlist.getCurrentItem();
                  if (audioItem != null) {
                     cacheService.setItemPriority(audioItem.uri, 0);
                  }
               }
               // reset current time
               if (getSeekBar() != null && isPlayingCurrentTrack()) {
                  seekBar.setProgress(0);
                  showCurrentTime("0:00");
               }
            }
            return true;

         // delete
         case MENU_DELETE:
            if (cacheService != null) {
               cacheService.deleteItem(getCurrentFileUri());
               return true;
            }
            intent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
               getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
            startService(intent);
            return true;

         default: return super.onContextItemSelected(item);
      }
      getActivityTitleForAnalytics();
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Obtained before onStart, which uses it to register the three receivers.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Podcast_1590134246_510ca6d2fc_activity_title);

      ViewStub viewStub = findViewById(R.id.music_controls);
      if (viewStub != null) {
         // The stub is replaced by the episode controls layout; NO_ID lets the inflated root keep
         // the id from its own layout.
         viewStub.setLayoutResource(R.layout.episode_controls);
         viewStub.setInflatedId(View.NO_ID);
         if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
      }

      if (playButton == null) {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(playClickListener);
         // Play, pause and their container all open the same context menu on long press.
         registerForContextMenu(playButton);
      }
      if (pauseButton == null) {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(pauseClickListener);
         registerForContextMenu(pauseButton);
      }
      if (buttonsView == null) {
         buttonsView = findViewById(R.id.buttons);
      }
      if (buttonsView != null) {
         registerForContextMenu(buttonsView);
      }
      // The lookup runs once per instance, since the field only leaves -1 here.
      if (analyticsId == -1) {
         analyticsId = AnalyticsUtils.getActivityId(this, "com.soldedex.andapps21.Podcast_1590134246_510ca6d2fc");
      }

      if (savedInstanceState != null) {
         // The restored index is what onStart shows when it finds trackIndex set.
         trackIndex = savedInstanceState.getInt("Track");
         if (playlist != null && trackIndex != -1) {
            showTrack(trackIndex);
         }
      }

      // Runs only when a playlist is already present and no track was restored; the launching
      // intent's TRACK_INDEX then picks the track.
      if (playlist != null && trackIndex == -1) {
         Intent intent = getIntent();
         if (intent != null) {
            int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
            playlist = Podcast_1590134246_510ca6d2fc_PlaylistManager.getLoadedPlaylist();
            showTrack(newIndex);
         }
      }

      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdLoader.loadContentAd(this, adLayout);

      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // -1 selects the theme colour until onToolbarSwatchReady supplies one.
      applyToolbarColor(-1);
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      // Entries depend on a bound cache service and a playlist; without both only the header title
      // is set.
      if (menu == null) return;
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (cacheService != null && playlist != null) {
         // get the current item
         AudioItem item = playlist.getItem(trackIndex);
         // Remote item with no local copy: offers download entries while it can still be queued,
         // cancel while queued or downloading, and stream, pause and stop as the states allow.
         if (item != null && item.isRemote() && !cacheService.hasLocalFile(getCurrentFileUri())) {
            // if downloading is enabled...
            if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
               // 'play and download'
               addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
               // 'download'
               addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
            }
            // if download in progress...
            if (isQueuedOrDownloading(getCurrentFileUri())) {
               // cancel download
               addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            // if nothing of it is cached or in progress, allow streaming
            String fromUri = getCurrentFileUri();
            // Streaming is offered only when the item is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean isStreamable = false;
            if (cacheService != null) {
               CacheItem.CacheStatus itemStatus = cacheService.getItemStatus(fromUri);
               isStreamable = (itemStatus != CacheItem.CacheStatus.STREAMING && itemStatus != CacheItem.CacheStatus.DOWNLOADING &&
                  itemStatus != CacheItem.CacheStatus.DOWNLOADED && itemStatus != CacheItem.CacheStatus.PLAYING &&
                  itemStatus != CacheItem.CacheStatus.PAUSED);
            }
            // 'stream'
            if (isStreamable) {
               addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
            }
            // if item is playing...
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
               // 'pause'
               addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            // from cache or not, we can always stop
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
               // 'stop'
               addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
         } else if (audioService == null) {
            // if file is not being played, 'play'
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
               addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
         } else {
            // if file is not being played, 'play'
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
               addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
            }
            // 'pause'
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
               addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
            }
            // 'stop'
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
               addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
            }
         }
         // 'rewind'
         if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
         }
         // 'delete'
         if (cacheService.hasLocalFile(getCurrentFileUri())) {
            addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);

      // The item references stay null until the menu is created; updateMenuItems,
      // updateGotoTrackItem and onPrepareOptionsMenu all skip null items.
      gotoTrackItem = menu.findItem(R.id.goto_current_track);
      downloadItem = menu.findItem(R.id.download);
      cancelDownloadItem = menu.findItem(R.id.cancel_download);
      deleteItem = menu.findItem(R.id.delete);
      // When sharing is enabled the share item is always shown as an action with the share icon;
      // otherwise it is removed from the menu.
      if (shareEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // explicitly set the item icon
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout adLayout = findViewById(R.id.contentAdLayout);
      AdLoader.loadContentAd(this, adLayout);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   /**
    * A new launch keeps this instance: the loaded playlist replaces the current one if present,
    * and a track is shown only when TRACK_INDEX is given.
    */
   @Override
   public void onNewIntent(Intent intent) {
      if (intent != null) {
         setIntent(intent);
         Playlist loadedPlaylist = Podcast_1590134246_510ca6d2fc_PlaylistManager.getLoadedPlaylist();
         if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
         }
         int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (newIndex != -1) {
            showTrack(newIndex);
         }
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Intent intent;

      // Preferences is the only case that breaks to the startActivity call at the end; every other
      // case returns itself.
      switch (item.getItemId()) {
         case R.id.cancel_download: {
            if (cacheService != null) {
               cacheService.cancelDownload(getCurrentFileUri());
            }
         } return true;

         case R.id.delete: {
            if (cacheService != null) {
               cacheService.deleteItem(getCurrentFileUri());
            } else {
               Intent deleteIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
               deleteIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
               startService(deleteIntent);
            }
         } return true;

         case R.id.download: {
            if (cacheService != null) {
               cacheService.downloadAudio(getCurrentFileUri(), false);
            } else {
               Intent downloadIntent = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
               downloadIntent.putExtra("com.soldedex.andapps21.extra.FROM_URI", getCurrentFileUri());
               downloadIntent.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
               startService(downloadIntent);
            }
         } return true;

         case R.id.preferences: {
            intent = new Intent(this, PodcastPreferences.class);
         } break;

         case R.id.goto_current_track: {
            String errorMsg = getString(R.string.error_no_playlist);
            // The playlist's current index is shown if set; otherwise a toast tells whether the
            // playlist or the current track is missing.
            if (playlist != null) {
               int index = playlist.getCurrentIndex();
               if (index != -1) {
                  showTrack(index);
                  return true;
               } else {
                  errorMsg = getString(R.string.no_current_track);
               }
            }
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();

         } return true;

         // Builds "title (artist, album, date) uri", keeping only the parts present. For example
         // artist "A" with a parsable date gives "T (A, date) uri" and album "B" alone gives "T
         // (B) uri". A date that does not parse is left out. Without a playlist the activity title
         // is shared instead, and with a playlist but no item at trackIndex the title becomes the
         // empty shareText.
         case R.id.share: {
            String title = getTitle().toString();
            if (playlist != null) {
               String shareText = "";
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem != null) {
                  String text = audioItem.title;
                  String artist = audioItem.artist;
                  String album = audioItem.album;
                  String dateStamp = audioItem.date;

                  boolean hasArtist = (artist != null && artist.length() > 0);
                  boolean hasAlbum = (album != null && album.length() > 0);
                  boolean hasDateStamp = (dateStamp != null && dateStamp.length() > 0);

                  if (hasArtist || hasAlbum || hasDateStamp) {
                     text = text + " (";
                     if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                           text = text + ", " + album;
                        }
                        if (hasDateStamp) {
                           Date date = DateParser.parse(dateStamp);
                           if (date != null) {
                              text = text + ", " +
                                 DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (hasAlbum) {
                        text = text + album;
                        if (hasDateStamp) {
                           Date date = DateParser.parse(dateStamp);
                           if (date != null) {
                              text = text + ", " +
                                 DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                           }
                        }
                     } else if (hasDateStamp) {
                        Date date = DateParser.parse(dateStamp);
                        if (date != null) {
                              text = text +
                                 DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                        }
                     }
                     text += ")";
                  }
                  text += " ";
                  shareText = text + audioItem.uri;
               }
               title = shareText;
            }

            // The text goes out as a plain-text send intent, wrapped in the listening_to format
            // string.
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
            startActivity(intent);

         } return true;

         // Same steps as the MENU_REWIND context entry.
         case R.id.rewind: {
            if (isPlaylistActive()) {
               audioService.seekTo(0);

               if (cacheService != null && playlist != null) {
                  AudioItem audioItem = playlist.getCurrentItem();
                  if (audioItem != null) {
                     cacheService.setItemPriority(audioItem.uri, 0);
                  }
               }
               // reset current time
               if (getSeekBar() != null && isPlayingCurrentTrack()) {
                  seekBar.setProgress(0);
                  showCurrentTime("0:00");
               }
            }
         } return true;

         case R.id.stop: {
            if (isPlaylistActive()) {
               Intent stopIntent = new Intent("com.soldedex.andapps21.audio.action.STOP", null,
                  getApplicationContext(), AudioService.class);
               startService(stopIntent);
            }
         } return true;

         default: return super.onOptionsItemSelected(item);
      }

      startActivity(intent);
      return true;
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // show/hide goto-current-track menu item
      if (gotoTrackItem != null) {
         if (playlist != null && audioService != null) {

            // Uses the playlist's current index: the item shows only when this playlist is active
            // and its current track differs from the shown one.
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
            int activeIndex = playlist.getCurrentIndex();

            gotoTrackItem.setVisible(isActive && activeIndex != -1 && activeIndex != trackIndex);
         } else {
            gotoTrackItem.setVisible(false);
         }
      }
      // The three download items follow the same rules as updateMenuItems, except that cancel here
      // also covers queued downloads.
      if (downloadEnabled && cacheService != null && playlist != null) {
         String currentFileUri = getCurrentFileUri();
         AudioItem item = playlist.getItem(trackIndex);
         boolean downloadable = (item != null && item.isRemote() && !cacheService.hasLocalFile(currentFileUri));
         if (downloadItem != null) {
            downloadItem.setVisible(downloadable && isDownloadable(currentFileUri));
         }
         if (cancelDownloadItem != null) {
            cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFileUri));
         }
         if (deleteItem != null) {
            deleteItem.setVisible(item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFileUri()));
         }
      }
      // if downloading is disabled, hide the specific menu items
      else {
         if (downloadItem != null) downloadItem.setVisible(false);
         if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
         if (deleteItem != null) deleteItem.setVisible(false);
      }
      return super.onPrepareOptionsMenu(menu);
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
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // save current track index
      outState.putInt("Track", trackIndex);
   }

   @Override
   public void onStart() {
      super.onStart();

      // get the loaded playlist, if any
      if (playlist == null) {
         playlist = Podcast_1590134246_510ca6d2fc_PlaylistManager.getLoadedPlaylist();
      }
      if (playlist != null) {
         int index;
         if (trackIndex != -1) {
            index = trackIndex;
            showTrack(index);
         } else {
            Intent intent = getIntent();
            if (intent != null) {
               index = intent.getIntExtra("TRACK_INDEX", -1);
               if (index != -1) {
                  showTrack(index);
               }
            }
         }
      }
      // retrieve the current play mode
      playMode = PodcastPreferences.getPlayMode(this);

      // connect to the audio service
      if (!audioBound && !audioBindRequested) {
         audioBindRequested = true;
         Intent intent = new Intent("com.soldedex.andapps21.audio.action.START", null,
            getApplicationContext(), AudioService.class);
         intent.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", PLAYER_TYPE);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // start and bind the audio cache service
      if (!cacheBound && !cacheBindRequested) {
         // The cache service is started as well as bound so it outlives this binding; when it is
         // already bound only the cache files are switched and preloaded again.
         cacheBindRequested = true;
         Intent cacheIntent = new Intent("com.soldedex.andapps21.AudioCache.action.START", null,
            getApplicationContext(), AudioCacheService.class);
         startService(cacheIntent);
         bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
      } else if (cacheBound && cacheService != null) {
         cacheService.switchCurrentFile("audio_cache.dat");
         cacheService.preloadCache("Podcast_1590134246_510ca6d2fc_cache.dat");
      }

      // AudioService broadcast receiver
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

      // FileDownloader service broadcast receiver
      if (fileDownloaderReceiver == null) {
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
      // AudioCacheService broadcast receiver
      if (cacheServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
         filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING");
         filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
         filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         cacheServiceReceiver = new AudioCacheServiceReceiver();
         if (cacheServiceReceiver != null) {
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
         }
      }
      // Usually runs before any service connects, so it does nothing; onServiceConnected calls it
      // again once the audio service arrives.
      updateSeekBar();
   }

   @Override
   public void onStop() {
      super.onStop();

      // Runs before cacheService is cleared below, so it receives the bound instance or null if
      // none connected.
      AudioCacheService.requestSave(this, cacheService);

      if (audioBound || audioBindRequested) {
         unbindService(audioServiceConnection);
         audioBound = false;
         audioBindRequested = false;
         audioService = null;
      }
      if (cacheBound || cacheBindRequested) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
         cacheBindRequested = false;
         cacheService = null;
      }
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (fileDownloaderReceiver != null) {
         localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
         fileDownloaderReceiver = null;
      }
      if (cacheServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
         cacheServiceReceiver = null;
      }

      // View references are dropped so the lazy lookups fetch them again after a restart.
      statusTextView = null;
      seekBar = null;
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
      // -1 means no swatch; the backgrounds then keep their colours but the text and icon tint
      // still update through applyToolbarColor.
      if (swatchColor != -1) {
         // store swatch color for later use
         this.swatchColor = swatchColor;
         LinearLayout controlPanel = findViewById(R.id.music_controls);
         if (controlPanel != null) {
            controlPanel.setBackgroundColor(this.swatchColor);
         }
         LinearLayout header = findViewById(R.id.episode_header);
         if (header != null) header.setBackgroundColor(this.swatchColor);
      }

      applyToolbarColor(titleTextColor);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_episode_main);
   }

   /**
    * Reacts to state, position, track and error broadcasts from the audio service; the now-playing
    * text action is registered but does nothing here.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
            int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.soldedex.andapps21.extra.CURRENT_ITEM");
            // A state applies only when it is for this player type, the playlist's current track
            // is the shown one and the broadcast item is the same item; any other broadcast means
            // another track or player is active.
            if (playerType == PLAYER_TYPE && playlist != null && currentItem != null
                  && playlist.getCurrentIndex() == trackIndex
                  && currentItem.isSameItem(playlist.getCurrentItem())) {
               // STATE must be the exact name of an AudioService.PlaybackState constant. Enum.valueOf
               // throws for any other string, including null.
               onAudioStateChanged(AudioService.PlaybackState.valueOf(state));
               // Only Playing also refreshes the goto-current-track item.
               if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                  updateGotoTrackItem();
                  return;
               }
            } else {
               // another track or player is active
               resetProgress();
               updatePlayPauseButtons(false);
               startBlinking();
            }
            return;
         }
         if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
            // Positions for other files are ignored; for this file the seek bar, elapsed time and
            // cached position all follow the service.
            if (isCurrentFile(file)) {
               int seekPos = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
               if (getSeekBar() != null) {
                  seekBar.setProgress(seekPos);
                  showCurrentTime(TimeFormatter.formatMilliseconds(seekPos));
               }
               if (cacheService != null) {
                  cacheService.setItemPriority(file, seekPos);
               }
            }
            return;
         }
         if (!"com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            if ("com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)) {
               int newIndex = intent.getIntExtra("com.soldedex.andapps21.extra.TRACK_INDEX", -1);
               // A new track is shown only when it differs from the shown one and the service
               // holds this playlist.
               if (newIndex != trackIndex && isPlaylistActive()) {
                  showTrack(newIndex);
               }
               return;
            }
            // Errors are shown only while the audio service is bound.
            if ("com.soldedex.andapps21.broadcast.ERROR".equals(action) && audioService != null) {
               showCacheStatus(CacheItem.CacheStatus.ERROR);
            }
         }
      }
   }

   /**
    * Bound to the pause button and to the container while pause is showing.
    */
   final class PauseClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View v) {
         pausePlayback();
      }
   }

   /**
    * Uses the play mode read from preferences in onStart.
    */
   final class PlayClickListener implements View.OnClickListener {
      @Override
      public final void onClick(View v) {
         playWithMode(playMode);
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Every action except LOADED applies only to the shown track's uri; LOADED reacts only to the
    * two cache files this activity selects.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");
            if (filename != null &&
                  (filename.equals("audio_cache.dat") ||
                  filename.equals("Podcast_1590134246_510ca6d2fc_cache.dat"))) {
               updateMenuItems();
            }

         // AudioCache.broadcast.DOWNLOADING
         } else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0) {
               if (audioUri.equals(getCurrentFileUri())) {
                  // update menu
                  updateMenuItems();
               }
            }

         // AudioCache.broadcast.DOWNLOADED
         } else if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                  "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0) {
               if (audioUri.equals(getCurrentFileUri())) {
                  hideDownloadProgress();
                  // update menu
                  updateMenuItems();
                  // set status text
                  showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                  // store the 'DOWNLOADED' state together with the current position
                  storeCacheStatus(audioUri, CacheItem.CacheStatus.DOWNLOADED);
               }
            }

         // AudioCache.broadcast.DELETED
         } else if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action)) {
            String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0) {
               if (audioUri.equals(getCurrentFileUri())) {
                  // set status text
                  setStatusText(context.getString(R.string.status_deleted));
                  if (handler != null) {
                     // restore the regular status after a while
                     handler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                           if (audioService != null) {
                              if (audioService.isPlaying()) {
                                 showCacheStatus(CacheItem.CacheStatus.PLAYING);
                              } else if (audioService.isPaused()) {
                                 showCacheStatus(CacheItem.CacheStatus.PAUSED);
                              } else if (cacheService != null) {
                                 showCacheStatus(cacheService.getItemStatus(getCurrentFileUri()));
                              }
                           } else if (cacheService != null) {
                              showCacheStatus(cacheService.getItemStatus(getCurrentFileUri()));
                           }
                           updateMenuItems();
                        }
                     }, 4500L);
                  }
                  Toast.makeText(Podcast_1590134246_510ca6d2fc_Episode.this,
                     context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
               }
            }

         // AudioCache.broadcast.CANCELLED
         } else if ("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)) {
            String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0) {
               if (audioUri.equals(getCurrentFileUri())) {
                  // show the cancelled state
                  showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                  // update menu
                  updateMenuItems();
               }
            }

         // AudioCache.broadcast.ERROR
         } else if ("com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action)) {
            String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0) {
               if (audioUri.equals(getCurrentFileUri())) {
                  // A non-empty error message is shown through the error_message format; otherwise
                  // the generic ERROR label.
                  String errorMsg = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
                  if (errorMsg != null && errorMsg.length() > 0) {
                     setStatusText(context.getString(R.string.error_message, errorMsg));
                  } else {
                     showCacheStatus(CacheItem.CacheStatus.ERROR);
                  }
                  // update menu
                  updateMenuItems();
               }
            }

         // AudioCache.broadcast.STATUS_CHANGE
         } else if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // This action carries the uri under FILE rather than FROM_URI.
            String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FILE");
            if (audioUri != null && audioUri.length() > 0) {
               if (audioUri.equals(getCurrentFileUri())) {
                  String cacheStatusString = intent.getStringExtra("com.soldedex.andapps21.extra.STATUS");
                  if (cacheStatusString != null) {
                     // STATUS must be the exact name of a CacheItem.CacheStatus constant. Enum.valueOf
                     // throws for any other string.
                     CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(cacheStatusString);
                     showCacheStatus(cacheStatus);
                     // update menu
                     updateMenuItems();
                  }
               }
            }
         }
      }
   }

   /**
    * Download progress, cancel and error broadcasts for the shown track only; other uris are
    * ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.soldedex.andapps21.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentFileUri())) {
               long progressBytes = intent.getLongExtra("com.soldedex.andapps21.extra.PROGRESS_BYTES", 0L);
               long totalBytes = intent.getLongExtra("com.soldedex.andapps21.extra.TOTAL_BYTES", 0L);
               // With a known total size the text shows downloaded of total and the bar moves;
               // with an unknown size only the downloaded amount is shown and the bar is left
               // alone.
               if (totalBytes > 0L) {
                  setStatusText(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes,
                     context.getString(R.string.downloading_x_of_y_bytesize)));
                  updateDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
                     TimeFormatter.toProgressValue(totalBytes));
               } else {
                  setStatusText(TimeFormatter.formatDownloadedSize(context, progressBytes,
                     context.getString(R.string.downloading_x_bytesize)));
               }
               updateMenuItems();
            }
            return;
         }
         if ("com.soldedex.andapps21.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
            if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentFileUri())) {
               showCacheStatus(CacheItem.CacheStatus.CANCELLED);
               hideDownloadProgress();
               updateMenuItems();
            }
            return;
         }
         if ("com.soldedex.andapps21.FileDownloader.broadcast.ERROR".equals(action)) {
            String audioUri = intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");
            // Same error handling as the cache receiver, and the progress bar is hidden as well.
            if (audioUri != null && audioUri.length() > 0 && audioUri.equals(getCurrentFileUri())) {
               String errorMsg = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");
               if (errorMsg != null && errorMsg.length() > 0) {
                  setStatusText(context.getString(R.string.error_message, errorMsg));
               } else {
                  showCacheStatus(CacheItem.CacheStatus.ERROR);
               }
               hideDownloadProgress();
               updateMenuItems();
            }
         }
      }
   }
}
