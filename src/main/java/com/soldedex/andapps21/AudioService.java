package com.soldedex.andapps21;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer: the remote stream, a file bundled in the
 * playlist's asset folder, or the local file the download cache holds for a remote item.
 *
 * Screens bind to it (START) to reach its playlist and state, and send it PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS with startService. Every change is told through local broadcasts:
 * STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /** The player's state. The names are sent in the STATE extra and stored by the screens. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_START = "com.soldedex.andapps21.audio.action.START",
            ACTION_PLAY = "com.soldedex.andapps21.audio.action.PLAY",
            ACTION_PAUSE = "com.soldedex.andapps21.audio.action.PAUSE",
            ACTION_STOP = "com.soldedex.andapps21.audio.action.STOP",
            ACTION_NEXT = "com.soldedex.andapps21.audio.action.NEXT",
            ACTION_PREVIOUS = "com.soldedex.andapps21.audio.action.PREVIOUS",
            BROADCAST_STATE_CHANGED = "com.soldedex.andapps21.broadcast.STATE_CHANGED",
            BROADCAST_POSITION_CHANGED = "com.soldedex.andapps21.broadcast.POSITION_CHANGED",
            BROADCAST_TRACK_CHANGED = "com.soldedex.andapps21.broadcast.TRACK_CHANGED",
            BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.soldedex.andapps21.broadcast.NOW_PLAYING_TEXT_CHANGED",
            BROADCAST_ERROR = "com.soldedex.andapps21.broadcast.ERROR",
            EXTRA_TRACK_INDEX = "com.soldedex.andapps21.extra.TRACK_INDEX",
            EXTRA_PLAYER_TYPE = "com.soldedex.andapps21.extra.PLAYER_TYPE",
            EXTRA_SEEK_TO = "com.soldedex.andapps21.extra.SEEK_TO",
            EXTRA_PLAYLIST_ID = "com.soldedex.andapps21.extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_MANAGER_PREFIX = "com.soldedex.andapps21.extra.PLAYLIST_MANAGER_PREFIX",
            EXTRA_TITLE = "com.soldedex.andapps21.extra.TITLE",
            EXTRA_PLAYLIST_LOAD_INTENT = "com.soldedex.andapps21.extra.PLAYLIST_LOAD_INTENT",
            EXTRA_STATE = "com.soldedex.andapps21.extra.STATE",
            EXTRA_CURRENT_ITEM = "com.soldedex.andapps21.extra.CURRENT_ITEM",
            EXTRA_SEEK_POSITION = "com.soldedex.andapps21.extra.SEEK_POSITION",
            EXTRA_FILE = "com.soldedex.andapps21.extra.FILE",
            EXTRA_ERROR_MESSAGE = "com.soldedex.andapps21.extra.ERROR_MESSAGE";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

    /**
     * The running service, or null. The playlist managers' static hooks arrive on their worker
     * threads and reach the service through it.
     */
    private static volatile AudioService runningService;

    /**
     * Who controls the player. Screens set it (always 2) and send it as the PLAYER_TYPE extra;
     * it is echoed in STATE_CHANGED so a screen knows the events are meant for it.
     */
    public int playerType;

    /** Index in the playlist of the item the player is on, -1 for none. */
    public int currentTrackIndex = -1;

    /** The player's state, the same value getPlaybackState returns. */
    public PlaybackState playbackState = PlaybackState.Stopped;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private MediaPlayer player;
    /** The player holds a prepared track, so its duration and position are valid. */
    private boolean prepared;
    /** The current item plays from its remote url, not from a local or cached file. */
    private boolean streaming;
    /** Set by the screens when they make this service their player; always true. */
    private boolean active;
    /** Where to start once the track is prepared, -1 for the beginning. */
    private int seekOnPrepared = -1;
    private String nowPlayingText;

    /** A PLAY waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    private BroadcastReceiver playlistManagerReceiver;

    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private AudioCacheService cacheService;

    /** The download cache, asked for the local file of a remote item. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Called by a playlist manager once it has read a stored playlist. When a PLAY was waiting
     * for that playlist, the service takes it and starts the requested track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = runningService;

        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * Called by a playlist manager once it has rebuilt a playlist, with the playlist as it was
     * before. A stopped service that still holds that old instance lets it go, so the next
     * screen to bind hands it the rebuilt one.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = runningService;

        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.playlist == playlist && service.playbackState == PlaybackState.Stopped) {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        notificationManager.cancel(R.id.audio_player_notification);
        unregisterPlaylistManagerReceiver();
        unbindService(cacheConnection);
        cacheService = null;

        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;

        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }

        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            moveTo(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            moveTo(false);
        }
        // START only binds; nothing to do.
        return START_NOT_STICKY;
    }

    // ---------------------------------------------------------------------------------------
    // Members the screens use

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist, without copying it and without touching playback: the
     * PLAY action does the switching. The playing item keeps its index in the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (playlist != null && playbackState != PlaybackState.Stopped) {
            currentTrackIndex = playlist.indexOfUri(currentItem.uri);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** A screen made this its player and it is on a track (preparing, playing or paused). */
    public boolean isActive() {
        return active && playbackState != PlaybackState.Stopped;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The item the player is on; never null (AudioItem.empty() when there is none). */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The current item plays from its remote url. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The current item plays from a file on this device: the cached copy, an asset or a file. */
    public boolean isPlayingCached() {
        return !streaming;
    }

    /** The position in ms, or -1 when none is known. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, or 0 before it is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else if (playbackState == PlaybackState.Preparing
                || playbackState == PlaybackState.Paused) {
            seekOnPrepared = position;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** Set on the playlist, whose cursor follows it when a track ends or NEXT / PREVIOUS come. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The title of the current track, or the no_track text when the player is on none. */
    public String getNowPlayingText() {
        if (nowPlayingText == null || nowPlayingText.isEmpty()) {
            return getString(R.string.no_track);
        }
        return nowPlayingText;
    }

    // ---------------------------------------------------------------------------------------
    // Playback

    /**
     * PLAY: start or switch to TRACK_INDEX of the playlist, at SEEK_TO. A PLAY for another
     * playlist (a PendingIntent fired when no screen holds the service, e.g. after a download)
     * first asks the playlist manager to load it, and plays once onPlaylistLoaded brings it.
     */
    private void handlePlay(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            pendingSeekTo = seekTo;
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            registerPlaylistManagerReceiver(
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));

            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                unregisterPlaylistManagerReceiver();
                broadcastError(getString(R.string.error_playlist_not_loaded));
            }
            return;
        }

        play(trackIndex, seekTo);
    }

    private void playlistLoaded(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            unregisterPlaylistManagerReceiver();
            setPlaylist(loaded);
            play(pendingTrackIndex, pendingSeekTo);
        }
    }

    /**
     * The manager's broadcasts, under the prefix the PLAY intent named: a playlist that could
     * not be loaded ends the waiting PLAY with an error.
     */
    private void registerPlaylistManagerReceiver(String prefix) {
        unregisterPlaylistManagerReceiver();

        if (prefix == null) {
            return;
        }

        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (pendingPlaylistId != null) {
                    pendingPlaylistId = null;
                    setNowPlayingText(null);
                    broadcastError(getString(R.string.error_playlist_not_loaded));
                }
                unregisterPlaylistManagerReceiver();
            }
        };
        broadcaster.registerReceiver(playlistManagerReceiver, filter);
    }

    private void unregisterPlaylistManagerReceiver() {
        if (playlistManagerReceiver != null) {
            broadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Plays the given track (-1: the playlist's current one). The track the player is already
     * on resumes or continues, moved to seekTo when that is 0 or more.
     */
    private void play(int trackIndex, int seekTo) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (trackIndex < 0) {
            trackIndex = Math.max(playlist.getCurrentIndex(), 0);
        }

        AudioItem item = playlist.getItem(trackIndex);

        if (item == null) {
            broadcastError(getString(R.string.no_current_track));
            return;
        }

        if (playbackState != PlaybackState.Stopped && trackIndex == currentTrackIndex
                && item.isSameItem(currentItem)) {
            if (!prepared) {
                if (seekTo >= 0) {
                    seekOnPrepared = seekTo;
                }
                if (playbackState == PlaybackState.Paused) {
                    setState(PlaybackState.Preparing);
                }
                return;
            }
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }

        startTrack(trackIndex, seekTo);
    }

    /** Opens the track in a new MediaPlayer and prepares it; onPrepared starts it. */
    private void startTrack(int trackIndex, int seekTo) {
        releasePlayer();

        AudioItem item = playlist.getItem(trackIndex);
        currentItem = item;
        currentTrackIndex = trackIndex;
        playlist.setCurrentIndex(trackIndex);
        seekOnPrepared = seekTo;
        setNowPlayingText((item.title != null && !item.title.isEmpty()) ? item.title : item.uri);
        broadcastTrackChanged();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);

        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(
                        playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                streaming = false;
            } else if (cacheService != null && cacheService.hasLocalFile(item.uri)) {
                player.setDataSource(cacheService.getLocalPath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = !item.isLocalFile();
            }

            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed();
        }
    }

    private void pause() {
        if (playbackState == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        unregisterPlaylistManagerReceiver();
        releasePlayer();
        setNowPlayingText(null);
        setState(PlaybackState.Stopped);
        // Bound screens keep the service alive; without them it ends here.
        stopSelf();
    }

    /**
     * NEXT / PREVIOUS: moves the playlist's cursor from the current track as its shuffle and
     * repeat modes say, and plays the track it lands on. At either end it stays.
     */
    private void moveTo(boolean next) {
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(currentTrackIndex)) {
            playlist.setCurrentIndex(currentTrackIndex);
        }

        boolean moved = next ? playlist.advance(Playlist.AdvanceMode.MANUAL) : playlist.previous();

        if (moved) {
            startTrack(playlist.getCurrentIndex(), -1);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        seekOnPrepared = -1;
        if (playbackState == PlaybackState.Paused) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track is followed by the one the playlist's repeat and shuffle modes choose
     * (the same one again when one track repeats); at the end of the list playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            if (playlist.isValidIndex(currentTrackIndex)) {
                playlist.setCurrentIndex(currentTrackIndex);
            }
            if (playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
                startTrack(playlist.getCurrentIndex(), 0);
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition(mp.getCurrentPosition());
    }

    /** The track can't be played: the player is dropped, and the screens told. */
    private void failed() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play_track, getNowPlayingText()));
    }

    private void releasePlayer() {
        prepared = false;

        if (player != null) {
            player.release();
            player = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // State, notification and broadcasts

    /** Sets the state here and on the playlist, updates the notification and tells the screens. */
    private void setState(PlaybackState newState) {
        playbackState = newState;

        if (playlist != null) {
            playlist.playbackState = newState;
        }

        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_player_notification);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        } else {
            startForeground(R.id.audio_player_notification, buildNotification());
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The now-playing notification: the track's title, opening the playlist's episode screen on
     * it, with pause (or play) and stop.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playbackState != PlaybackState.Paused);

        if (playlist != null && playlist.title != null) {
            builder.setContentText(playlist.title);
        }

        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            open.putExtra("TRACK_INDEX", currentTrackIndex);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (playbackState == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play,
                    getString(R.string.audio_context_menu_play), serviceIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause,
                    getString(R.string.audio_context_menu_pause), serviceIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,
                getString(R.string.audio_context_menu_stop), serviceIntent(ACTION_STOP));

        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                0);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcaster.sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
    }

    private void broadcastTrackChanged() {
        Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
