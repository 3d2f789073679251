/*
 * Lists podcast episodes in a RecyclerView and drives their playback, downloads and ringtone use
 * through two bound services: AudioService plays tracks and AudioCacheService keeps download and
 * cache status. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves, cancels, unbinds and unregisters them in a fixed order. The playlist is either
 * built directly from resource arrays or, when expandable, loaded or expanded by the playlist
 * manager service, whose broadcasts replace the shared playlist field and refresh the list. A
 * background PlaylistCacheSyncTask matches cache item statuses against files on disk and the
 * service's current track. Menus and buttons send action intents to the services, and ringtone
 * requests move through the write-settings and storage permission steps using pendingType and
 * pendingIndex.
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

public class Podcast_1589786762_b31b2a74a3 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of this activity. When false, onCreateContextMenu offers neither
     * the download nor the download-and-play entry for remote tracks.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Shared checker that isParentReachable asks, with the "material" key, whether a parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Stays -1 until onCreate fills it from AnalyticsUtils.getActivityId. The share actions pass
     * it to AnalyticsUtils.getActivityName to build a fallback "listening to" text when no track
     * text can be built.
     */
    int sourceId = -1;

    /**
     * Each code serves both as a permission request code and as the pendingType value.
     * setRingtoneWithPermission and onRequestPermissionsResult map it to a sound type, for example
     * ALARM_RCODE 3 to ALARM_SOUND_TYPE 4.
     */
    private static final int RINGTONE_RCODE = 1;
    private static final int NOTIFICATION_RCODE = 2;
    private static final int ALARM_RCODE = 3;

    /**
     * Values passed to SetRingtoneService in its RINGTONE_TYPE extra. ringtoneTypeName turns them
     * into display names and throws for any other value.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;

    /**
     * Request code for the system write-settings screen. onActivityResult checks for it to
     * continue or drop a pending ringtone request.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     * GETTING_TRACK_INFO_DIALOG shows progress while metadata is fetched, and TRACK_INFO_DIALOG
     * shows the result.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Action of the play intents that createPlayIntent builds for pending intents, such as the one
     * handed to the cache service for download-and-play.
     */
    private static final String ACTION_PLAY = "com.soldedex.andapps21.audio.action.PLAY";
    /**
     * Name of the saved playlist that the playlist manager loads, saves and writes after
     * expansion. createPlayIntent also uses it to build the load intent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast_1589786762_b31b2a74a3_playlist.json";
    /**
     * On bind and on each onStart, the cache service switches to DEFAULT_CACHE_FILENAME and
     * preloads CACHE_FILENAME. A LOADED broadcast naming either file restarts the cache sync task.
     */
    private static final String CACHE_FILENAME = "Podcast_1589786762_b31b2a74a3_cache.dat";
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";

    /**
     * The request code and playlist position of a ringtone request that waits for a permission
     * answer. -1 in both means nothing is pending. Every dialog answer, cancel or permission
     * result resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Storage permission that setRingtoneWithPermission checks before SetRingtoneService is
     * started.
     */
    private static final String FILE_SAVE_PERM = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Read again from PodcastPreferences on every onStart, so a change made on the preferences
     * screen applies when the activity comes back.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created once by setRepeatMode and reused, so repeated taps on the repeat indicator replace
     * the shown text instead of queueing a new toast each time.
     */
    private Toast toast = null;

    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Each receiver is null while unregistered. onStart creates and registers only the null ones,
     * and onStop unregisters each one and sets it back to null, so a receiver is never registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Taken in onCreate. All four receivers are registered with it, so they receive only
     * broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * audioConnecting becomes true in onStart or playTrack when bindService is called, and
     * audioBound becomes true once onServiceConnected runs. If either is true, onStop must call
     * unbindService.
     */
    private boolean audioBound = false;
    private boolean audioConnecting = false;
    /**
     * Taken from the binder's serviceReference in onServiceConnected. Many handlers check it for
     * null because it stays null until the connection arrives, and onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Same pattern as the audio flags. onStop clears both flags and audioCacheService, but only
     * after AudioCacheService.requestSave has been given the live service.
     */
    private boolean cacheBound;
    private boolean cacheConnecting;
    private AudioCacheService audioCacheService;

    /**
     * onContextItemSelected acts on ringtone groups 1 to 3 only when the matching flag is true.
     * The share flags decide the per-item share entry and the toolbar share action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareItemsEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Shared playlist read by the adapter, menus, controls and the sync task. It is replaced by
     * the service's own object when both hold the same playlist, and by each playlist the manager
     * loads or expands.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects. The adapter receives the cache service itself as
     * its snapshot.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * Looked up lazily with findViewById. trackTitleView is cleared in onStop and after playTrack,
     * so the next setStatusText looks it up again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Cleared in onStop. The progress updater and POSITION_CHANGED broadcasts update the bar and
     * time text only while it is non-null.
     */
    private SeekBar seekBar;

    private int toolbarSwatch;
    private String statusText;

    /**
     * Toggled by statusBlinker on each tick to alternate the current time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so showTrackInfo and the error paths of
     * the info lookup post their UI work to the main thread through it.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null before the options menu exists or when the refresh entry
     * was removed. startRefreshProgress then sets startProgressWhenReady, and onCreateOptionsMenu
     * starts the progress once the item exists.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set for expandable
     * playlists and kept across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Set from Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes through the playlist manager service instead of being built directly from the arrays.
     */
    private boolean playlistExpandable;

    /**
     * The dialog flag and text fields survive recreation through onSaveInstanceState, so
     * onPrepareDialog can fill a rebuilt track info dialog with the same values.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live ScrollView,
     * and onPrepareDialog applies it by posting scrollTo.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * trackInfoItem is the item whose info is being fetched. If it is saved non-null, onCreate
     * treats the lookup as unfinished. metadataTask is the running fetch, which the progress
     * dialog's cancel and onDestroy stop.
     */
    AudioItem trackInfoItem;
    MetadataTask metadataTask;
    /**
     * Compared with stream URIs in isNewUrl and kept across recreation.
     */
    volatile String lastBadUrl;

    /**
     * At most one sync task is kept. Every restart cancels the previous task first, and onStop
     * cancels it because it works on the cache service that is about to be unbound.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * pendingAutoPlay asks for the first track to start once the service and list are ready, and
     * onCreate resets it to false. autoPlayTrack holds the index from the launching intent's
     * "AutoPlayTrack" extra, or -1.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause. lastRotation
     * records the display rotation seen in onCreate.
     */
    private boolean retainingInstance;
    private int lastRotation = -1;

    /**
     * Reconciles this activity's playlist with the bound audio service. Then it restarts the cache
     * sync and handles auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries the service through its serviceReference. The cast to
            // ServiceBinder means this connection only works with binders of that type.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            isDebugEnabled();

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds no tracks, this playlist is handed to it. If the service
                // already plays the same playlist, its object is adopted so that the current index
                // and playback state match what is playing. setActive(isCachingEnabled()) always
                // passes true.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCachingEnabled());
                }
                else
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }

                isCachingEnabled();

                // Restarted here because the sync task needs audioService to set statuses for the
                // current track.
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);

                cacheSyncTask = new PlaylistCacheSyncTask();

                if (cacheSyncTask != null)
                    cacheSyncTask.execute(new Void[0]);

                // An index from the intent is played only when the service is stopped, or paused
                // on a different playlist, so playback of this playlist already under way is not
                // restarted. The request is consumed either way.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else
                    if (pendingAutoPlay)
                    {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
            }

            // Rebuilds the menu so that onPrepareOptionsMenu can show "go to current track" now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * On bind, points the cache service at this activity's cache files, lets the adapter show
     * cache status, and restarts the sync task with the new service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The switch to the default file comes before the preload. A LOADED broadcast for
            // either file restarts the sync task again.
            audioCacheService.switchCurrentFile(DEFAULT_CACHE_FILENAME);
            audioCacheService.preloadCache(CACHE_FILENAME);
            isCachingEnabled();

            // Marks the audio service active only when it is already playing this playlist.
            if ((audioService != null) && (playlist != null))
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    audioService.setActive(true);
            }

            // Gives the adapter the cache service as its snapshot so that rows can show download
            // status. When the cache service disconnects, the snapshot is removed again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCacheSnapshot(audioCacheService);

            // A task created before the bind captured a null cache service, so it is replaced by
            // one that captures the new service.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);

            cacheSyncTask = new PlaylistCacheSyncTask();

            if (cacheSyncTask != null)
                cacheSyncTask.execute(new Void[0]);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSnapshot = null;
            isCachingEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCacheSnapshot(null);
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, giving a blinking time
     * display. It does nothing while the view has not been looked up.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist. Prev, next and the audio receiver depend on it to decide whether service actions
     * apply to this screen.
     */
    private boolean serviceHoldsThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Called when the user returns from the system write-settings screen. If the permission is now
     * granted and a ringtone request is pending, the flow continues to the storage permission
     * step. Otherwise the pending request is dropped. Every request code is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQ_CODE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingType != -1) && (pendingIndex != -1))
                        setRingtoneWithPermission(pendingType, pendingIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player buttons and indicators. Play, pause and stop do nothing while the audio
     * service is not bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index. With no playlist the index sent is 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
                    startService(play);
                    trackAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else
                if (id == R.id.pause)
                {
                    if (audioService != null)
                    {
                        Intent pause = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pause);
                        return;
                    }
                }
                else
                    if (id == R.id.stop)
                    {
                        if (audioService != null)
                        {
                            Intent stop = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stop);
                            return;
                        }
                    }
                    else
                        if (id == R.id.prev)
                        {
                            // When the service plays this playlist, the previous action is sent to
                            // it. Otherwise only the playlist's index moves back and the rows are
                            // redrawn, with no playback started. The next button follows the same
                            // rule.
                            if (serviceHoldsThisPlaylist())
                            {
                                Intent prev = new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass());
                                startService(prev);
                                return;
                            }
                            else
                                if (playlist != null)
                                {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();

                                    return;
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                        }
                        else
                            if (id == R.id.next)
                            {
                                if (serviceHoldsThisPlaylist())
                                {
                                    Intent next = new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass());
                                    startService(next);
                                    return;
                                }
                                else
                                    if (playlist != null)
                                    {
                                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();

                                        return;
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_no_playlist,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                            }
                            else
                                if (id == R.id.indicator_shuffle)
                                {
                                    // The shuffle indicator reads currentShuffleMode and picks the
                                    // opposite mode and its message text.
                                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                    {
                                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

                                        String text = getString(R.string.audio_shuffle_is_on);
                                    }
                                    else
                                    {
                                        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

                                        String text = getString(R.string.audio_shuffle_is_off);
                                    }
                                }
                                else
                                    if (id == R.id.indicator_repeat)
                                    {
                                        // The repeat indicator cycles OFF to ONE_TRACK to
                                        // ALL_TRACKS and back to OFF, showing a toast each time.
                                        // With no playlist, the start mode is OFF, so one tap sets
                                        // ONE_TRACK on the service and in the preferences.
                                        Playlist.RepeatMode mode = (playlist != null) ?
                                                playlist.repeatMode : Playlist.RepeatMode.OFF;

                                        switch (mode)
                                        {
                                            case ALL_TRACKS:
                                                mode = Playlist.RepeatMode.OFF;
                                                setRepeatMode(mode, getString(R.string.repeat_is_off));
                                                break;

                                            case ONE_TRACK:
                                                mode = Playlist.RepeatMode.ALL_TRACKS;
                                                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                                                break;

                                            case OFF:
                                                mode = Playlist.RepeatMode.ONE_TRACK;
                                                setRepeatMode(mode, getString(R.string.repeating_current_song));
                                                break;

                                            default:
                                                break;
                                        }
                                    }
        }
    }

    /**
     * The item id is the playlist position and the group id is the action, as added by
     * onCreateContextMenu. Groups are 11 download and play, 12 download, 13 cancel, 14 stream, 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share and 6 track info. An id of -1 or an
     * unknown group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean result = true;

        if (id != -1)
        {
            switch (item.getGroupId())
            {
                // The ringtone groups go straight to the storage permission step when system
                // settings may already be written. Otherwise they first ask the user to grant
                // write-settings access, which resumes in onActivityResult.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(RINGTONE_RCODE, id);
                        else
                            requestWriteSettingsPermission(RINGTONE_RCODE, id);
                    }

                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(NOTIFICATION_RCODE, id);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_RCODE, id);
                    }

                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(ALARM_RCODE, id);
                        else
                            requestWriteSettingsPermission(ALARM_RCODE, id);
                    }

                    break;

                case 4:
                    if (shareItemsEnabled)
                    {
                        Intent share = null;

                        if (playlist != null)
                        {
                            AudioItem playItem = playlist.getItem(id);

                            if (playItem != null)
                            {
                                // An empty text means the item had neither a title nor a URI, so
                                // the activity's name is shared instead.
                                String nowPlaying = buildNowPlaying(playItem);

                                if (nowPlaying.length() == 0)
                                {
                                    String defaultMessage = AnalyticsUtils.getActivityName(this, sourceId);
                                    nowPlaying = getString(R.string.listening_to, defaultMessage);
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (share != null)
                            startActivity(share);
                    }

                    break;

                // Only the item is stored here. onPrepareDialog for GETTING_TRACK_INFO_DIALOG
                // starts the actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(id);

                        if (playItem != null)
                        {
                            trackInfoItem = playItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;

                // Offered only for remote, non-live items. A fresh IdGenerator id keeps this
                // PendingIntent distinct from earlier ones, because PendingIntents with different
                // request codes are not merged.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(id);

                        if ((playItem != null) && playItem.isRemote() && !playItem.isLiveStream())
                        {
                            int intentId = IdGenerator.nextId();
                            PendingIntent intent = createPendingIntent(this, playlist, id, playItem.title, intentId);

                            if (intent != null)
                            {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent starts the service and carries the
                                // URI, the autoplay flag and the play PendingIntent as extras.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(playItem.uri, false, true, intent);
                                else
                                {
                                    Intent download = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.soldedex.andapps21.extra.FROM_URI", playItem.uri);
                                    download.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", true);
                                    download.putExtra("com.soldedex.andapps21.extra.AUTOPLAY_INTENT", intent);
                                    startService(download);
                                }

                                trackAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }

                    break;

                // Download only: same as download-and-play but without autoplay. Non-remote and
                // live items are skipped.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(id);

                        if ((playItem == null) || !playItem.isRemote() || playItem.isLiveStream())
                            break;

                        if (audioCacheService != null)
                            audioCacheService.downloadAudio(playItem.uri, false);
                        else
                        {
                            Intent download = new Intent("com.soldedex.andapps21.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.soldedex.andapps21.extra.FROM_URI", playItem.uri);
                            download.putExtra("com.soldedex.andapps21.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }

                    break;

                // Cancelling needs a bound cache service. Without one the selection is ignored.
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem playItem = playlist.getItem(id);

                        if (playItem != null)
                            audioCacheService.cancelDownload(playItem.uri);
                    }

                    break;

                // Deletes the cached copy, directly when the cache service is bound, otherwise
                // through a DELETE intent that starts the service.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem playItem = playlist.getItem(id);

                        if (playItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(playItem.uri);
                            else
                            {
                                Intent delete = new Intent("com.soldedex.andapps21.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.soldedex.andapps21.extra.FROM_URI", playItem.uri);
                                startService(delete);
                            }
                        }
                    }

                    break;

                // Stream and play both go through playTrack, which also passes the cached seek
                // position.
                case 14:
                case 15:
                    playTrack(id);
                    trackAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so a stale menu cannot pause another playlist.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent pause = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pause);
                    }

                    break;

                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent stop = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stop);
                    }

                    break;

                // Rewind on the current track seeks the service to 0 and sets the cache priority
                // of its URI to 0. On another track, only the cache priority is set, and that
                // needs the cache service. Rows are redrawn only if one of these ran.
                case 18:
                    boolean changed = false;

                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setItemPriority(playlist.getUri(id), 0);

                            changed = true;
                        }
                        else
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemPriority(playlist.getUri(id), 0);
                                changed = true;
                            }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }

    /**
     * Restores the dialog and progress state, then either starts loading the expandable playlist
     * through the manager or builds the fixed playlist from resource arrays and shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1589786762_b31b2a74a3_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
            sourceId = AnalyticsUtils.getActivityId(this);

        boolean needsTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bad-URL value is kept under the "LastBad7Html" key, which onSaveInstanceState
            // writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // A non-null saved item means a track info lookup was running before recreation.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needsTrackInfo = (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored error or status text is put back into the track title view.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An index given by the launching intent is played once the service connects or the list
        // is filled. It is -1 when absent.
        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // A new load starts only when the manager is neither loading nor expanding. Otherwise its
        // broadcast will deliver the playlist, and this only restores the refresh state and shows
        // progress during an expansion.
        if (!Podcast_1589786762_b31b2a74a3_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1589786762_b31b2a74a3_track_types,
                    R.array.Podcast_1589786762_b31b2a74a3_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // The cached playlist may be at most one day old. While track info is shown or
                // being fetched after recreation, 0 is passed instead.
                long expiration =  (showingTrackInfo || needsTrackInfo) ?
                        0L : DateUtils.DAY_IN_MILLIS;

                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(expiration);
            }
            else
            {
                // Fixed playlists are built here on the main thread from the file, title,
                // description and type arrays, with the id that expansion also uses, so both paths
                // produce the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast_1589786762_b31b2a74a3/podcast_playlist_4";

                Playlist.PlaylistBuilder tracks = builder.addTracks(this,
                        R.array.Podcast_1589786762_b31b2a74a3_track_files,
                        R.array.Podcast_1589786762_b31b2a74a3_track_titles,
                        R.array.Podcast_1589786762_b31b2a74a3_track_descriptions,
                        R.array.Podcast_1589786762_b31b2a74a3_track_types);
                tracks.playlistType = Playlist.PlaylistType.MANUAL;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3_Episode";

                playlist = tracks.build();
                updateEpisodeList();
            }
        }
        else
        {
            // A saved state already holds the expandable and refresh flags, so they are computed
            // again only on a fresh start.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1589786762_b31b2a74a3_track_types,
                        R.array.Podcast_1589786762_b31b2a74a3_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Podcast_1589786762_b31b2a74a3_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Lets the hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adContainer);

        // Records the current rotation for lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Builds the progress dialog used while metadata is fetched, and the track info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and forgets the item, so the
                // lookup does not resume after recreation. removeDialog makes the next show build
                // a new dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                break;

            // The info view is inflated once per dialog and kept in trackInfoView, which
            // onPrepareDialog fills and onSaveInstanceState reads for scroll.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog and a saved state
                // no longer treat the dialog as shown.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action is shown on the toolbar when enabled and removed otherwise. The refresh
     * entry is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // A progress start requested before the menu existed is carried out now that
            // refreshItem is set.
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad into its container again once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adContainer);
    }

    /**
     * Stops a metadata fetch so that its listener does not act on a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items return false so that super handles them. Repeat items need a playlist. The
     * rest open screens, share text or start a refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode offMode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode onMode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;

                break;

            // Opens the episode screen at the service's current track, but only when the service
            // holds this playlist and a track is current. The playlist is handed to the manager
            // statically before the launch.
            case R.id.goto_current_track:
            {
                boolean opened = false;

                if ((playlist != null) && (audioService != null))
                {
                    boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (ok && (currentTrack != -1))
                    {
                        opened = true;

                        Intent intent = new Intent(this, Podcast_1589786762_b31b2a74a3_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1589786762_b31b2a74a3_PlaylistManager.setPlaylist(playlist);

                        startActivity(intent);
                    }
                }

                if (!opened)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stop);
                }

                break;

            // When the service is active, its now-playing text is used, unless it is empty or the
            // no_track text, followed by the current item's URI. Otherwise the text is built from
            // the playlist's current item. If nothing is found, the activity name is shared.
            case R.id.share:
            {
                String msg = "";

                if ((audioService != null) && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();

                    // For example, a now-playing text of "Song" with item URI "u" gives the
                    // listening_to text for "Song", then a space, then "u".
                    if ((title != null) && (title.length() > 0)&&
                            !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (msg.length() > 0)
                            msg += " ";

                        msg += currentItem.uri;
                    }
                }
                else
                if ( (playlist != null) && (playlist.getCurrentIndex() != -1) )
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    msg = buildNowPlaying(currentItem);
                }

                if (msg.length() == 0)
                {
                    String message = AnalyticsUtils.getActivityName(this, sourceId);
                    msg = getString(R.string.listening_to, message);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(share);
                break;
            }

            // Saves the scroll position first, so that the list comes back at the same place once
            // the expanded playlist replaces the adapter's data.
            case R.id.refresh:
            {
                saveScrollPosition();
                startPlaylistExpansion();
                trackAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.preferences:
            {
                Intent preferences = new Intent(this, PodcastPreferences.class);
                startActivity(preferences);
                break;
            }

            default:
                result = false;
                break;
        }

        // Returns true for handled items and otherwise lets super decide.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Opens the episode screen for the tapped row once AdLoader has run its interstitial. Negative
     * positions are ignored.
     */
    @Override
    public final void onEpisodeClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast_1589786762_b31b2a74a3_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // Episode screens get the playlist through this static handoff rather than the intent.
        Podcast_1589786762_b31b2a74a3_PlaylistManager.setPlaylist(playlist);

        AdLoader.runAfterInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the context menu of a row. The item id is always the position and the group id is the
     * action. Entries that need cache status are added only while the cache service is bound, but
     * share can still appear.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // No menu is built for an invalid position or when there is no playlist.
        if ((playlist == null) || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            boolean isCurrent;

            // Remote tracks without a local copy get download, cancel and stream entries. Other
            // tracks get play, pause, stop, rewind and delete entries based on the playlist's
            // playback state.
            if ((item != null) && item.isRemote() && !item.isLocalFile()
                    && !audioCacheService.hasLocalFile(item.uri))
            {
                if (downloadsEnabled)
                {
                    CacheItem.CacheStatus status = (audioCacheService != null) ?
                            audioCacheService.getItemStatus(item.uri) : null;

                    // Downloading is offered unless the item is queued, downloading, downloaded or
                    // playing. Download-and-play is also hidden while it streams. For example, a
                    // STREAMING item shows only the plain download entry.
                    boolean canDownload = (audioCacheService != null)
                            && (status != CacheItem.CacheStatus.QUEUED)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING);

                    if (canDownload)
                    {
                        if (audioCacheService.getItemStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancelling is offered only while the cache reports DOWNLOADING.
                boolean isDownloading = (audioCacheService != null)
                        && (audioCacheService.getItemStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING);

                if (isDownloading)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                CacheItem.CacheStatus streamStatus = (audioCacheService != null) ?
                        audioCacheService.getItemStatus(item.uri) : null;

                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = (audioCacheService != null)
                        && (streamStatus != CacheItem.CacheStatus.STREAMING)
                        && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                        && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                        && (streamStatus != CacheItem.CacheStatus.PLAYING);

                if (canStream)
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);

                // A row is current only when the service holds this playlist and this position is
                // its current index.
                isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));

                if (isCurrent && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);

                // Stop is offered for the current track while it plays or is paused, and rewind
                // when the service position is past 0. Other tracks offer rewind when the cache
                // index is above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else
                    if (audioCacheService.getCacheIndex(item.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            else
            {
                isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position));

                // For local tracks, the state comes from the playlist's playbackState, which
                // syncServicePlaylist copies from the service.
                AudioService.PlaybackState state = playlist.playbackState;

                // Play is offered for every row except the current one while it is playing.
                if (!isCurrent || (state != AudioService.PlaybackState.Playing))
                    menu.add(15, position, 0, R.string.audio_context_menu_play);

                if (isCurrent)
                {
                    if ((state == AudioService.PlaybackState.Playing) ||
                            (state == AudioService.PlaybackState.Preparing))
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else
                    if (audioCacheService.getCacheIndex(item.uri) > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);

                // Delete appears only when the cache holds a local file for the URI.
                if ((item != null) && audioCacheService.hasLocalFile(item.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }

        if (shareItemsEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * "Go to current track" is visible under the same condition that its handler checks in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null)
        {
            boolean visible = false;

            if ((playlist != null) && (audioService != null))
            {
                boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (ok && (currentTrack != -1))
                    visible = true;
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the list position on every pause, so a later updateEpisodeList can scroll back to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata fetch for the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo)
                {
                    View layout = trackInfoView;

                    if (layout != null)
                    {
                        TextView titleView = (TextView)layout.findViewById(R.id.title_text);

                        if (titleView != null)
                        {
                            // An empty or missing title shows the track_has_no_title text instead.
                            String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);

                            titleView.setText(text);
                        }

                        View heading = layout.findViewById(R.id.artist_heading);
                        View divider = layout.findViewById(R.id.artist_line);
                        final TextView artistView =
                            (TextView) layout.findViewById(R.id.artist_text);

                        // Each section, here artist, then album, year, stream status and
                        // description, shows its heading, line and text together when its value is
                        // non-empty, and hides all three otherwise.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);

                            if (artistView != null)
                            {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (divider != null)
                                divider.setVisibility(View.GONE);

                            if (artistView != null)
                                artistView.setVisibility(View.GONE);
                        }

                        heading = layout.findViewById(R.id.album_heading);
                        divider = layout.findViewById(R.id.album_line);
                        final TextView albumView =
                            (TextView) layout.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);

                            if (albumView != null)
                            {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (divider != null)
                                divider.setVisibility(View.GONE);

                            if (albumView != null)
                                albumView.setVisibility(View.GONE);
                        }

                        heading = layout.findViewById(R.id.year_heading);
                        divider = layout.findViewById(R.id.year_line);
                        final TextView yearView =
                            (TextView) layout.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);

                            if (yearView != null)
                            {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (divider != null)
                                divider.setVisibility(View.GONE);

                            if (yearView != null)
                                yearView.setVisibility(View.GONE);
                        }

                        heading = layout.findViewById(R.id.shoutcast_heading);
                        divider = layout.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastView = (TextView)layout.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);

                            if (shoutcastView != null)
                            {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (divider != null)
                                divider.setVisibility(View.GONE);

                            if (shoutcastView != null)
                                shoutcastView.setVisibility(View.GONE);
                        }

                        heading = layout.findViewById(R.id.description_heading);
                        divider = layout.findViewById(R.id.description_line);
                        final TextView descriptionView = (TextView)layout.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);

                            if (divider != null)
                                divider.setVisibility(View.VISIBLE);

                            if (descriptionView != null)
                            {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView =
                                    (ScrollView) layout.findViewById(R.id.scrollview);

                                // Scrolling is posted so that it runs after the dialog's views are
                                // laid out. Until then the description's height is not known.
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);

                            if (divider != null)
                                divider.setVisibility(View.GONE);

                            if (descriptionView!= null)
                                descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            // Chooses the fetch for trackInfoItem. Live streams are queried for stream info,
            // assets are read from an asset file descriptor, and any other item is fetched over
            // HTTP. Each listener reports back through showTrackInfo or the runnables.
            case GETTING_TRACK_INFO_DIALOG:
            {
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    if (item.isLiveStream())
                    {
                        // A live stream whose URI equals lastBadUrl gets no stream query and
                        // shows empty metadata.
                        if (isNewUrl(item.uri))
                        {
                            // The running task is kept in metadataTask so that the cancel listener
                            // and onDestroy can stop it.
                            trackInfoItem = item;

                            StreamInfoTask.DownloadListener listener = new Podcast_1589786762_b31b2a74a3_StreamInfoDownloadListener(this, item);

                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                            showTrackInfo(item, StreamMetadata.empty());
                    }
                    else
                    {
                        trackInfoItem = item;

                        InfoListener listener = new Podcast_1589786762_b31b2a74a3_TrackInfoLoadListener(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;

                            try
                            {
                                String filename = item.uri;
                                // Asset names are prefixed with the playlist folder when it is
                                // set. For example, folder "pod" and URI "a.mp3" open "pod/a.mp3".
                                String expansionFolder = (playlist != null) ? playlist.folder : null;

                                if ((expansionFolder != null) && !"".equals(expansionFolder))
                                    filename = expansionFolder + "/" + filename;

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException ioe)
                            {
                                // If the asset cannot be opened, the lookup is cleared and a
                                // runnable is posted that shows the info available for the item.
                                ioe.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Podcast_1589786762_b31b2a74a3_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            HttpInfoTask httpTask = new HttpInfoTask(listener);
                            metadataTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                    if (handler != null)
                    {
                        // With no item to look up, an error runnable is posted through the
                        // handler.
                        handler.post(new Podcast_1589786762_b31b2a74a3_TrackInfoErrorRunnable(this));
                    }

                break;
            }
        }
    }

    /**
     * Codes 1 to 3 are the ringtone request codes. A grant sets the sound for pendingIndex. The
     * pending request is reset after every result, including a denial and a code handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_RCODE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingIndex, RINGTONE_TYPE);

                break;
            }

            case NOTIFICATION_RCODE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingIndex, NOTIFICATION_SOUND_TYPE);

                break;
            }

            case ALARM_RCODE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtone(pendingIndex, ALARM_SOUND_TYPE);

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Refreshes an expandable playlist when returning to this screen. An EXPANDED status triggers
     * a new expansion, and a SAVED status reloads the saved file if it is at most a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.onActivityRestart();

            PlaylistStatus status = Podcast_1589786762_b31b2a74a3_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpansion();
            else
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change until the next
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the lookup item, dialog text, refresh flags and status text so that onCreate can
     * restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog is shown. Otherwise the last
        // stored value is written.
        if (showingTrackInfo)
        {
            View layout = trackInfoView;

            if (layout != null)
            {
                View scrollView = layout.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the receivers
     * that are not yet registered. The connecting flags stop a second bind while one is still
     * pending.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioConnecting)
        {
            audioConnecting = true;

            Intent start = new Intent("com.soldedex.andapps21.audio.action.START", null,
                    this, AudioService.class);
            start.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);
            // Binding with this START intent carries player type 2, the value this screen also
            // gives playerType.
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheConnecting)
        {
            cacheConnecting = true;

            Intent start = new Intent("com.soldedex.andapps21.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(start);
            bindService(start, cacheConnection,
                    Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else
            if (cacheBound && (audioCacheService != null))
            {
                // With the cache service already bound, the cache files are switched and preloaded
                // again as on a fresh bind.
                audioCacheService.switchCurrentFile(DEFAULT_CACHE_FILENAME);
                audioCacheService.preloadCache(CACHE_FILENAME);
            }

        // Each receiver listens only for its own service's actions in the default category. All
        // four are removed again in onStop.
        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.soldedex.andapps21.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.soldedex.andapps21.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.soldedex.andapps21.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.soldedex.andapps21.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.soldedex.andapps21.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.soldedex.andapps21.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                "com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
    }

    /**
     * The order here matters. The playlist is saved while the reference still exists. The sync
     * task is cancelled because it works on the cache service, which is unbound below. The
     * adapter drops its cache before unbinding. requestSave gets the live cache service before
     * that field is cleared.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only while the manager is neither saving nor expanding, so a
        // running expansion, which saves itself, is not disturbed.
        if (playlistExpandable && !Podcast_1589786762_b31b2a74a3_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound || audioConnecting)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioConnecting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            adapter.setCacheSnapshot(null);

        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheConnecting)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheConnecting = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on demand, so no stale references are kept while
        // stopped.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred progress start.
        stopRefreshProgress();
    }

    /**
     * Leaving the screen through the home key needs no extra handling here.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Wraps the play intent in a service PendingIntent. The caller's id is its request code, so
     * intents for different tracks stay distinct.
     */
    static PendingIntent createPendingIntent(Context context, Playlist playlist,
                                             int trackToPlay, String title, int id)
    {
        return PendingIntent.getService(context, id,
                createPlayIntent(context, playlist, trackToPlay, title), 0);
    }

    /**
     * Brings cache records in line with the playlist, the files on disk and the service's current
     * track. Returns true when anything changed so the list is redrawn. It reads the activity's
     * playlist and audioService fields from its background thread.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        private final AudioCacheService audioCacheService;

        /**
         * Captures the cache service present at creation, which is why each bind or disconnect
         * creates a new task.
         */
        public PlaylistCacheSyncTask()
        {
            audioCacheService = Podcast_1589786762_b31b2a74a3.this.audioCacheService;
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            if ((playlist != null) && (audioCacheService != null))
            {
                // Storage state is read once per run. Unavailable storage counts every file as
                // missing.
                boolean storageAvailable = StorageUtils.isStorageAvailable();
                boolean storageWritable = StorageUtils.isStorageWritable();

                if (audioService != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A different playlist in the service gives an empty item, which matches no
                    // row, so no row counts as current.
                    AudioItem currentTrack = samePlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();

                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentTrack);

                            if (audioCacheService.containsItem(key))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);

                                // A retained item whose file is gone loses its retained mark. A
                                // DOWNLOADED item that is not retained becomes retained when its
                                // file exists, and otherwise drops to status NONE.
                                if (cacheItem.retained)
                                {
                                    boolean isCached = storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                                    if (!isCached)
                                    {
                                        audioCacheService.setItemRetained(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        boolean isCached = storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                                        if (isCached)
                                            audioCacheService.setItemRetained(key, true);
                                        else
                                            audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);

                                        changed = true;
                                    }
                                }

                                // The status was read before the changes above. A QUEUED remote,
                                // non-live item has its download started again when storage is
                                // writable.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                if (storageWritable && (cacheStatus == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (item.isRemote() && !item.isLiveStream())
                                    {
                                        audioCacheService.downloadAudio(item.uri, false);
                                    }
                                }
                                else
                                    if ((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                            (cacheStatus == CacheItem.CacheStatus.STREAMING))
                                    {
                                        // PLAYING or STREAMING marks left on tracks that the
                                        // service is not playing are reset to STOPPED.
                                        if (!samePlaylist || !isCurrentTrack)
                                        {
                                            audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                            }

                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when paused, and no change when
                            // stopped.
                            if (samePlaylist && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    CacheItem.CacheStatus status = audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;

                                    audioCacheService.setItemStatus(key, status);
                                    changed = true;
                                }
                                else
                                    if (audioService.isPaused())
                                    {
                                        audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file checks run. Items whose records
                    // need no change are skipped with continue and do not set the changed flag.
                    int trackCount = playlist.size();

                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String key = item.uri;

                            if (audioCacheService.containsItem(key))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(key);

                                if (cacheItem.retained)
                                {
                                    boolean isCached = storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                                    if (!isCached)
                                        audioCacheService.setItemRetained(key, false);
                                    else
                                        continue;
                                }
                                else
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        boolean isCached = storageAvailable && isCachedFileAvailable(audioCacheService, cacheItem.fileName);

                                        if (isCached)
                                            audioCacheService.setItemRetained(key, true);
                                        else
                                            audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    else
                                        continue;

                                changed = true;
                            }
                        }
                    }
                }
            }
            else
                if (playlist != null)
                {
                    AudioCacheService service = audioCacheService;
                }

            return changed;
        }

        /**
         * Redraws the list when the run changed something, unless the task was cancelled in the
         * meantime.
         */
        @Override
        protected final void onPostExecute(Object value)
        {
            boolean refresh = ((Boolean)value).booleanValue();

            if (!isCancelled() && refresh)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Analytics title and type of this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1589786762_b31b2a74a3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screen classes come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * A swatch of -1 leaves the stored toolbar swatch unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color)
    {
        if (swatch != -1)
            toolbarSwatch = swatch;
    }

    /**
     * Sets the audio_main layout, which holds the recycler and ad views that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    /**
     * Fixed to true, so every setActive(isCachingEnabled()) call passes true.
     */
    private static boolean isCachingEnabled()
    {
        return true;
    }

    private static boolean showsNowPlayingText()
    {
        return false;
    }

    private static boolean isAutoPlayOnLoad()
    {
        return false;
    }

    /**
     * Playlists delivered by the manager always start with repeat OFF.
     */
    private static Playlist.RepeatMode defaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A cached file counts only when the service exists, the name is non-empty, and the path the
     * service resolves for it exists on disk.
     */
    private boolean isCachedFileAvailable(AudioCacheService audioCacheService, String localFile)
    {
        return (audioCacheService != null) && (localFile != null) && (localFile.length() > 0)
                && new File(audioCacheService.getLocalPath(localFile)).exists();
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
     * shows the message if one is given. The options menu passes null, so it shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences settings =
                getSharedPreferences("com.soldedex.andapps21.SoundBoardActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns false for a null URI or one equal to lastBadUrl. A null lastBadUrl matches no URI.
     */
    private boolean isNewUrl(String html)
    {
        return (html != null) && !html.equals(lastBadUrl);
    }

    /**
     * The playlist must be handed to the manager before the SAVE intent starts it, because the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.action.SAVE", null,
                this, Podcast_1589786762_b31b2a74a3_PlaylistManager.class);
        save.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast_1589786762_b31b2a74a3_PlaylistManager.setPlaylist(playlist);
        startService(save);
    }

    /**
     * Starts from SEQUENTIAL and falls back through the playlist's mode, then the service's mode,
     * only when no mode is set.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else
                if (audioService != null)
                    result = audioService.getShuffleMode();
                else
                    result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Records the pending request and asks whether to open the system write-settings page. OK
     * opens the page for this package, and its result comes back in onActivityResult. Any other
     * answer or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int type, int id)
    {
        pendingType = type;
        pendingIndex = id;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener =
            new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soldedex.andapps21"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value.
     * Cancelling by back or outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    /**
     * Records the pending request, then checks the storage permission. If a rationale should be
     * shown, a dialog asks first and OK requests the permission with pendingType as its code.
     * Without a rationale it is requested directly. Either way the result arrives in
     * onRequestPermissionsResult. When the permission is already held, the code maps straight to a
     * sound type.
     */
    private void setRingtoneWithPermission(int requestCode, int id)
    {
        pendingType = requestCode;
        pendingIndex = id;

        if (ContextCompat.checkSelfPermission(this, FILE_SAVE_PERM) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, FILE_SAVE_PERM))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1589786762_b31b2a74a3.this,
                                                new String[]{FILE_SAVE_PERM}, pendingType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };

                showPermissionDialog(message, onClickListener, onCancelListener);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{FILE_SAVE_PERM}, requestCode);
            return;
        }

        switch (requestCode)
        {
            case RINGTONE_RCODE:
                setRingtone(id, RINGTONE_TYPE);
                break;

            case NOTIFICATION_RCODE:
                setRingtone(id, NOTIFICATION_SOUND_TYPE);
                break;

            case ALARM_RCODE:
                setRingtone(id, ALARM_SOUND_TYPE);
                break;

            default:
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Treats a missing TelephonyManager as having a radio. Otherwise only PHONE_TYPE_NONE counts
     * as no radio.
     */
    private boolean hasPhoneRadio()
    {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        else
            result = true;

        return result;
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid position, a non-live item
     * and, for ringtones only, a phone radio. Each failure shows its own toast. For example, a
     * notification sound on a device without a radio passes and starts SetRingtoneService.
     */
    private void setRingtone(int id, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                boolean foundItem = false;
                AudioItem item = null;
                foundItem = playlist.isValidIndex(id);

                if (foundItem)
                    item = playlist.getItem(id);

                if (item != null)
                {
                    if (item.isLiveStream())
                    {
                        String typeName = ringtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                        if (hasPhoneRadio() || (type != RINGTONE_TYPE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.soldedex.andapps21.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.soldedex.andapps21.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = ringtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a sound type into its display name for the error toasts. Any type other than 1, 2 or 4
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int id;

        switch (type)
        {
            case RINGTONE_TYPE:
                id = R.string.ringtone;
                break;

            case NOTIFICATION_SOUND_TYPE:
                id = R.string.notification_sound;
                break;

            case ALARM_SOUND_TYPE:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.soldedex.andapps21.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.soldedex.andapps21.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Ignores every broadcast while the service plays a different playlist. State changes redraw
     * the rows, position changes move the seek bar and time text, and errors replace the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!serviceHoldsThisPlaylist())
                return;

            if ("com.soldedex.andapps21.broadcast.STATE_CHANGED".equals(action))
            {
                String status = intent.getStringExtra("com.soldedex.andapps21.extra.STATE");
                int playerType = intent.getIntExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.soldedex.andapps21.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position update needs the seek bar. The time text follows the same position,
                // formatted by TimeFormatter.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.soldedex.andapps21.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMilliseconds(position));
                }
                else
                    isDebugEnabled();
            }
            else
            if ("com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
            }
            else
            if (!"com.soldedex.andapps21.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soldedex.andapps21.broadcast.ERROR".equals(action))
            {
                // The error text goes through setStatusText, so it is also saved and restored
                // after recreation.
                String error = intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");

                if (error != null)
                    setStatusText(error);
            }
        }
    }

    /**
     * Applies playlists that the manager loaded or expanded, starts an expansion when loading
     * failed, and stops the refresh progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced. It is true when the service has no
                // playlist or holds the one this screen had until now.
                boolean samePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = defaultRepeatMode();

                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands the result over through a static getter, not through the
                // intent.
                Playlist loaded =
                        Podcast_1589786762_b31b2a74a3_PlaylistManager.getPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current index and state are carried over before the list is
                    // redrawn. The loaded copy is then saved again through the manager.
                    syncServicePlaylist(playlist);
                    updateEpisodeList();
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayOnLoad();
                    isDebugEnabled();
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else
                if ("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                    startPlaylistExpansion();
                else
                    if ("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        // Expansion uses the same steps as loading but does not save here, since
                        // the expand intent already asks the manager to save after expanding.
                        boolean samePlaylist = ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist)));

                        Playlist.RepeatMode repeatMode = defaultRepeatMode();

                        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                        Playlist expanded =
                                Podcast_1589786762_b31b2a74a3_PlaylistManager.getPlaylist();

                        if (expanded != null)
                        {
                            playlist = expanded;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            syncServicePlaylist(playlist);
                            updateEpisodeList();

                            if (samePlaylist)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }

                            isCachingEnabled();
                            supportInvalidateOptionsMenu();
                        }

                        stopRefreshProgress();
                    }
                    else
                        if (!"com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                                && "com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            // Only ERROR_EXPANDING has an effect, and it stops the refresh
                            // progress. Enum.valueOf throws IllegalArgumentException for a name
                            // that is not a PlaylistStatus.
                            String status = intent.getStringExtra("com.soldedex.andapps21.PlaylistManager.extra.STATUS");

                            if (status != null)
                            {
                                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                                switch (playlistStatus)
                                {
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
     * Redraws rows on cache status changes, shows a toast when a playlist item's download is
     * deleted, restarts the sync when either cache file has loaded, and shows cache error
     * messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCachingEnabled();

            String action = intent.getAction();

            if ("com.soldedex.andapps21.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                if ("com.soldedex.andapps21.AudioCache.broadcast.DOWNLOADED".equals(action)
                        || "com.soldedex.andapps21.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                {
                    String uri =
                            intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

                    if ((uri != null) && (uri.length() > 0))
                    {
                        if (playlist != null)
                        {
                            int id = playlist.indexOfUri(uri);
                        }
                    }
                }
                else
                    if ("com.soldedex.andapps21.AudioCache.broadcast.DELETED".equals(action))
                    {
                        String uri =
                                intent.getStringExtra("com.soldedex.andapps21.extra.FROM_URI");

                        if ((uri != null) && (uri.length() > 0))
                        {
                            // The deleted URI must belong to this playlist for the toast to
                            // appear.
                            if ((playlist != null) && (playlist.indexOfUri(uri) != -1))
                            {
                                Toast.makeText(Podcast_1589786762_b31b2a74a3.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else
                        if ("com.soldedex.andapps21.AudioCache.broadcast.LOADED".equals(action))
                        {
                            String filename = intent.getStringExtra("com.soldedex.andapps21.extra.FILENAME");

                            // Only this activity's cache files trigger a resync. Other files
                            // loaded by the shared service are ignored.
                            if ((filename != null) && (filename.equals(DEFAULT_CACHE_FILENAME)
                                    || filename.equals(CACHE_FILENAME)))
                            {
                                if (cacheSyncTask != null)
                                    cacheSyncTask.cancel(true);

                                cacheSyncTask = new PlaylistCacheSyncTask();

                                if (cacheSyncTask != null)
                                    cacheSyncTask.execute(new Void[0]);

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        else
                            if (!"com.soldedex.andapps21.AudioCache.broadcast.CANCELLED".equals(action)
                                    && "com.soldedex.andapps21.AudioCache.broadcast.ERROR".equals(action))
                            {
                                // Only a non-empty error message is shown.
                                String cacheError =
                                    intent.getStringExtra("com.soldedex.andapps21.extra.ERROR_MESSAGE");

                                if (cacheError != null && cacheError.length() > 0)
                                {
                                    Toast.makeText(Podcast_1589786762_b31b2a74a3.this, cacheError, Toast.LENGTH_LONG).show();
                                }
                            }
        }
    }

    /**
     * The lookup has ended and its progress dialog is gone: the task and item are cleared, so a
     * later state save does not restart the lookup.
     */
    void clearTrackInfoLookup()
    {
        metadataTask = null;
        trackInfoItem = null;
    }

    /**
     * The description of a newly filled track info page is shown from its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built anew for the item whose fields are being shown.
     */
    void removeTrackInfoDialog()
    {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Ends the lookup at once, then on the main thread replaces the progress dialog with the info
     * dialog for the item. Non-empty metadata adds stream details, and otherwise only the title
     * and description are shown.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // The check compares by reference with the shared empty metadata value.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        final String nl = System.getProperty("line.separator");

                        // For example, a station "Radio" whose current song is "Tune" shows
                        // "Radio", a blank line, then "Tune".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0) ?
                                (item.title + nl + nl + metadata.getSongTitle()) : item.title;

                        // The status line reads offline when streamStatus is 0 and online
                        // otherwise. It is followed by lines for current and unique listeners,
                        // peak, maximum and bitrate.
                        trackInfoShoutcast =
                            getString((metadata.streamStatus == 0) ?
                                R.string.metadata_status_offline : R.string.metadata_status_online) +
                            nl + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                            nl + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            nl + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            nl + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so that values from an earlier item do
                    // not remain. The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded playlist to the service. When the service's own playlist is the same
     * one in different form, its current track and state are carried over first. A service playing
     * another playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist loaded)
    {
        if ((audioService != null) && (loaded != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The comparison uses the playlist field, which callers have already set to the
                // loaded playlist.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loaded))
                        return;

                    // The service's index is kept when its item still matches the service's
                    // current item. Otherwise the current item is looked up in the loaded playlist
                    // by item, then by URI. For example, a service on index 3 with a matching item
                    // sets index 3.
                    int index = servicePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = loaded.indexOf(current);

                            if (index == -1)
                                index = loaded.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index that is not found (-1) or invalid leaves the loaded playlist's
                    // current index unchanged.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }

                loaded.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service has no playlist, when the playlists are identical, or after
            // the index was carried over.
            audioService.setPlaylist(loaded);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds the service intent that plays one track of this screen's playlist, for use in pending
     * intents.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackToPlay, String title)
    {
        Intent play = new Intent(ACTION_PLAY, null, context,
                AudioService.class);
        play.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackToPlay);
        play.putExtra("com.soldedex.andapps21.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            play.putExtra("com.soldedex.andapps21.extra.PLAYLIST_ID", playlist.id);

        // Carries the manager's action prefix and a PendingIntent that loads the saved playlist
        // file, so the receiving service can obtain the playlist through the manager.
        play.putExtra("com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1589786762_b31b2a74a3_PlaylistManager.getActionPrefix());

        // Use a title if specified
        if ((title != null) && !title.isEmpty())
            play.putExtra("com.soldedex.andapps21.extra.TITLE", title);

        Intent loadPlaylistIntent =
                Podcast_1589786762_b31b2a74a3_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // A fresh id keeps this load PendingIntent distinct from ones created earlier.
        int loadPlaylistIntentId = IdGenerator.nextId();
        PendingIntent loadPlaylistPendingIntent =
                PendingIntent.getService(context, loadPlaylistIntentId, loadPlaylistIntent, 0);
        play.putExtra("com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        return play;
    }

    /**
     * Example: title "Ep", album "Show", artist "Host" and a date give "Ep (Show, Host, <short
     * date>) <uri>". With only a date there is no leading comma inside the parentheses. Without a
     * title, the URI alone is used. A non-empty result is wrapped in the listening_to string; with
     * neither title nor URI it is empty.
     */
    private String buildNowPlaying(AudioItem item)
    {
        String msg = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);

                // Each part inside the parentheses is preceded by ", " only when an earlier part
                // was written. For example, artist "Host" with no album gives "(Host, <date>)".
                if (hasAlbum || hasArtist || hasDate)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasDate)
                        {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;

                            if (hasDate)
                            {
                                Date d = DateParser.parse(date);
                                title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        else
                        if (hasDate)
                        {
                            Date d = DateParser.parse(date);
                            title += DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                String addr = item.uri;

                if (title.length() > 0)
                    title += " ";

                msg = title + addr;
            }
            else
            {
                String addr = item.uri;

                if ((addr != null) && (addr.length() > 0))
                    msg = item.uri;
            }
        }

        // The non-empty text is wrapped in the listening_to string, so callers compare the result
        // against empty to choose their own fallback.
        msg = (msg.length() > 0) ? getString(R.string.listening_to, msg) : msg;

        return msg;
    }

    /**
     * Returns the event name "podcast_event".
     */
    private static String trackAnalyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's id and modes, then asks
     * it to expand the resource arrays and save the result. The expanded playlist arrives as
     * PLAYLIST_EXPANDED, which stops the progress started here.
     */
    private void startPlaylistExpansion()
    {
        Intent expand = new Intent("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1589786762_b31b2a74a3_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);

        builder.id = "Podcast_1589786762_b31b2a74a3/podcast_playlist_4";
        builder.playlistType = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3_Episode";

        // The static handoff must happen before startService, because the intent carries only
        // resource ids and the file name.
        Podcast_1589786762_b31b2a74a3_PlaylistManager.setPlaylist(builder.build());

        expand.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1589786762_b31b2a74a3_track_files);

        expand.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1589786762_b31b2a74a3_track_titles);

        expand.putExtra("com.soldedex.andapps21.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1589786762_b31b2a74a3_track_descriptions);

        expand.putExtra("com.soldedex.andapps21.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1589786762_b31b2a74a3_track_types);

        expand.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        expand.putExtra("com.soldedex.andapps21.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context menu listener,
     * or swaps its playlist and cache. It then restores the scroll position and runs any pending
     * auto play.
     */
    private void updateEpisodeList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast_1589786762_b31b2a74a3);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCacheSnapshot(audioCacheService);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            // Same rule as on connect: play only when the service is stopped, or paused on another
            // playlist. The index is consumed either way.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With no pending auto play, the method returns before pendingAutoPlay is reset.
                if (!pendingAutoPlay)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Scrolls to the stored first visible row, or to 0 when none was stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes the position current, then starts the service on it when the adapter has an item there
     * and the service is bound. A non-negative cache index is passed as the start position.
     */
    private void playTrack(int trackToPlay)
    {
        AudioItem startItemForIntent = null;

        if (playlist != null)
            playlist.setCurrentIndex(trackToPlay);

        // The adapter item, not the playlist, decides whether playback starts, so an out-of-range
        // position sends nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            startItemForIntent = (AudioItem) adapter.getItem(trackToPlay);

        if ((startItemForIntent != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent play = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            play.putExtra("com.soldedex.andapps21.extra.TRACK_INDEX", trackToPlay);

            if (audioCacheService != null)
            {
                int seekTo = audioCacheService.getCacheIndex(startItemForIntent.uri);

                if (seekTo >= 0)
                    play.putExtra("com.soldedex.andapps21.extra.SEEK_TO", seekTo);
            }

            startService(play);
            // Cleared so that the next status text looks up the title view again.
            trackTitleView = null;

            // Binding with the same play intent reconnects when the service was not bound, and
            // onServiceConnected then reconciles the playlist.
            if (!audioBound)
            {
                audioConnecting = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Before Android M there is no write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Copies the service position into the seek bar and time text, showing "0:00" when the
     * position is -1. It schedules itself every 1000 ms on the seek bar only while the service is
     * playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);

                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.formatMilliseconds(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);

                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);

                    return;
                }

                isDebugEnabled();
            }
        }
    };

    /**
     * The text is kept in statusText, so it survives recreation, and is written to the track title
     * view when that view exists.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than timeToExpire
     * milliseconds. With 0, the age limit is 0 ms.
     */
    private void loadPlaylist(long timeToExpire)
    {
        Intent intent = new Intent("com.soldedex.andapps21.Podcast_1589786762_b31b2a74a3.PlaylistManager.action.LOAD", null,
                this, Podcast_1589786762_b31b2a74a3_PlaylistManager.class);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.soldedex.andapps21.PlaylistManager.extra.MAX_AGE_MILLISECS", timeToExpire);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise the request is remembered
     * until onCreateOptionsMenu creates the item.
     */
    private void startRefreshProgress()
    {
        boolean delay = false;

        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
        else
            delay = true;

        startProgressWhenReady = delay;
    }

    /**
     * Collapses the refresh action and drops any deferred start, so a later menu rebuild does not
     * show progress again.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }
}
